/*
 * Dialog-style chooser for the timer action. The first row returns on and the second returns off,
 * both as result code 5 with an action_on extra that TimeSettingActivity reads. The third row, or
 * any touch not taken by a row, closes it without setting a result. Like the other screens, it
 * relaunches the app when the shared language flag is set.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TimeSettingPopWindow extends Activity implements View.OnClickListener{
	
	private RelativeLayout re1;
	private RelativeLayout re2;
	private RelativeLayout re3;
	
	/**      
	 * Called when the activity is first created.     
	 */    
	@Override    
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.time_setting_alert_dialog); 
		if(com.lp.ui.DeviceListActivity.languageChangeFlag)
        {
            com.lp.ui.DeviceListActivity.languageChangeFlag = false;
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i. addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
		re1 = (RelativeLayout)findViewById(R.id.time_setting_pop_re1);
		re2 = (RelativeLayout)findViewById(R.id.time_setting_pop_re2);
		re3 = (RelativeLayout)findViewById(R.id.time_setting_pop_re3);	
		re1.setOnClickListener(this);
		re2.setOnClickListener(this);
		re3.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {	
		switch (view.getId()) {
		case R.id.time_setting_pop_re1:
			// The class named in this Intent plays no part in routing it; setResult only passes
			// the extra back to the screen that started this one.
			Intent i1=new Intent(TimeSettingPopWindow.this,TimeSettingActivity.class);
			i1.putExtra("action_on", true);
			setResult(5, i1);
			finish();
			break;
		case R.id.time_setting_pop_re2:
			Intent i2=new Intent(TimeSettingPopWindow.this,TimeSettingActivity.class);
			i2.putExtra("action_on", false);
			setResult(5, i2);
			finish();
			break;
		case R.id.time_setting_pop_re3:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override    
	public boolean onTouchEvent(MotionEvent event) {        
	finish();        
	return true;    
	} 
}
