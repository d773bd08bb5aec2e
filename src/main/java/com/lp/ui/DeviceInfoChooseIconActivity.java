/*
 * Small picker that returns the chosen icon source to its caller. The first three rows finish with
 * result code 5 and extra "icon" set to "camera", "album" or "local". The fourth row finishes with
 * no result. Any touch that reaches the activity itself also closes it.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DeviceInfoChooseIconActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout re1,re2,re3,re4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info_choose_icon);
		// Same language-change relaunch as the other screens: the first screen to see the flag
		// clears it and restarts from the launch intent.
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().
	        getPackageManager().getLaunchIntentForPackage(
	        	getBaseContext().getPackageName());
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		re1 = (RelativeLayout)findViewById(R.id.device_info_choose_icon_re1);
		re2 = (RelativeLayout)findViewById(R.id.device_info_choose_icon_re2);
		re3 = (RelativeLayout)findViewById(R.id.device_info_choose_icon_re3);
		re4 = (RelativeLayout)findViewById(R.id.device_info_choose_icon_re4);
		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
		re4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This intent only carries the result data; its component is never started.
		Intent intent = new Intent(this,DeviceInfoActivity.class);
		switch (v.getId()) {
		case R.id.device_info_choose_icon_re1:
			intent.putExtra("icon", "camera");
			setResult(5, intent);
			finish();
			break;
		case R.id.device_info_choose_icon_re2:
			intent.putExtra("icon", "album");
			setResult(5, intent);
			finish();
			break;
		case R.id.device_info_choose_icon_re3:
			intent.putExtra("icon", "local");
			setResult(5, intent);
			finish();
			break;
		case R.id.device_info_choose_icon_re4:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * This only gets touches that no view has used, such as taps outside the rows. Those close the
	 * picker like a cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
        return true;
    }

}
