package com.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Test
	public void startShowsThreeTabsThatTheRadioButtonsSwitch() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		assertEquals("device", tabHost.getCurrentTabTag());
		assertEquals(DeviceListActivity.class.getName(), tabIntent(main, "device").getComponent().getClassName());
		assertEquals(TimeListActivity.class.getName(), tabIntent(main, "timing").getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), tabIntent(main, "help").getComponent().getClassName());

		((RadioButton) main.findViewById(R.id.main_tab2)).performClick();
		assertEquals("timing", tabHost.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab3)).performClick();
		assertEquals("help", tabHost.getCurrentTabTag());
		assertFalse(((RadioButton) main.findViewById(R.id.main_tab2)).isChecked());
		((RadioButton) main.findViewById(R.id.main_tab1)).performClick();
		assertEquals("device", tabHost.getCurrentTabTag());
	}

	@Test
	public void helpOpensTheEnglishGuideAndQuestionsAndOneBackPressOnlyWarns() throws Exception {
		HelpActivity help = startHelpTab();
		assertEquals("file:///android_asset/guide_en.html", openPage(help, R.id.help_guide, R.string.help_guide));
		assertEquals("file:///android_asset/questions_en.html", openPage(help, R.id.help_questions, R.string.help_questions));

		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(help.getString(R.string.device_list_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(help.isFinishing());
		// other keys, such as volume, go on to the system
		assertFalse(help.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void helpOpensTheChinesePagesInChina() throws Exception {
		RuntimeEnvironment.setQualifiers("zh-rCN");
		HelpActivity help = startHelpTab();
		assertEquals("file:///android_asset/guide.html", openPage(help, R.id.help_guide, R.string.help_guide));
		assertEquals("file:///android_asset/questions.html", openPage(help, R.id.help_questions, R.string.help_questions));
	}

	private static Intent tabIntent(MainTabActivity main, String tag) {
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
	}

	private static HelpActivity startHelpTab() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.main_tab3)).performClick();
		return Robolectric.buildActivity(HelpActivity.class, tabIntent(main, "help")).setup().get();
	}

	/** Taps a help row, starts the page it asks for and returns the address that page loads. */
	private static String openPage(HelpActivity help, int row, int title) throws Exception {
		help.findViewById(row).performClick();
		Intent next = shadowOf(help).getNextStartedActivity();
		UserGuideActivity page = Robolectric.buildActivity(UserGuideActivity.class, next).setup().get();
		assertEquals(help.getString(title), ((TextView) page.findViewById(R.id.user_guide_title)).getText().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.help_text)).getLastLoadedUrl();
		assertNotNull(page.getAssets().open(url.substring("file:///android_asset/".length())));
		return url;
	}
}
