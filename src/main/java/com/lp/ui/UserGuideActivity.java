/*
 * Shows a bundled HTML help page in a WebView with a back button. The flag extra picks the page: 1
 * or a missing flag gives the user guide, and 2 gives common questions. The device's locale
 * country picks the Chinese or English copy, and any other flag leaves both the title and the page
 * unset.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class UserGuideActivity extends Activity {

	private WebView webview;
	private TextView title;
    private ImageView back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_guide);
		if(com.lp.ui.DeviceListActivity.languageChangeFlag)
        {
            com.lp.ui.DeviceListActivity.languageChangeFlag = false;
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
		webview = (WebView) findViewById(R.id.help_text);
		title = (TextView)findViewById(R.id.user_guide_title);
		back = (ImageView) findViewById(R.id.back);
		// 判断语言
		int flag = getIntent().getIntExtra("flag", 1);
		// Country, not language, decides: only a country of CN gets the Chinese page, so a
		// Chinese-language locale with another country gets English.
		String loc = getResources().getConfiguration().locale.getCountry();
		if (flag == 1) {        // 用户指南
			title.setText(getString(R.string.help_guide));
			if (loc.equals("CN")) {
				webview.loadUrl("file:///android_asset/guide.html");
			} else {
				webview.loadUrl("file:///android_asset/guide_en.html");
			}
		} else if (flag == 2) { // 常见问题
			title.setText(getString(R.string.help_questions));
			if (loc.equals("CN")) {
				webview.loadUrl("file:///android_asset/questions.html");
			} else {
				webview.loadUrl("file:///android_asset/questions_en.html");
			}
		}
		// 设置监听
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Child views are removed before destroy releases the WebView, which must not be used
		// after this.
		webview.removeAllViews();
		webview.destroy();
	}
}
