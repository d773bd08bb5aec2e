/*
 * Edits one 16-byte timer record taken from a device's timer table and saves it back over the
 * network, either to the same device or by moving it to another one. onCreate copies the chosen
 * record, init decodes it into local time, weekday flags, enable state, on/off action and delay,
 * and fills the pickers and labels. The chooser screens all return through onActivityResult, which
 * updates the shared fields that the save handler later encodes. Saving converts the local time
 * and weekdays back, rewrites or moves the record, and starts SetTimeThread jobs. MyHandler
 * receives their replies and returns result 10 to the caller once every expected job has
 * acknowledged.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lp.util.HttpMethod;
import com.lp.util.SetTimeThread;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class TimeUpdateActivity extends Activity implements View.OnClickListener {
	private RelativeLayout re1, re2, re3, re4;
	private ImageView back;
	private TextView repeat_tv, delay_tv, action_tv, device_tv;
	private TextView save;
	private CheckBox cb;
	private NumberPicker np, np2;

	/**
	 * receiveData holds records back to back, so record num starts at byte num * 16.
	 */
	private int num = 0;// 编辑的编号
	private int position = 0;// 在列表中的位置
	/**
	 * Read only by init; the save path writes straight into receiveData instead of this copy.
	 */
	private byte[] substr;// 时间数组的子数组
	private byte[] receiveData;// 返回的数据

	// 需要用保存函数传递出去
	private String oldIpAddress = "";// 设备ip地址
	private String olddeviceName = "";// 设备昵称
	private String oldDeviceToken = "";// 设备DeviceToken
	private String oldPassword = "";// 设备密码

	/**
	 * Record byte 0 is a bit set: bits 0 to 6 are Sunday through Saturday in the device's stored
	 * day, and bit 7 marks the timer as enabled. For example 0x83 means Sunday and Monday,
	 * enabled.
	 */
	private int sunday_val = 0x0001;
	private int monday_val = 0x0002;
	private int tuesday_val = 0x0004;
	private int wednesday_val = 0x0008;
	private int thursday_val = 0x0010;
	private int friday_val = 0x0020;
	private int saturday_val = 0x0040;
	private int enable_val = 0x0080;

	/**
	 * Every chooser screen is started with this same request code, so onActivityResult tells their
	 * replies apart by result code alone.
	 */
	private int CHOOSE_REQUEST = 1;

	private int delay_hour = 0;
	private int delay_minute = 0;
	private int hour_value = 0;
	private int minute_value = 0;
	private int day;

	private Calendar cal;

	private byte[] originalArray = null;// 存放设备的数组
	private String newipAddress = "";
	private String newDeviceToken = "";
	private String newPassword = "";
	private String newDeviceName = "";
	private int newNum = 0;

	private byte[] oldByte = null;
	private byte[] newByte = null;
	private boolean action_on = true;// 开关动作

	/**
	 * Index 0 is Monday through index 6 Sunday, as the labels built from it show, and the days are
	 * in local time rather than the stored day.
	 */
	private boolean[] repeatDayBle = new boolean[7];

	/**
	 * Acknowledgement marks for a move between devices: index 0 for the old device (flag 1) and
	 * index 1 for the new one (flag 2).
	 */
	private boolean[] returnBle = new boolean[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_setting);

		// When the language has changed, the flag is cleared and the app's launch activity is
		// started with CLEAR_TOP, but this screen still goes on to build itself below.
		if (DeviceListActivity.languageChangeFlag) {
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		olddeviceName = getIntent().getStringExtra("deviceName");
		oldIpAddress = getIntent().getStringExtra("ipAddress");
		oldDeviceToken = getIntent().getStringExtra("deviceToken");
		oldPassword = getIntent().getStringExtra("password");
		receiveData = getIntent().getByteArrayExtra("strbyte");
		num = getIntent().getIntExtra("num", 0);
		position = getIntent().getIntExtra("which", 0);
		substr = new byte[16];
		// Fails with an exception if receiveData is shorter than (num + 1) * 16 bytes.
		System.arraycopy(receiveData, num * 16, substr, 0, 16);
		init();
	}

	/**
	 * Decodes substr into the screen's state. Byte 1 is the hour, byte 2 the minute, byte 3 the
	 * action, and bytes 4 and 5 the delay. The shared Calendar cal keeps the shifted date for the
	 * save handler to reuse.
	 */
	private void init() {
		cal = Calendar.getInstance();
		int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
		cal.set(Calendar.HOUR_OF_DAY, substr[1]);
		cal.set(Calendar.MINUTE, substr[2]);
		int before_change = cal.get(Calendar.DAY_OF_WEEK);

		// Adding the zone and daylight offsets turns the stored hour and minute into local time,
		// and can roll the date forward or back by one day.
		cal.add(Calendar.MILLISECOND, (zoneOffset + dstOffset));
		int after_change = cal.get(Calendar.DAY_OF_WEEK);
		int offset = after_change - before_change;
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so a roll from Saturday to Sunday gives 1 -
		// 7 = -6, which becomes +1. The offset therefore ends as -1, 0 or +1.
		if (offset > 1) offset -= 7; else if (offset < -1) offset += 7;// 星期六与星期日之间跨周时修正偏移方向

		hour_value = cal.get(Calendar.HOUR_OF_DAY);
		minute_value = cal.get(Calendar.MINUTE);

		day = substr[0];
		String repeatStr = "";
		// As a signed byte, -1 is 0xFF, meaning all seven days plus the enable bit. 0x7F is all
		// seven days without it.
		if (day == -1 || day == 0x7F) {
			repeatDayBle[0] = repeatDayBle[1] = repeatDayBle[2] = repeatDayBle[3] = repeatDayBle[4] = repeatDayBle[5] = repeatDayBle[6] = true;
			repeatStr = getString(R.string.time_setting_every_day);
		} else if (day == -128 || day == 0) {// 没有重复
			repeatStr = "";
		} else {
			// A positive offset means the local day is one later than the stored day, so each
			// stored bit moves forward one day: the stored Sunday bit becomes local Monday (index
			// 0), and stored Saturday becomes local Sunday.
			if (offset > 0) {
				if ((day & sunday_val) == sunday_val) {
					repeatDayBle[0] = true;
					repeatStr += getString(R.string.time_setting_monday);
				}
				if ((day & monday_val) == monday_val) {
					repeatDayBle[1] = true;
					repeatStr += getString(R.string.time_setting_tuesday);
				}
				if ((day & tuesday_val) == tuesday_val) {
					repeatDayBle[2] = true;
					repeatStr += getString(R.string.time_setting_wednesday);
				}
				if ((day & wednesday_val) == wednesday_val) {
					repeatDayBle[3] = true;
					repeatStr += getString(R.string.time_setting_thursday);
				}
				if ((day & thursday_val) == thursday_val) {
					repeatDayBle[4] = true;
					repeatStr += getString(R.string.time_setting_friday);
				}
				if ((day & friday_val) == friday_val) {
					repeatDayBle[5] = true;
					repeatStr += getString(R.string.time_setting_saturday);
				}
				if ((day & saturday_val) == saturday_val) {
					repeatDayBle[6] = true;
					repeatStr += getString(R.string.time_setting_sunday);
				}
			} else if (offset == 0) {
				if ((day & monday_val) == monday_val) {
					repeatDayBle[0] = true;
					repeatStr += getString(R.string.time_setting_monday);
				}
				if ((day & tuesday_val) == tuesday_val) {
					repeatDayBle[1] = true;
					repeatStr += getString(R.string.time_setting_tuesday);
				}
				if ((day & wednesday_val) == wednesday_val) {
					repeatDayBle[2] = true;
					repeatStr += getString(R.string.time_setting_wednesday);
				}
				if ((day & thursday_val) == thursday_val) {
					repeatDayBle[3] = true;
					repeatStr += getString(R.string.time_setting_thursday);
				}
				if ((day & friday_val) == friday_val) {
					repeatDayBle[4] = true;
					repeatStr += getString(R.string.time_setting_friday);
				}
				if ((day & saturday_val) == saturday_val) {
					repeatDayBle[5] = true;
					repeatStr += getString(R.string.time_setting_saturday);
				}
				if ((day & sunday_val) == sunday_val) {
					repeatDayBle[6] = true;
					repeatStr += getString(R.string.time_setting_sunday);
				}
			} else if (offset < 0) {
				if ((day & tuesday_val) == tuesday_val) {
					repeatDayBle[0] = true;
					repeatStr += getString(R.string.time_setting_monday);
				}
				if ((day & wednesday_val) == wednesday_val) {
					repeatDayBle[1] = true;
					repeatStr += getString(R.string.time_setting_tuesday);
				}
				if ((day & thursday_val) == thursday_val) {
					repeatDayBle[2] = true;
					repeatStr += getString(R.string.time_setting_wednesday);
				}
				if ((day & friday_val) == friday_val) {
					repeatDayBle[3] = true;
					repeatStr += getString(R.string.time_setting_thursday);
				}
				if ((day & saturday_val) == saturday_val) {
					repeatDayBle[4] = true;
					repeatStr += getString(R.string.time_setting_friday);
				}
				if ((day & sunday_val) == sunday_val) {
					repeatDayBle[5] = true;
					repeatStr += getString(R.string.time_setting_saturday);
				}
				if ((day & monday_val) == monday_val) {
					repeatDayBle[6] = true;
					repeatStr += getString(R.string.time_setting_sunday);
				}
			}
			// Drops the last character of the joined text, that is, the trailing character of the
			// final day string. The every-day and no-repeat cases skip this trim.
			if (repeatStr.length() > 0) {
				repeatStr = repeatStr.substring(0, repeatStr.length() - 1);
			}
		}

		np = (NumberPicker) findViewById(R.id.time_setting_numberPicker1);
		np.setMaxValue(23);
		np.setMinValue(0);
		np.setEndStr(getString(R.string.time_setting_hr));
		np.setValue(hour_value);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);

		np2 = (NumberPicker) findViewById(R.id.time_setting_numberPicker2);
		np2.setMaxValue(59);
		np2.setMinValue(0);
		np2.setEndStr(getString(R.string.time_setting_min));
		np2.setValue(minute_value);
		np2.setFocusable(true);
		np2.setFocusableInTouchMode(true);

		// The save handler reads hour_value and minute_value rather than the pickers, so these
		// listeners must keep them current.
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				hour_value = newVal;
			}
		});
		np2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				minute_value = newVal;
			}
		});

		re1 = (RelativeLayout) this.findViewById(R.id.time_setting_re1);
		re2 = (RelativeLayout) this.findViewById(R.id.time_setting_re2);
		re3 = (RelativeLayout) this.findViewById(R.id.time_setting_re3);
		re4 = (RelativeLayout) this.findViewById(R.id.time_setting_re4);
		repeat_tv = (TextView) this
				.findViewById(R.id.time_setting_textview_repeat);
		delay_tv = (TextView) this
				.findViewById(R.id.time_setting_textview_delay);
		action_tv = (TextView) this
				.findViewById(R.id.time_setting_textview_action);
		device_tv = (TextView) this
				.findViewById(R.id.time_setting_textview_device);
		save = (TextView) this.findViewById(R.id.time_setting_textview_save);
		cb = (CheckBox) this.findViewById(R.id.time_setting_checkbox);
		back = (ImageView) this.findViewById(R.id.back);

		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
		re4.setOnClickListener(this);
		back.setOnClickListener(this);
		action_tv.setOnClickListener(this);

		// day is the sign-extended byte, so a negative byte such as -1 still has bit 0x80 set and
		// counts as enabled, while 0x7F does not.
		if ((day & enable_val) == enable_val) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		if (substr[3] == 0) {
			action_on = false;
			action_tv.setText(getString(R.string.time_setting_off));
		} else {
			action_on = true;
			action_tv.setText(getString(R.string.time_setting_on));
		}
		repeat_tv.setText(repeatStr);

		// The delay is a little-endian count of minutes. For example, byte 4 = 0x5A and byte 5 =
		// 0x00 give 90, which is 1 hour and 30 minutes.
		int low_byte = substr[4] & 0XFF;
		int high_byte = substr[5] & 0XFF;
		int delay_time = high_byte * 256 + low_byte;
		delay_hour = delay_time / 60;
		delay_minute = delay_time % 60;

		String time = "";
		// 90 minutes renders as the number 1, the singular hour string, then the number 30 and the
		// plural minutes string. A zero part is left out, so a zero delay gives empty text.
		if (delay_hour > 1)
			time += delay_hour + " " + getString(R.string.time_list_hours);
		else if (delay_hour == 1)
			time += delay_hour + " " + getString(R.string.time_list_hour);
		if (delay_minute > 1)
			time += " " + delay_minute + " "
					+ getString(R.string.time_list_minutes);
		else if (delay_minute == 1)
			time += " " + delay_minute + getString(R.string.time_list_minute);
		delay_tv.setText(time);
		device_tv.setText(olddeviceName);

		action_tv.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.time_setting_re1:
		case R.id.time_setting_textview_action:
			Intent intent = new Intent(TimeUpdateActivity.this,
					TimeSettingPopWindow.class);
			startActivityForResult(intent, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_re2:
			Intent intent2 = new Intent(TimeUpdateActivity.this,
					ChooseRepeatActivity.class);
			intent2.putExtra("repeatDayBle", repeatDayBle);
			startActivityForResult(intent2, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_re3:
			Intent intent3 = new Intent(TimeUpdateActivity.this,
					ChooseDelayActivity.class);
			intent3.putExtra("delay_hour", delay_hour);
			intent3.putExtra("delay_minute", delay_minute);
			intent3.putExtra("activity_flag", 2);
			startActivityForResult(intent3, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_re4:
			Intent intent4 = new Intent(TimeUpdateActivity.this,
					ChooseDeviceActivity.class);
			startActivityForResult(intent4, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_textview_save:// 保存

			// Nothing is encoded or sent without a network connection; the user only sees a toast.
			if (HttpMethod.hasInternet(TimeUpdateActivity.this)) {

				int offset,day_val;
				// cal still carries the date init shifted it to. Only the hour and minute are
				// replaced before the offset is subtracted, which reverses init's local-time
				// conversion.
				cal.set(Calendar.HOUR_OF_DAY, hour_value);
				cal.set(Calendar.MINUTE, minute_value);
				int before_change = cal.get(Calendar.DAY_OF_WEEK);
				int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
				int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
				cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));// 往前差别时间
				int after_change = cal.get(Calendar.DAY_OF_WEEK);
				// For example, at UTC-5 a local time of 20:00 plus 5 hours is 01:00 the next day,
				// which gives an offset of +1.
				offset = after_change - before_change;
				if (offset > 1) offset -= 7; else if (offset < -1) offset += 7;// 星期六与星期日之间跨周时修正偏移方向

				int submit_hour_value = cal.get(Calendar.HOUR_OF_DAY);
				int submit_minute_value = cal.get(Calendar.MINUTE);

				day_val = 0;

				// This is the inverse of init's mapping. With offset +1, local Monday (index 0) is
				// stored as the Tuesday bit and local Sunday (index 6) as the Monday bit, so
				// reopening the record decodes to the same days.
				if (offset > 0) {
					if (repeatDayBle[6])
						day_val |= monday_val;
					if (repeatDayBle[0])
						day_val |= tuesday_val;
					if (repeatDayBle[1])
						day_val |= wednesday_val;
					if (repeatDayBle[2])
						day_val |= thursday_val;
					if (repeatDayBle[3])
						day_val |= friday_val;
					if (repeatDayBle[4])
						day_val |= saturday_val;
					if (repeatDayBle[5])
						day_val |= sunday_val;
				} else if (offset == 0) {
					if (repeatDayBle[6])
						day_val |= sunday_val;
					if (repeatDayBle[0])
						day_val |= monday_val;
					if (repeatDayBle[1])
						day_val |= tuesday_val;
					if (repeatDayBle[2])
						day_val |= wednesday_val;
					if (repeatDayBle[3])
						day_val |= thursday_val;
					if (repeatDayBle[4])
						day_val |= friday_val;
					if (repeatDayBle[5])
						day_val |= saturday_val;
				} else if (offset < 0) {
					if (repeatDayBle[6])
						day_val |= saturday_val;
					if (repeatDayBle[0])
						day_val |= sunday_val;
					if (repeatDayBle[1])
						day_val |= monday_val;
					if (repeatDayBle[2])
						day_val |= tuesday_val;
					if (repeatDayBle[3])
						day_val |= wednesday_val;
					if (repeatDayBle[4])
						day_val |= thursday_val;
					if (repeatDayBle[5])
						day_val |= friday_val;
				}

				if (cb.isChecked())
					day_val |= enable_val;

				// Either no other device was chosen, or the one chosen has the same token, so the
				// record is rewritten in place within the current table.
				if (newDeviceToken.length() == 0// 未选择其它模块
						|| oldDeviceToken.equals(newDeviceToken)) {// 与原来设备DeviceToken相同

					byte week = (byte) day_val;
					// Only bytes 0 to 5 of the record are overwritten. Bytes 6 to 15 keep whatever
					// the device sent.
					receiveData[num * 16] = week;
					receiveData[num * 16 + 1] = (byte) submit_hour_value;
					receiveData[num * 16 + 2] = (byte) submit_minute_value;
					if (action_on)
						receiveData[num * 16 + 3] = (byte) 1;
					else
						receiveData[num * 16 + 3] = (byte) 0;
					// The delay is split back into little-endian bytes. For example, 300 minutes
					// gives high 1 and low 44.
					int theTime = delay_hour * 60 + delay_minute;
					int high_byte = theTime / 256;
					int low_byte = theTime % 256;
					receiveData[num * 16 + 4] = (byte) low_byte;
					receiveData[num * 16 + 5] = (byte) high_byte;

					// The whole table is sent to the original device with the record index. The
					// last argument 0 lines up with MyHandler's flag 0 branch, which finishes
					// after a single reply.
					if (oldIpAddress != null && oldIpAddress.length() > 0) {
						MyHandler handler = new MyHandler();
						SetTimeThread myThread = new SetTimeThread(
								TimeUpdateActivity.this, handler, oldPassword,
								receiveData, num, 0, 0);
						myThread.doStart(oldIpAddress);
					}

				} else {// 选择了其它模块
					// The record is appended to the chosen device's table, so its index there is
					// original_length / 16. For example, a 32-byte table becomes 48 bytes with the
					// record at index 2.
					int original_length = 0;
					byte[] inBuff;
					if (originalArray != null) {
						original_length = originalArray.length;
						inBuff = new byte[original_length + 16];
						System.arraycopy(originalArray, 0, inBuff, 0,
								original_length);
					} else {
						inBuff = new byte[16];
					}
					byte week = (byte) day_val;
					inBuff[original_length] = week;
					inBuff[original_length + 1] = (byte) submit_hour_value;
					inBuff[original_length + 2] = (byte) submit_minute_value;
					if (action_on)
						inBuff[original_length + 3] = (byte) 1;
					else
						inBuff[original_length + 3] = (byte) 0;
					int theTime = delay_hour * 60 + delay_minute;
					int high_byte = theTime / 256;
					int low_byte = theTime % 256;
					inBuff[original_length + 4] = (byte) low_byte;
					inBuff[original_length + 5] = (byte) high_byte;
					// The new device is contacted only when both the new and the old IP addresses
					// are non-empty.
					if (newipAddress != null && newipAddress.length() > 0
							&& oldIpAddress != null && oldIpAddress.length() > 0) {
						MyHandler handler = new MyHandler();
						SetTimeThread myThread = new SetTimeThread(
								TimeUpdateActivity.this, handler, newPassword,
								inBuff, original_length / 16, 0, 2);
						myThread.doStart(newipAddress);
					}
					// 处理旧数组
					byte[] submitbyte;
					// Removes record num from the old table. For example, with a length of 48 and
					// num 1, bytes 0 to 15 and 32 to 47 are kept, which gives 32 bytes. The first
					// and last records each need only one copy.
					if (receiveData.length > 16) {
						submitbyte = new byte[receiveData.length - 16];
						int starti = num * 16;
						int endi = (num + 1) * 16 - 1;
						if (starti == 0) {
							System.arraycopy(receiveData, endi + 1, submitbyte,
									0, submitbyte.length);
						} else if (endi == receiveData.length - 1) {
							System.arraycopy(receiveData, 0, submitbyte, 0,
									submitbyte.length);
						} else {
							System.arraycopy(receiveData, 0, submitbyte, 0,
									starti);
							System.arraycopy(receiveData, endi + 1, submitbyte,
									starti, receiveData.length - endi - 1);
						}
						receiveData = null;
						receiveData = new byte[submitbyte.length];
						System.arraycopy(submitbyte, 0, receiveData, 0,
								submitbyte.length);
					} else if (receiveData.length == 16) {
						receiveData = null;
					}

					// The shrunken old table is sent back to the old device with flag 1. Together
					// with the flag 2 send, both must acknowledge before the screen closes.
					if (oldIpAddress != null && oldIpAddress.length() > 0) {
						MyHandler handler = new MyHandler();
						SetTimeThread myThread = new SetTimeThread(
								TimeUpdateActivity.this, handler, oldPassword,
								receiveData, original_length / 16, 0, 1);
						myThread.doStart(oldIpAddress);
					} else {
						Toast.makeText(TimeUpdateActivity.this,
								getString(R.string.time_setting_select_device),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(TimeUpdateActivity.this,
						getString(R.string.device_connect_to_network),
						Toast.LENGTH_SHORT).show();
			}// 网络
			break;
		default:
			break;
		}
	}

	/**
	 * Applies a chooser's result by its result code: 2 for repeat days, 3 for delay, 4 for the
	 * target device, 5 for on/off action. Any other code, such as a cancel, changes nothing and
	 * never reads data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case 2:
			repeatDayBle = data.getBooleanArrayExtra("repeat");
			String showText = "";
			if (repeatDayBle[0] || repeatDayBle[1] || repeatDayBle[2]
					|| repeatDayBle[3] || repeatDayBle[4] || repeatDayBle[5]
					|| repeatDayBle[6]) {
				// All seven days selected shows the every-day label; no days selected leaves the
				// text empty.
				if (repeatDayBle[0] && repeatDayBle[1] && repeatDayBle[2]
						&& repeatDayBle[3] && repeatDayBle[4]
						&& repeatDayBle[5] && repeatDayBle[6]) {
					showText += getString(R.string.time_setting_every_day);
				} else {
					if (repeatDayBle[0])
						showText += getString(R.string.time_setting_monday);
					if (repeatDayBle[1])
						showText += (getString(R.string.time_setting_tuesday));
					if (repeatDayBle[2])
						showText += (getString(R.string.time_setting_wednesday));
					if (repeatDayBle[3])
						showText += (getString(R.string.time_setting_thursday));
					if (repeatDayBle[4])
						showText += (getString(R.string.time_setting_friday));
					if (repeatDayBle[5])
						showText += (getString(R.string.time_setting_saturday));
					if (repeatDayBle[6])
						showText += (getString(R.string.time_setting_sunday));

					// Trims the trailing character of the last day string, just as init does.
					if (showText.length() > 0) {
						showText = showText
								.substring(0, showText.length() - 1);
					}
				}
			}

			repeat_tv.setText(showText);
			break;
		case 3:
			delay_hour = data.getIntExtra("delay_hour", 0);
			delay_minute = data.getIntExtra("delay_minute", 0);
			String time = "";
			if (delay_hour > 1)
				time += delay_hour + " "
						+ getString(R.string.time_list_hours);
			else if (delay_hour == 1)
				time += delay_hour + " " + getString(R.string.time_list_hour);
			if (delay_minute > 1)
				time += " " + delay_minute + " "
						+ getString(R.string.time_list_minutes);
			else if (delay_minute == 1)
				time += " " + delay_minute
						+ getString(R.string.time_list_minute);
			delay_tv.setText(time);
			break;
		case 4:
			// Stores the chosen device's table and login details. A token that differs from
			// oldDeviceToken switches saving to the move branch.
			originalArray = data.getByteArrayExtra("byte_result");
			// This is the length in bytes, not the number of records.
			newNum = originalArray.length;
			newDeviceToken = data.getStringExtra("DeviceToken");
			newipAddress = data.getStringExtra("DeviceIpAddress");
			newDeviceName = data.getStringExtra("deviceName");
			newPassword = data.getStringExtra("password");
			device_tv.setText(data.getStringExtra("deviceName"));
			break;
		case 5:
			action_on = data.getBooleanExtra("action_on", false);
			if (action_on)
				action_tv.setText(getString(R.string.time_setting_on));
			else
				action_tv.setText(getString(R.string.time_setting_off));
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on the main thread, so its replies can show toasts and finish the activity. A reply of
	 * 1 carries the result text, the list position, the flag and the table the device holds; a
	 * reply of 0 means no response.
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();

				String result = bundle.getString("result");
				int position_in_device = bundle
						.getInt("position_in_device_list");
				int flag = bundle.getInt("flag");
				byte[] inBuff = bundle.getByteArray("inBuff");
				// The status code is read from characters 4 to 7 of the result, so text of 7
				// characters or fewer is ignored.
				if (result != null && result.length() > 7) {
					String subStr = result.substring(4, 8);
					if (subStr.equals("4.04")) {
						Toast.makeText(TimeUpdateActivity.this,
								getString(R.string.device_offline),
								Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.04无响应");
					} else if (subStr.equals("4.01")) {
						// A key error is only logged; the user sees nothing.
						Log.i("ACK", "4.01秘钥错误");
					} else if (subStr.equals("4.03")) {
						Toast.makeText(TimeUpdateActivity.this,
								getString(R.string.device_locked),
								Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.03禁止外网访问");
					} else if (subStr.equals("2.04")) {
						if (flag == 0) {
							oldByte = inBuff;
							Intent intent = new Intent(
									TimeUpdateActivity.this,
									com.lp.ui.TimeListActivity.class);
							intent.putExtra("oldDeviceToken", oldDeviceToken);
							intent.putExtra("oldIpAddress", oldIpAddress);
							intent.putExtra("oldPassword", oldPassword);
							intent.putExtra("olddeviceName", olddeviceName);
							intent.putExtra("oldByte", oldByte);
							intent.putExtra("position_in_device",
									position_in_device);

							intent.putExtra("position", position);
							intent.putExtra("newDeviceToken", "");
							intent.putExtra("newipAddress", "");
							intent.putExtra("newPassword", "");
							intent.putExtra("newDeviceName", "");
							intent.putExtra("newByte", "");
							setResult(10, intent);
							finish();
						} else if (flag == 1) {
							returnBle[0] = true;
							oldByte = inBuff;
						} else if (flag == 2) {
							returnBle[1] = true;
							newByte = inBuff;
						}
						// Reached only in the move case. Flag 0 never sets these marks, so a
						// single-device save cannot pass this check.
						if (returnBle[0] && returnBle[1]) {
							Intent intent = new Intent(
									TimeUpdateActivity.this,
									com.lp.ui.TimeListActivity.class);
							intent.putExtra("oldDeviceToken", oldDeviceToken);
							intent.putExtra("oldIpAddress", oldIpAddress);
							intent.putExtra("oldPassword", oldPassword);
							intent.putExtra("olddeviceName", olddeviceName);
							intent.putExtra("oldByte", oldByte);

							intent.putExtra("newDeviceToken", newDeviceToken);
							intent.putExtra("newipAddress", newipAddress);
							intent.putExtra("newPassword", newPassword);
							intent.putExtra("newDeviceName", newDeviceName);
							intent.putExtra("newByte", newByte);
							intent.putExtra("position_in_device",
									position_in_device);
							intent.putExtra("position", position);
							setResult(10, intent);
							finish();
						}
					}
				}
				break;
			// The job got no answer, so a toast is shown and the screen stays open for another
			// try.
			case 0:
				Toast.makeText(TimeUpdateActivity.this,
						getString(R.string.device_no_response),
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	}
}
