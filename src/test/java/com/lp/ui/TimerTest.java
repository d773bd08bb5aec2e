package com.lp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lp.util.PublicInfo;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.PlugStandIn;

public class TimerTest extends PlugTestBase {

	/**
	 * Masks for a record's first byte: bit 0 is Sunday up to bit 6 for Saturday (0x7f is every
	 * day), and bit 7 marks the timer enabled.
	 */
	static final int SUN = 0x01, MON = 0x02, TUE = 0x04, WED = 0x08, SAT = 0x40, ENABLED = 0x80;

	private TimeZone zone;
	protected PlugStandIn.Plug lamp;
	protected PlugStandIn.Plug heater;

	@Before
	public void twoPlugsInChina() throws Exception {
		// The default zone is JVM-wide, so it is saved here for restoreZone to put back.
		zone = TimeZone.getDefault();
		// Shanghai is UTC+8 with no daylight saving, so a record at 23:30 UTC shows as 07:30 on
		// the next local day.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		lamp = plugs.addPlug(TOKEN1, "k1", true);
		heater = plugs.addPlug(TOKEN2, "k2", false);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The device tab on Wi-Fi finds both plugs, then the timing tab opens with their timers. */
	ActivityController<TimeListActivity> openTimerTab(int timers) throws Exception {
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		savePlug(TOKEN2, "Heater", "k2", "unlocked");
		bindableService(DeviceDetectService.class, PublicInfo.DEVICEDETECT_ACTION);
		ActivityController<DeviceListActivity> list = startDeviceTab();
		setNetwork("wifi");
		// The wait holds until both rows carry their own plug's coap address, with the lamp first
		// and the heater second.
		await(() -> ("coap:/" + lamp.address).equals(DeviceListActivity.arrayList.get(0).getDeviceIpAddress())
				&& ("coap:/" + heater.address).equals(DeviceListActivity.arrayList.get(1).getDeviceIpAddress()));
		list.pause();
		unbindServices();
		ActivityController<TimeListActivity> tab = startTab(TimeListActivity.class, R.id.main_tab2, "timing");
		ListView lv = list(tab);
		// The count is the total of both plugs' records, for example 3 for two lamp records and
		// one heater record.
		await(() -> lv.getAdapter().getCount() == timers);
		return tab;
	}

	@Test
	public void timerListShowsEachPlugsTimersInLocalTime() throws Exception {
		// Monday 23:30 UTC is Tuesday 07:30 in Shanghai, so the row reads Tue, and a 90-minute
		// delay reads 1 hour 30 minutes. The disabled 01:05 record has no day bits, so it reads
		// Once at 09:05.
		lamp.records = table(record(ENABLED | MON, 23, 30, true, 90), record(0, 1, 5, false, 0));
		// Every day at 12:00 UTC shows as 20:00 local, and 310 minutes reads as 5 hours 10
		// minutes.
		heater.records = record(0x7f, 12, 0, true, 310);
		ListView lv = list(openTimerTab(3));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			rows.add(row(lv, i));
		}
		// Sorting by the leading time text makes the checks independent of row order; a zero delay
		// leaves the delay field empty.
		Collections.sort(rows);
		assertEquals("07:30|On for 1 hour 30 minutes then off|Tue|On|Lamp", rows.get(0));
		assertEquals("09:05||Once|Off|Lamp", rows.get(1));
		assertEquals("20:00|On for 5 hours 10 minutes then off|Every day|On|Heater", rows.get(2));
	}

	@Test
	public void theSwitchIconEditModeAndPlusWorkOnThePlug() throws Exception {
		byte[] first = record(ENABLED | MON, 23, 30, true, 0);
		byte[] second = record(ENABLED, 1, 5, false, 0);
		lamp.records = table(first, second);
		ActivityController<TimeListActivity> tab = openTimerTab(2);
		TimeListActivity timers = tab.get();
		ListView lv = list(tab);
		int firstRow = position(lv, "07:30");

		// The switch on an enabled timer must clear bit 7 of the plug's first record, and the
		// row's background then comes from flip_chose.
		lv.getAdapter().getView(firstRow, null, lv).findViewById(R.id.time_list_checkbox_checked).performClick();
		await(() -> (lamp.records[0] & ENABLED) == 0 && shadowOf(lv.getAdapter().getView(firstRow, null, lv)
				.findViewById(R.id.time_list_checkbox_checked).getBackground()).getCreatedFromResId() == R.drawable.flip_chose);

		TextView edit = (TextView) timers.findViewById(R.id.time_list_edit);
		// Edit mode relabels the edit text and shows each row's delete icon; while it is on, the
		// add button only shows a toast.
		edit.performClick();
		assertEquals(timers.getString(R.string.time_list_complete), edit.getText().toString());
		View delete = lv.getAdapter().getView(position(lv, "09:05"), null, lv).findViewById(R.id.time_list_imageview_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		timers.findViewById(R.id.current_socket_add_button).performClick();
		assertTrue(ShadowToast.showedToast(timers.getString(R.string.time_list_finish_editing)));
		delete.performClick();
		await(() -> lamp.records.length == 16 && lv.getAdapter().getCount() == 1);
		// Only the 09:05 record is cut, leaving 16 bytes. The first byte is the original with its
		// enabled bit cleared by the switch: 0x82 & 0x7f = 0x02.
		assertEquals(0x7f & first[0], lamp.records[0]);

		// Leaving edit mode hides delete again, and only then does the add button open
		// TimeSettingActivity.
		edit.performClick();
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.time_list_imageview_delete).getVisibility());
		timers.findViewById(R.id.current_socket_add_button).performClick();
		next(timers, TimeSettingActivity.class);
	}

	@Test
	public void aSwipeRevealsDeleteWithoutOpeningTheTimer() throws Exception {
		heater.records = table(record(ENABLED | SAT, 6, 0, true, 0));
		ActivityController<TimeListActivity> tab = openTimerTab(1);
		ListView lv = list(tab);
		idle();
		View row = lv.getChildAt(0);
		// The touches run along the first row's middle; x moves from 60% to 10% of the list width,
		// which is a leftward drag.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(lv, down, MotionEvent.ACTION_DOWN, lv.getWidth() * 0.6f, y);
		touch(lv, down, MotionEvent.ACTION_MOVE, lv.getWidth() * 0.4f, y);
		touch(lv, down, MotionEvent.ACTION_MOVE, lv.getWidth() * 0.1f, y);
		touch(lv, down, MotionEvent.ACTION_UP, lv.getWidth() * 0.1f, y);
		lv.performItemClick(row, 0, 0); // the tap that ends the swipe, as the list reports it
		idle();
		View hide = row.findViewById(R.id.hide_item);
		View delete = hide.findViewById(R.id.btn_delete);
		// After the swipe, the hidden part has a width and the visible part is shifted left by
		// that width, within half a pixel. The delete button must lie fully inside the list's
		// bounds.
		assertTrue(hide.getWidth() > 0);
		assertEquals(-hide.getWidth(), row.findViewById(R.id.show_item).getTranslationX(), 0.5f);
		float deleteLeft = row.getLeft() + hide.getLeft() + hide.getTranslationX() + delete.getLeft();
		assertTrue(deleteLeft >= 0 && deleteLeft + delete.getWidth() <= lv.getWidth());
		// No activity was started, so the item click that ended the swipe did not open the timer.
		assertNull(shadowOf(tab.get()).getNextStartedActivity());

		delete.performClick();
		await(() -> lv.getAdapter().getCount() == 0);
		assertEquals(0, heater.records.length);
	}

	@Test
	public void aNewTimerIsSavedOnTheChosenPlugAndListed() throws Exception {
		ActivityController<TimeListActivity> tab = openTimerTab(0);
		tab.get().findViewById(R.id.current_socket_add_button).performClick();
		ActivityController<TimeSettingActivity> setting = open(tab, TimeSettingActivity.class);
		TimeSettingActivity screen = setting.get();
		// Saving before any plug is chosen only shows the select-device toast.
		screen.findViewById(R.id.time_setting_textview_save).performClick();
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.time_setting_select_device)));

		pick(screen, R.id.time_setting_numberPicker1, 7);
		pick(screen, R.id.time_setting_numberPicker2, 30);
		screen.findViewById(R.id.time_setting_re1).performClick();
		ActivityController<TimeSettingPopWindow> action = open(setting, TimeSettingPopWindow.class);
		// The action pop-up's second row sets the action to Off.
		action.get().findViewById(R.id.time_setting_pop_re2).performClick();
		back(action, setting, true);
		assertEquals(screen.getString(R.string.time_setting_off), text(screen, R.id.time_setting_textview_action));
		chooseRepeat(setting, R.id.choose_repeat_re1, R.id.choose_repeat_re3);
		assertEquals("Mon,Wed", text(screen, R.id.time_setting_textview_repeat));
		screen.findViewById(R.id.time_setting_re3).performClick();
		ActivityController<ChooseDelayActivity> delay = open(setting, ChooseDelayActivity.class);
		// The delay pickers take hours and then minutes, so 5 and 10 make the 310 minutes stored
		// in the record.
		pick(delay.get(), R.id.choose_delay_numberPicker1, 5);
		pick(delay.get(), R.id.choose_delay_numberPicker2, 10);
		delay.get().findViewById(R.id.choose_delay_save).performClick();
		back(delay, setting, true);
		// Position 1 in the chooser is the heater, as the device label then shows.
		choosePlug(setting, 1);
		assertEquals("Heater", text(screen, R.id.time_setting_textview_device));

		screen.findViewById(R.id.time_setting_textview_save).performClick();
		await(() -> screen.isFinishing());
		// Monday and Wednesday 07:30 in China are Sunday and Tuesday 23:30 UTC; 310 minutes is 54 + 1 * 256
		assertArrayEquals(record(ENABLED | SUN | TUE, 23, 30, false, 310), heater.records);
		back(setting, tab, true);
		assertEquals("07:30|Off for 5 hours 10 minutes then on|Mon,Wed|Off|Heater", row(list(tab), 0));
	}

	@Test
	public void editingATimerRewritesItInPlaceAndMovingItCutsItOut() throws Exception {
		byte[] first = record(ENABLED | MON, 23, 30, true, 0);
		byte[] third = record(0, 4, 0, true, 0);
		// The middle record, Wednesday 02:00 UTC, shows as Wednesday 10:00 in Shanghai; the
		// heater's disabled 12:00 UTC record shows as 20:00.
		lamp.records = table(first, record(ENABLED | WED, 2, 0, false, 15), third);
		heater.records = record(0, 12, 0, true, 0);
		ActivityController<TimeListActivity> tab = openTimerTab(4);
		ListView lv = list(tab);

		ActivityController<TimeUpdateActivity> update = openTimer(tab, "10:00");
		assertEquals("Wed", text(update.get(), R.id.time_setting_textview_repeat));
		// Hour 11 local is 03:00 UTC, and saving rewrites only the middle 16 bytes, leaving the
		// records before and after it in place.
		pick(update.get(), R.id.time_setting_numberPicker1, 11);
		update.get().findViewById(R.id.time_setting_textview_save).performClick();
		await(() -> update.get().isFinishing());
		byte[] moved = record(ENABLED | WED, 3, 0, false, 15);
		assertArrayEquals(table(first, moved, third), lamp.records);
		back(update, tab, true);
		// position throws when no row reads 11:00, so this proves the list was refreshed with the
		// new time.
		position(lv, "11:00");

		// Moving the timer to the heater cuts it from the lamp's table and appends it after the
		// heater's own record.
		moveTimer(tab, "11:00", 1);
		assertArrayEquals(table(first, third), lamp.records);
		assertArrayEquals(table(record(0, 12, 0, true, 0), moved), heater.records);
		assertEquals("11:00|Off for 15 minutes then on|Wed|Off|Heater", row(lv, position(lv, "11:00")));
	}

	@Test
	public void aTimerMovedOntoAPlugAndAnotherMovedOffItEachOpenAndSwitchTheirOwnRecord() throws Exception {
		lamp.records = table(record(0, 1, 0, true, 0), record(0, 2, 0, true, 0));
		heater.records = table(record(0, 3, 0, true, 0), record(0, 4, 0, true, 0));
		ActivityController<TimeListActivity> tab = openTimerTab(4);
		ListView lv = list(tab);
		// the top plug's first timer moves onto the other plug, whose table appends it last while its
		// row stays above that plug's own rows; then the other plug's first own timer moves off it
		boolean lampOnTop = row(lv, 0).endsWith("|Lamp");
		// The lamp's records show as 09:00 and 10:00, and the heater's as 11:00 and 12:00. With
		// the lamp on top, its 09:00 moves to the heater and then the heater's 11:00 moves to the
		// lamp; otherwise the roles swap.
		PlugStandIn.Plug other = lampOnTop ? heater : lamp;
		moveTimer(tab, lampOnTop ? "09:00" : "11:00", lampOnTop ? 1 : 0);
		moveTimer(tab, lampOnTop ? "11:00" : "09:00", lampOnTop ? 0 : 1);
		// The other plug ends with its remaining own record and then the moved-in one. For
		// example, with the lamp on top the heater holds 12:00 and then 09:00.
		String[] otherRecords = lampOnTop ? new String[] { "12:00", "09:00" } : new String[] { "10:00", "11:00" };
		for (int i = 0; i < otherRecords.length; i++) {
			// An effectively final copy of i is needed for the lambda below.
			int record = i;
			// Each row must open with its own hour in the picker, and its switch must set the
			// enabled bit of the record at byte 16 × index in the other plug's table. This shows
			// the rows still map to the right records after both moves.
			ActivityController<TimeUpdateActivity> update = openTimer(tab, otherRecords[i]);
			assertEquals(Integer.parseInt(otherRecords[i].substring(0, 2)),
					((NumberPicker) update.get().findViewById(R.id.time_setting_numberPicker1)).getValue());
			back(update, tab, false);
			lv.getAdapter().getView(position(lv, otherRecords[i]), null, lv)
					.findViewById(R.id.time_list_checkbox_checked).performClick();
			await(() -> (other.records[16 * record] & ENABLED) != 0);
		}
	}

	@Test
	public void aPlugChosenWhileTheFirstStillAnswersLeavesEachAnswerWithItsOwnPlug() throws Exception {
		lamp.records = record(0, 1, 0, true, 0);
		heater.records = record(0, 2, 0, true, 0);
		ActivityController<TimeListActivity> tab = openTimerTab(2);
		tab.get().findViewById(R.id.current_socket_add_button).performClick();
		ActivityController<TimeSettingActivity> setting = open(tab, TimeSettingActivity.class);
		setting.get().findViewById(R.id.time_setting_re4).performClick();
		ChooseDeviceActivity choose = open(setting, ChooseDeviceActivity.class).get();
		ListView plugsList = (ListView) choose.findViewById(R.id.choose_device_listview);
		// The lamp answers 1000 ms late, so the heater, picked about 200 ms later, answers before
		// it.
		lamp.delay = 1000;
		plugsList.performItemClick(plugsList.getChildAt(0), 0, 0);
		Thread.sleep(200); // the lamp's request is on its way
		plugsList.performItemClick(plugsList.getChildAt(1), 1, 1);
		// the heater answers first, the lamp's later answer is the result
		await(() -> choose.isFinishing() && Arrays.equals(lamp.records,
				shadowOf(choose).getResultIntent().getByteArrayExtra("byte_result")));
		Intent result = shadowOf(choose).getResultIntent();
		// The name, token and password also belong to the lamp, matching the records that the
		// result carries.
		assertEquals("Lamp", result.getStringExtra("deviceName"));
		assertEquals(TOKEN1, result.getStringExtra("DeviceToken"));
		assertEquals("k1", result.getStringExtra("password"));
	}

	@Test
	public void aDeleteThatThePlugDoesNotAnswerIsShownAndLeavesDeleteWorking() throws Exception {
		lamp.records = record(0, 1, 0, true, 0);
		heater.records = record(0, 2, 0, true, 0);
		ActivityController<TimeListActivity> tab = openTimerTab(2);
		ListView lv = list(tab);
		// Once unplugged, the lamp stops answering; deleting its 09:00 timer must show
		// device_no_response and keep both rows.
		lamp.unplug();
		tab.get().findViewById(R.id.time_list_edit).performClick();
		lv.getAdapter().getView(position(lv, "09:00"), null, lv).findViewById(R.id.time_list_imageview_delete).performClick();
		await(() -> ShadowToast.showedToast(tab.get().getString(R.string.device_no_response)));
		assertEquals(2, lv.getAdapter().getCount());
		// A delete on the heater must still succeed afterwards and empty its table.
		deleteTimer(tab, "10:00");
		assertEquals(0, heater.records.length);
	}

	@Test
	public void aRenameAfterATimerWasOpenedShowsInTheTimerList() throws Exception {
		lamp.records = record(0, 1, 0, true, 0);
		ActivityController<TimeListActivity> tab = openTimerTab(1);
		back(openTimer(tab, "09:00"), tab, true);
		// The tab is paused while the rename screen runs, and resuming it must pick up the new
		// name.
		tab.pause();
		// the plug's detail opens the rename screen for the plug's row
		Intent rename = new Intent(app, ModifyCharacterActivity.class).putExtra("item", "name").putExtra("item_id", 0);
		ModifyCharacterActivity modify = Robolectric.buildActivity(ModifyCharacterActivity.class, rename).setup().get();
		((EditText) modify.findViewById(R.id.device_change_edit2)).setText("Desk lamp");
		modify.findViewById(R.id.device_change_button).performClick();
		tab.resume();
		assertEquals("09:00||Once|On|Desk lamp", row(list(tab), 0));
	}

	/**
	 * Opens the timer at a local time, picks a plug by its position in the chooser, saves, waits
	 * for the update screen to finish and returns to the tab.
	 */
	private void moveTimer(ActivityController<TimeListActivity> tab, String time, int plug) throws Exception {
		ActivityController<TimeUpdateActivity> move = openTimer(tab, time);
		choosePlug(move, plug);
		move.get().findViewById(R.id.time_setting_textview_save).performClick();
		await(() -> move.get().isFinishing());
		back(move, tab, true);
	}

	@Test
	public void westOfUtcAnEveningTimerMovesToTheNextUtcDayAndBack() throws Exception {
		// Bogota is UTC-5 with no daylight saving, so 21:00 local is 02:00 UTC on the next day.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
		ActivityController<TimeListActivity> tab = openTimerTab(0);
		tab.get().findViewById(R.id.current_socket_add_button).performClick();
		ActivityController<TimeSettingActivity> setting = open(tab, TimeSettingActivity.class);
		pick(setting.get(), R.id.time_setting_numberPicker1, 21);
		pick(setting.get(), R.id.time_setting_numberPicker2, 0);
		chooseRepeat(setting, R.id.choose_repeat_re1, R.id.choose_repeat_re6);
		// This click leaves the new timer not enabled, so bit 7 is clear in the saved record.
		setting.get().findViewById(R.id.time_setting_checkbox).performClick();
		choosePlug(setting, 0);
		setting.get().findViewById(R.id.time_setting_textview_save).performClick();
		await(() -> setting.get().isFinishing());
		// Monday and Saturday 21:00 at UTC-5 are Tuesday and Sunday 02:00 UTC, and not enabled
		assertArrayEquals(record(TUE | SUN, 2, 0, true, 0), lamp.records);
		back(setting, tab, true);
		assertEquals("21:00||Mon,Sat|On|Lamp", row(list(tab), 0));

		// Reopening must convert back to Mon,Sat and hour 21, with the checkbox unchecked.
		TimeUpdateActivity update = openTimer(tab, "21:00").get();
		assertEquals("Mon,Sat", text(update, R.id.time_setting_textview_repeat));
		assertEquals(21, ((NumberPicker) update.findViewById(R.id.time_setting_numberPicker1)).getValue());
		assertTrue(!((android.widget.CheckBox) update.findViewById(R.id.time_setting_checkbox)).isChecked());
	}

	@Test
	public void deletingCutsTheRecordWhetherFirstMiddleLastOrAlone() throws Exception {
		// These records, at 01:00 to 04:00 UTC, show as 09:00 to 12:00 local.
		byte[] a = record(0, 1, 0, true, 0), b = record(0, 2, 0, true, 0);
		byte[] c = record(0, 3, 0, true, 0), d = record(0, 4, 0, true, 0);
		lamp.records = table(a, b, c, d);
		ActivityController<TimeListActivity> tab = openTimerTab(4);
		tab.get().findViewById(R.id.time_list_edit).performClick();
		// Deleting b, d, a and then c covers a middle, a last, a first and a lone record.
		deleteTimer(tab, "10:00");
		assertArrayEquals(table(a, c, d), lamp.records);
		deleteTimer(tab, "12:00");
		assertArrayEquals(table(a, c), lamp.records);
		deleteTimer(tab, "09:00");
		assertArrayEquals(c, lamp.records);
		deleteTimer(tab, "11:00");
		assertEquals(0, lamp.records.length);
	}

	/**
	 * Clicks the row's delete and waits until the list has one row fewer; the tests enter edit
	 * mode before calling it.
	 */
	private void deleteTimer(ActivityController<TimeListActivity> tab, String time) throws Exception {
		ListView lv = list(tab);
		int count = lv.getAdapter().getCount();
		lv.getAdapter().getView(position(lv, time), null, lv).findViewById(R.id.time_list_imageview_delete).performClick();
		await(() -> lv.getAdapter().getCount() == count - 1);
	}

	/**
	 * Finds the row by its local time, clicks it by position and returns the TimeUpdateActivity it
	 * started.
	 */
	private ActivityController<TimeUpdateActivity> openTimer(ActivityController<TimeListActivity> tab, String time) {
		ListView lv = list(tab);
		int position = position(lv, time);
		lv.performItemClick(null, position, position);
		return open(tab, TimeUpdateActivity.class);
	}

	/**
	 * Opens the repeat screen, clicks each given row once, saves and returns to the setting
	 * screen.
	 */
	private void chooseRepeat(ActivityController<TimeSettingActivity> setting, int... days) {
		setting.get().findViewById(R.id.time_setting_re2).performClick();
		ActivityController<ChooseRepeatActivity> repeat = open(setting, ChooseRepeatActivity.class);
		for (int day : days) {
			repeat.get().findViewById(day).performClick();
		}
		repeat.get().findViewById(R.id.choose_repeat_save).performClick();
		back(repeat, setting, true);
	}

	/** The plug row opens ChooseDeviceActivity, which reads that plug's records and answers. */
	private void choosePlug(ActivityController<? extends android.app.Activity> setting, int position) throws Exception {
		setting.get().findViewById(R.id.time_setting_re4).performClick();
		ActivityController<ChooseDeviceActivity> choose = open(setting, ChooseDeviceActivity.class);
		ListView plugsList = (ListView) choose.get().findViewById(R.id.choose_device_listview);
		plugsList.performItemClick(plugsList.getChildAt(position), position, position);
		await(() -> choose.get().isFinishing());
		back(choose, setting, true);
	}

	/** Types a value into a picker, which then tells its listener as a user's choice does. */
	static void pick(android.app.Activity screen, int id, int value) {
		NumberPicker picker = (NumberPicker) screen.findViewById(id);
		// The picker's inner text field is looked up by the framework id numberpicker_input.
		EditText input = (EditText) picker.findViewById(
				Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
		input.setText(String.valueOf(value));
		// Calling the focus listener with false acts as the field losing focus, which commits the
		// typed value.
		input.getOnFocusChangeListener().onFocusChange(input, false);
	}

	private static void touch(ListView lv, long down, int action, float x, float y) {
		// Every event carries the same down time, so the list treats the sequence as one gesture;
		// each event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		lv.dispatchTouchEvent(event);
		event.recycle();
	}

	static ListView list(ActivityController<TimeListActivity> tab) {
		return (ListView) tab.get().findViewById(R.id.time_list_listview);
	}

	/** A row's time, delay, repeat days, action and plug name. */
	static String row(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.time_list_text_time, R.id.time_list_text_delay, R.id.time_list_text_repeat,
				R.id.time_list_text_action, R.id.time_list_text_name }) {
			// Fields are joined with |, and an empty field still adds its separator, as in
			// 09:05||Once|Off|Lamp.
			text.append(text.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
		}
		return text.toString();
	}

	static int position(ListView lv, String time) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Matching the time plus | keeps 09:00 from matching 09:05. The first match wins, and
			// no match fails the test.
			if (row(lv, i).startsWith(time + "|")) {
				return i;
			}
		}
		throw new AssertionError("no timer at " + time);
	}

	/** A 16-byte timer record as the plug keeps it: day bits, UTC hour and minute, action, delay. */
	static byte[] record(int days, int hour, int minute, boolean on, int delay) {
		byte[] record = new byte[16];
		// The cast keeps the low 8 bits, so ENABLED | MON = 0x82 is stored as -126; bytes 6 to 15
		// stay zero.
		record[0] = (byte) days;
		record[1] = (byte) hour;
		record[2] = (byte) minute;
		record[3] = (byte) (on ? 1 : 0);
		// The delay is stored low byte first, in bytes 4 and 5.
		record[4] = (byte) (delay % 256);
		record[5] = (byte) (delay / 256);
		return record;
	}

	/**
	 * Concatenates records so that record i starts at byte 16 × i; with no records the result is
	 * an empty array.
	 */
	static byte[] table(byte[]... records) {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (byte[] record : records) {
			table.write(record, 0, record.length);
		}
		return table.toByteArray();
	}
}
