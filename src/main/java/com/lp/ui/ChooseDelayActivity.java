/*
 * Lets the user pick a delay of 0–23 hours and 0–59 minutes on two number pickers and returns it
 * to the screen that opened this one. The starting values come from the "delay_hour" and
 * "delay_minute" extras. Each picker's change listener keeps hour_value or minute_value current.
 * Save sends both values back with result code 3 and closes, while Back closes without setting a
 * result.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

public class ChooseDelayActivity extends Activity {
    
    private NumberPicker np,np2;
    private ImageView back;
    private TextView save;
    
    private int hour_value = 0;
    private int minute_value = 0;
    //添加判断数据返回的界面
    private int activity_flag = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_delay);
        // Same one-time relaunch as the other screens: the flag is cleared first, so only the
        // first screen that sees it restarts the app.
        if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
        hour_value = getIntent().getIntExtra("delay_hour", 0);
        minute_value = getIntent().getIntExtra("delay_minute", 0);
        // 1 targets TimeSettingActivity and 2 targets TimeUpdateActivity in the reply intent; the
        // default is 1.
        activity_flag = getIntent().getIntExtra("activity_flag", 1);
        init();
    }
    
    /**
     * Relies on hour_value and minute_value having been read from the intent first, because the
     * pickers are seeded from them here.
     */
    private void init(){
        np = (NumberPicker)findViewById(R.id.choose_delay_numberPicker1);
        np.setMaxValue(23);
        np.setMinValue(0);
        np.setEndStr(getString(R.string.time_setting_delay_hr));
        np.setValue(hour_value);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np2 = (NumberPicker)findViewById(R.id.choose_delay_numberPicker2);
        np2.setMaxValue(59);
        np2.setMinValue(0);
        np2.setValue(minute_value);
        np2.setEndStr(getString(R.string.time_setting_delay_min));
        np2.setFocusable(true);
        np2.setFocusableInTouchMode(true);
        
        // Each change is mirrored into its field, so Save reads the fields rather than asking the
        // pickers.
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
        
        back = (ImageView)findViewById(R.id.back);
        
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        save = (TextView)findViewById(R.id.choose_delay_save);
        
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = null;
            	//判断返回的界面
            	if(activity_flag == 1){
            		intent = new Intent(ChooseDelayActivity.this,TimeSettingActivity.class);
            	}else if(activity_flag == 2){
            		intent = new Intent(ChooseDelayActivity.this,TimeUpdateActivity.class);
            	}
                
                intent.putExtra("delay_hour", hour_value);
                intent.putExtra("delay_minute", minute_value);
                
                // Result code 3 carries the chosen hour and minute back to the caller's
                // onActivityResult. For example, 1 h 30 min is sent as delay_hour 1 and
                // delay_minute 30.
                setResult(3, intent);
                finish();
            }
        });
    }
}
