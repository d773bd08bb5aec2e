/*
 * Lets the user switch each of seven repeat days on or off and hands the resulting boolean array
 * back to the screen that started it. The caller passes the array as extra "repeatDayBle". init()
 * binds seven rows and seven marker images and shows each marker from its slot. onClick flips a
 * slot and its marker together, so the array and the screen always agree. Save returns the array
 * as extra "repeat" with result code 2; back just finishes.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChooseRepeatActivity extends Activity implements View.OnClickListener{

	/**
	 * Row re1 maps to slot 0 of repeat_day, and so on up to re7, which maps to slot 6.
	 */
	private RelativeLayout re1,re2,re3,re4,re5,re6,re7;//一到七的区域
	private TextView save;//保存
	private ImageView back;//返回
	/**
	 * A marker is VISIBLE exactly when its slot in repeat_day is true.
	 */
	private ImageView iv1,iv2,iv3,iv4,iv5,iv6,iv7;//可设置的小图片
	/**
	 * The same array that came in with the intent; onClick changes it in place and save returns
	 * it. init() reads indexes 0 to 6 without checks, so the caller must pass an array of at least
	 * seven entries.
	 */
	private boolean[] repeat_day;//重复日期
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_repeat);
		// DeviceListActivity sets this flag after a language change. The first screen to see it
		// clears it, so only one screen reacts, and then starts the app's launch intent with
		// CLEAR_TOP to rebuild the stack under the new language. Setup of this screen still goes
		// on below.
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().
	        getPackageManager().getLaunchIntentForPackage(
	        	getBaseContext().getPackageName());
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		// Must be read before init(), which uses it to set the first state of each marker.
		repeat_day = getIntent().getBooleanArrayExtra("repeatDayBle");
		//初始化View
		init();
	}
	
	/**
	 * 初始化View，加载响应事件
	 */
	private void init(){
		re1 = (RelativeLayout)findViewById(R.id.choose_repeat_re1);
		re2 = (RelativeLayout)findViewById(R.id.choose_repeat_re2);
		re3 = (RelativeLayout)findViewById(R.id.choose_repeat_re3);
		re4 = (RelativeLayout)findViewById(R.id.choose_repeat_re4);
		re5 = (RelativeLayout)findViewById(R.id.choose_repeat_re5);
		re6 = (RelativeLayout)findViewById(R.id.choose_repeat_re6);
		re7 = (RelativeLayout)findViewById(R.id.choose_repeat_re7);
		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
		re4.setOnClickListener(this);
		re5.setOnClickListener(this);
		re6.setOnClickListener(this);
		re7.setOnClickListener(this);
		iv1 = (ImageView)findViewById(R.id.choose_repeat_iv1);
		iv2 = (ImageView)findViewById(R.id.choose_repeat_iv2);
		iv3 = (ImageView)findViewById(R.id.choose_repeat_iv3);
		iv4 = (ImageView)findViewById(R.id.choose_repeat_iv4);
		iv5 = (ImageView)findViewById(R.id.choose_repeat_iv5);
		iv6 = (ImageView)findViewById(R.id.choose_repeat_iv6);
		iv7 = (ImageView)findViewById(R.id.choose_repeat_iv7);
		save = (TextView)findViewById(R.id.choose_repeat_save);
		save.setOnClickListener(this);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the marker's space, so rows do not shift when a day is
		// toggled.
		if(repeat_day[0]){
			iv1.setVisibility(View.VISIBLE);
		}else{
			iv1.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[1]){
			iv2.setVisibility(View.VISIBLE);
		}else{
			iv2.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[2]){
			iv3.setVisibility(View.VISIBLE);
		}else{
			iv3.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[3]){
			iv4.setVisibility(View.VISIBLE);
		}else{
			iv4.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[4]){
			iv5.setVisibility(View.VISIBLE);
		}else{
			iv5.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[5]){
			iv6.setVisibility(View.VISIBLE);
		}else{
			iv6.setVisibility(View.INVISIBLE);
		}
		if(repeat_day[6]){
			iv7.setVisibility(View.VISIBLE);
		}else{
			iv7.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch (v.getId()) {
		// Example: tapping row 3 while repeat_day[2] is true sets it false and hides iv3. A second
		// tap sets it true and shows iv3 again.
		case R.id.choose_repeat_re1:
			if(repeat_day[0]){
				repeat_day[0] = false;
				iv1.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[0] = true;
				iv1.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re2:
			if(repeat_day[1]){
				repeat_day[1] = false;
				iv2.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[1] = true;
				iv2.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re3:
			if(repeat_day[2]){
				repeat_day[2] = false;
				iv3.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[2] = true;
				iv3.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re4:
			if(repeat_day[3]){
				repeat_day[3] = false;
				iv4.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[3] = true;
				iv4.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re5:
			if(repeat_day[4]){
				repeat_day[4] = false;
				iv5.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[4] = true;
				iv5.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re6:
			if(repeat_day[5]){
				repeat_day[5] = false;
				iv6.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[5] = true;
				iv6.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_re7:
			if(repeat_day[6]){
				repeat_day[6] = false;
				iv7.setVisibility(View.INVISIBLE);
			}else{
				repeat_day[6] = true;
				iv7.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_repeat_save:
			// The result goes back through onActivityResult of whoever started this screen for a
			// result. The component named here does not launch anything.
			intent = new Intent(this,TimeSettingActivity.class);
			intent.putExtra("repeat", repeat_day);
			// The caller must check for result code 2 to read the "repeat" extra.
			setResult(2, intent);
			finish();
			break;
		case R.id.back:
			// No result is set here, so the caller gets a cancelled result with no "repeat" extra.
			finish();
			break;
		default:
			break;
		}
	}

}
