/*
 * Collects a timer entry for a device: hour and minute from two pickers, repeat days, a delay, an
 * on or off action and the target device, with each choice made on a child screen and returned
 * through onActivityResult keyed by result code. On save, the chosen local time is shifted to UTC,
 * the repeat days are moved by one day when that shift crosses midnight, and a 16-byte record is
 * appended to the device's existing record bytes. The buffer is sent by SetTimeThread, and
 * MyHandler reads the reply code; on success the record and its fields go back to the caller with
 * result code 2.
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

import com.lp.util.Entitys;
import com.lp.util.HttpMethod;
import com.lp.util.SetTimeThread;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

public class TimeSettingActivity extends Activity implements View.OnClickListener{

	private RelativeLayout re1;
	private RelativeLayout re2;
	private RelativeLayout re3;
	private RelativeLayout re4;
	private NumberPicker np;
	private NumberPicker np2;
	private TextView repeat_tv;
	private TextView delay_tv;
	private TextView action_tv;
	private TextView device_tv;
	private TextView save;
	private CheckBox cb;
	private ImageView back;
	private Calendar cal;

	/**
	 * Bit masks for the week byte sent to the device, in calendar order: Sunday is the lowest bit
	 * and Saturday is 0x40, while 0x80 marks the entry as enabled.
	 */
	private int sunday_val = 0x01;
	private int monday_val = 0x02;
	private int tuesday_val = 0x04;
	private int wednesday_val = 0x08;
	private int thursday_val = 0x10;
	private int friday_val = 0x20;
	private int saturday_val = 0x40;
	private int enable_val = 0x80;
	private int day_val = 0x00;

	/**
	 * Every child screen is started with this same request code, so onActivityResult tells the
	 * answers apart by result code instead.
	 */
	private int CHOOSE_REQUEST = 1;

	/**
	 * Kept in step with the pickers by their change listeners; save reads these fields, not the
	 * pickers.
	 */
	private int hour_value = 0;
	private int minute_value = 0;

	/**
	 * Existing record bytes for the chosen device, filled by the device screen (result code 4);
	 * the new 16-byte record is appended after them, and null means no device has been chosen yet.
	 */
	private byte [] originalArray = null;
	private String ipAddress = "";//IP地址
	private String deviceToken = "";//设备登录识别码
	private String password = "";//登录密码
	private String deviceName = "";//设备名称

	private boolean repeatDayBle[] = new boolean[7];//标记重复的日期：下标0到6依次为星期一到星期日
	/**
	 * Chosen delay, combined into a count of minutes on save.
	 */
	private int delay_hour = 0;
	private int delay_minute = 0;

	private boolean action_on = true;//true 表示 on

	/**
	 * Values kept for the caller after a successful save; filled on every save attempt and read in
	 * MyHandler.
	 */
	private Entitys.SetTimeInfo setTimeInfo = null;
	private Entitys.TimeTaskInfo timeTaskInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_setting);
		// When the shared language flag is set, it is cleared and the app's launch activity is
		// started with CLEAR_TOP; this screen still finishes its own setup below.
		if(com.lp.ui.DeviceListActivity.languageChangeFlag)
        {
            com.lp.ui.DeviceListActivity.languageChangeFlag = false;
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
		init();
	}

	private void init(){

		setTimeInfo = new Entitys.SetTimeInfo();
		timeTaskInfo = new Entitys.TimeTaskInfo();

		// The pickers start at the current local time; cal is reused by save, which overwrites its
		// hour and minute each time.
		cal=Calendar.getInstance();//使用日历类
		hour_value = cal.get(Calendar.HOUR_OF_DAY);
		minute_value = cal.get(Calendar.MINUTE);

		np = (NumberPicker)findViewById(R.id.time_setting_numberPicker1);
		np.setMaxValue(23);
		np.setMinValue(0);
		np.setValue(hour_value);
		np.setEndStr(getString(R.string.time_setting_hr));//设置分割类型
		np.setFocusable(true);
		np.setFocusableInTouchMode(true); // 不设置不能获取EditText的焦点
		
		np2 = (NumberPicker)findViewById(R.id.time_setting_numberPicker2);
		np2.setMaxValue(59);
		np2.setMinValue(0);
		np2.setValue(minute_value);
		np2.setEndStr(getString(R.string.time_setting_min));//设置分割类型
		np2.setFocusable(true);
		np2.setFocusableInTouchMode(true); // 不设置不能获取EditText的焦点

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

		re1 = (RelativeLayout)findViewById(R.id.time_setting_re1);
		re2 = (RelativeLayout)findViewById(R.id.time_setting_re2);
		re3 = (RelativeLayout)findViewById(R.id.time_setting_re3);
		re4 = (RelativeLayout)findViewById(R.id.time_setting_re4);
		repeat_tv = (TextView)findViewById(R.id.time_setting_textview_repeat);
		delay_tv = (TextView)findViewById(R.id.time_setting_textview_delay);
		action_tv = (TextView)findViewById(R.id.time_setting_textview_action);
		device_tv = (TextView)findViewById(R.id.time_setting_textview_device);
		save = (TextView)findViewById(R.id.time_setting_textview_save);
		cb = (CheckBox)findViewById(R.id.time_setting_checkbox);
		back = (ImageView)findViewById(R.id.back);

		// Both the first row and the action label open the on or off chooser.
		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
		re4.setOnClickListener(this);
		back.setOnClickListener(this);
		action_tv.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.time_setting_re1:
		case R.id.time_setting_textview_action:
			Intent intent1 = new Intent(TimeSettingActivity.this,TimeSettingPopWindow.class);
			startActivityForResult(intent1, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_re2:	
			Intent intent2 = new Intent(TimeSettingActivity.this,ChooseRepeatActivity.class);
			intent2.putExtra("repeatDayBle", repeatDayBle);
			startActivityForResult(intent2, CHOOSE_REQUEST);
			break;
		case R.id.time_setting_re3:
			Intent intent3 = new Intent(TimeSettingActivity.this,ChooseDelayActivity.class);
			intent3.putExtra("delay_hour", delay_hour);
			intent3.putExtra("delay_minute", delay_minute);
			intent3.putExtra("activity_flag", 1);
			startActivityForResult(intent3, CHOOSE_REQUEST);	
			break;
		case R.id.time_setting_re4:
			Intent intent4 = new Intent(TimeSettingActivity.this,ChooseDeviceActivity.class);
			startActivityForResult(intent4, CHOOSE_REQUEST);	
			break;
		case R.id.time_setting_textview_save:
			//将选择的时间减去时区和夏令时偏移量转成0时区，再根据星期的变化调整重复的日期。
			cal.set(Calendar.HOUR_OF_DAY, hour_value);    
			// Only the change in day of week across the shift below is used, not the absolute date
			// cal holds.
			cal.set(Calendar.MINUTE, minute_value);    
			int before_change = cal.get(Calendar.DAY_OF_WEEK);//得到转换前是星期几

			int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET); // 时区偏移量  
			int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
			// Subtracting the zone and DST offsets turns local time into UTC; for example, at
			// UTC+8 Monday 07:30 becomes Sunday 23:30, and at UTC-5 Monday 22:00 becomes Tuesday
			// 03:00.
			cal.add(java.util.Calendar.MILLISECOND, -(zoneOffset + dstOffset));

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a shift from Saturday to
			// Sunday gives 1-7 = -6, corrected to +1, and Sunday to Saturday gives 6, corrected to
			// -1, leaving -1, 0 or +1.
			int offset = cal.get(Calendar.DAY_OF_WEEK)-before_change;
			// 星期六与星期日之间跨周时修正偏移方向
			if (offset > 1) {
				offset -= 7;
			} else if (offset < -1) {
				offset += 7;
			}
			int submit_hour_value = cal.get(Calendar.HOUR_OF_DAY);    
			int submit_minute_value = cal.get(Calendar.MINUTE); 
			int day_val = 0;

			// Each local repeat day is moved by offset. With +1 (the UTC day is later), Sunday
			// maps to the Monday bit and Monday to Tuesday. With 0, days map straight across. With
			// -1, Monday maps to the Sunday bit and Sunday to Saturday. In the UTC+8 example
			// above, a Monday repeat at 07:30 is sent as Sunday 23:30.
			if (offset > 0) {  
				if(repeatDayBle[6]){     
					day_val = day_val | monday_val;   
				}
				if(repeatDayBle[0]){
					day_val = day_val | tuesday_val;
				}   
				if(repeatDayBle[1]){     
					day_val = day_val | wednesday_val;   
				}   
				if(repeatDayBle[2]){     
					day_val = day_val | thursday_val;   
				}   
				if(repeatDayBle[3]){     
					day_val = day_val | friday_val;   
				}   
				if(repeatDayBle[4]){     
					day_val = day_val | saturday_val;   
				}   
				if(repeatDayBle[5]){     
					day_val = day_val | sunday_val;   
				}   
			}   
			else if (offset == 0) {  
				if(repeatDayBle[6]){     
					day_val = day_val | sunday_val;   
				}
				if(repeatDayBle[0]){
					day_val = day_val | monday_val;
				}   
				if(repeatDayBle[1]){     
					day_val = day_val | tuesday_val;   
				}   
				if(repeatDayBle[2]){     
					day_val = day_val | wednesday_val;   
				}   
				if(repeatDayBle[3]){     
					day_val = day_val | thursday_val;   
				}   
				if(repeatDayBle[4]){     
					day_val = day_val | friday_val;   
				}   
				if(repeatDayBle[5]){     
					day_val = day_val | saturday_val;   
				}   
			}   
			else if (offset < 0) {  
				if(repeatDayBle[6]){     
					day_val = day_val | saturday_val;   
				}
				if(repeatDayBle[0]){     
					day_val = day_val | sunday_val;   
				}   
				if(repeatDayBle[1]){     
					day_val = day_val | monday_val;   
				}   
				if(repeatDayBle[2]){     
					day_val = day_val | tuesday_val;   
				}   
				if(repeatDayBle[3]){     
					day_val = day_val | wednesday_val;   
				}   
				if(repeatDayBle[4]){     
					day_val = day_val | thursday_val;   
				}   
				if(repeatDayBle[5]){     
					day_val = day_val | friday_val;   
				}   
			}    

			// The checkbox adds the enable bit on top of the day bits.
			if(cb.isChecked()){
				day_val = day_val | enable_val;
			}

			// Record layout at original_length: byte 0 holds the week bits, byte 1 the UTC hour,
			// byte 2 the UTC minute, byte 3 the action (1 on, 0 off), and bytes 4 and 5 the delay
			// minutes, low byte then high; the last ten bytes stay zero.
			int original_length = 0;
			byte inBuff[] = null;
			if(originalArray != null){
				original_length = originalArray.length;
				inBuff = new byte[original_length + 16];
				System.arraycopy(originalArray, 0, inBuff, 0, original_length);
			}else{
				inBuff = new byte[original_length + 16];
			}		
			// With the enable bit set the byte is negative in Java, e.g. 0x81 is stored as -127,
			// but the bit pattern is unchanged.
			byte day_val_byte = (byte) (day_val&0xff);
			inBuff[original_length+0] = (day_val_byte); 

			inBuff[original_length+1] = (byte) submit_hour_value;

			inBuff[original_length+2] = (byte) submit_minute_value;

			if(action_on){
				setTimeInfo.setAction(true);
				inBuff[original_length+3] = (byte) 1;
			}else{
				setTimeInfo.setAction(false);
				inBuff[original_length+3] = (byte) 0;
			}

			// The delay goes out as minutes split into two bytes: 5 hours 0 minutes is 300, giving
			// a high byte of 1 and a low byte of 44.
			int theTime = delay_hour * 60 + delay_minute;            
			int high_byte = theTime / 256; 
			int low_byte = theTime % 256; 
			inBuff[original_length+4] = (byte) low_byte;  
			inBuff[original_length+5] = (byte) high_byte;

			//要传到TimeListActivity的参数:
			setTimeInfo.setWeek(day_val_byte);
			setTimeInfo.setHour(submit_hour_value);
			setTimeInfo.setMinute(submit_minute_value);
			setTimeInfo.setDelay(theTime);		
			setTimeInfo.setName(deviceName);
			setTimeInfo.setDeviceToken(deviceToken);
			setTimeInfo.setIPAddress(ipAddress);
			setTimeInfo.setPassword(password);
			// Index of the new record, counting 16 bytes per existing record: 32 existing bytes
			// give 2.
			setTimeInfo.setNum(original_length/16);

			timeTaskInfo.setDeviceToken(deviceToken);
			timeTaskInfo.setTimeInfo(inBuff);

			// 发送HTTP
			boolean out = HttpMethod.hasInternet(this);
			if(!out){
				Toast.makeText(this, getString(R.string.device_connect_to_network), Toast.LENGTH_SHORT).show();
				break;
			}
			if (ipAddress == null || ipAddress.length() <= 0) {
				Toast.makeText(this, getString(R.string.time_setting_select_device), Toast.LENGTH_SHORT).show();
				break;
			}
			// 创建处理结果
			MyHandler handler = new MyHandler();
			// The handler is handed to the thread; MyHandler acts on a what of 0 or 1.
			SetTimeThread myThread = new SetTimeThread(this, handler, password, inBuff, 0, 0, 0);
			myThread.doStart(ipAddress);
			break;
		default:
			break;
		}
		
	}

	/**     
	 * 获取结果     
	 * @param requestCode 请求标识     
	 * @param resultCode 结果标识     
	 * @param data 结果数据     
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child screens return these result codes: 2 for repeat days, 3 for delay, 4 for
		// device and 5 for action. Any other code, such as a cancel, changes nothing.
		switch (resultCode) {
		case 2:
			repeatDayBle = data.getBooleanArrayExtra("repeat");
			String showText = "";
			// No day chosen leaves the label empty, and all seven days show the every-day text.
			// Otherwise the day names are joined from Monday through Sunday, following the array
			// order, and the last character of the joined text is dropped.
			if(!repeatDayBle[0] && !repeatDayBle[1] && !repeatDayBle[2] && !repeatDayBle[3] && !repeatDayBle[4] && !repeatDayBle[5] && !repeatDayBle[6]){
				showText = "";
			}else if(repeatDayBle[0] && repeatDayBle[1] && repeatDayBle[2] && repeatDayBle[3] && repeatDayBle[4] && repeatDayBle[5] && repeatDayBle[6]){
				showText = getString(R.string.time_setting_every_day);
			}else{
				if(repeatDayBle[0]){
					showText = showText + getString(R.string.time_setting_monday);
				}
				if(repeatDayBle[1]){
					showText = showText + getString(R.string.time_setting_tuesday);
				}
				if(repeatDayBle[2]){
					showText = showText + getString(R.string.time_setting_wednesday);
				}
				if(repeatDayBle[3]){
					showText = showText + getString(R.string.time_setting_thursday);
				}
				if(repeatDayBle[4]){
					showText = showText + getString(R.string.time_setting_friday);
				}
				if(repeatDayBle[5]){
					showText = showText + getString(R.string.time_setting_saturday);
				}
				if(repeatDayBle[6]){
					showText = showText + getString(R.string.time_setting_sunday);
				}
				if(showText.length() > 0){
					showText = showText.substring(0, showText.length()-1);
				}
			}	
			repeat_tv.setText(showText);
			break;
		case 3:
			delay_hour = data.getIntExtra("delay_hour", 0);
			delay_minute = data.getIntExtra("delay_minute", 0);
			String time = "";
			// Only non-zero parts are shown: 1 hour 0 minutes shows just the hour part, and 0 and
			// 0 leave the label empty.
			if(delay_hour > 0){
				time = time + delay_hour + getString(R.string.time_list_hour);
			}
			if(delay_minute > 0){
				time = time + delay_minute + getString(R.string.time_list_minute);
			}		
			delay_tv.setText(time);
			break;
		case 4:
			//修改设置时间界面的“设备名”、ipAddress、pw
			originalArray = data.getByteArrayExtra("byte_result");
			deviceToken = data.getStringExtra("DeviceToken");
			ipAddress = data.getStringExtra("DeviceIpAddress");
			deviceName = data.getStringExtra("deviceName");
			password = data.getStringExtra("password");
			device_tv.setText(data.getStringExtra("deviceName"));
			break;
		case 5:
			// A missing extra counts as off.
			action_on = data.getBooleanExtra("action_on", false);
			if(action_on){         
				action_tv.setText(getString(R.string.time_setting_on));
			}else{
				action_tv.setText(getString(R.string.time_setting_off));
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**    
	 * 外网处理显示结果  
	 */
	private class MyHandler extends Handler {
		/**    
		 * 回调处理方法   ，response 200,404,403
		 */
		@Override
		public void handleMessage(Message msg) {
			// What 0 means no reply and shows a toast. What 1 carries a result string whose
			// characters 4 to 7 hold a status code, so at least eight characters are needed.
			switch (msg.what) {
			case 0:
				Toast.makeText(TimeSettingActivity.this, getString(R.string.device_no_response), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String result = msg.getData().getString("result");
				if(result != null){
					if(result.length() > 7) {
						String subStr = result.substring(4,8);
						// 4.04 and 4.03 show a toast, 4.01 is only logged, 2.04 returns to the
						// caller, and any other code is ignored.
						if(subStr.equals("4.04")) {
							Toast.makeText(TimeSettingActivity.this, getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
							Log.i("ACK", "4.04无响应");
						} else if(subStr.equals("4.01")) {
							Log.i("ACK", "4.01秘钥错误");
						} else if(subStr.equals("4.03")) {
							Toast.makeText(TimeSettingActivity.this, getString(R.string.device_locked), Toast.LENGTH_SHORT).show();
							Log.i("ACK", "4.03禁止外网访问");
						} else if(subStr.equals("2.04")){
							//跳转到TimeListActivity
							Intent intent = new Intent(TimeSettingActivity.this,TimeListActivity.class);
							intent.putExtra("deviceToken", deviceToken);
							intent.putExtra("ipAddress", ipAddress);
							intent.putExtra("password", password);
							intent.putExtra("deviceName", deviceName);
							intent.putExtra("week", setTimeInfo.getWeek());
							intent.putExtra("hour", setTimeInfo.getHour());
							intent.putExtra("minute", setTimeInfo.getMinute());
							intent.putExtra("delay", setTimeInfo.getDelay());
							intent.putExtra("num", setTimeInfo.getNum());
							intent.putExtra("action", setTimeInfo.isAction());
							intent.putExtra("inBuff",timeTaskInfo.getTimeInfo());
							// Result code 2 hands the new entry and the whole record buffer, old
							// records plus the new one, back to the screen that opened this one,
							// which is then closed.
							setResult(2, intent);
							finish();
						}
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
