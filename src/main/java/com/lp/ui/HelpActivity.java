/*
 * Help screen with two rows that open UserGuideActivity: flag 1 for the guide and flag 2 for
 * questions. It also handles a double press of Back to leave the process. The first Back shows a
 * toast, sets isExist and schedules a task on tExit that clears it after 2 seconds. A second Back
 * inside that window finishes the screen and calls System.exit(0).
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 帮助
 */
public class HelpActivity extends Activity implements View.OnClickListener{
	private RelativeLayout guideLayout, questionsLayout;
	/**
	 * Written both by the UI thread and by the Timer's thread, so it is volatile.
	 */
	private volatile Boolean isExist = false;
	/**
	 * Created in initView and cancelled in onDestroy, which also stops its thread.
	 */
	private Timer tExit = null;
	private ExitTimerTask exitTimerTask = null;
	private Intent intent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_setup);
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().
	        getPackageManager().getLaunchIntentForPackage(
	        	getBaseContext().getPackageName());
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		initView();
	}

	private void initView() {
		guideLayout = (RelativeLayout) findViewById(R.id.help_guide);
		questionsLayout = (RelativeLayout) findViewById(R.id.help_questions);
		
		guideLayout.setOnClickListener(this);
		questionsLayout.setOnClickListener(this);
			
		tExit = new Timer();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.help_guide:
			intent = new Intent(this,UserGuideActivity.class);
			intent.putExtra("flag", 1);
			startActivity(intent);
			break;
		case R.id.help_questions:
			intent = new Intent(this,UserGuideActivity.class);
			intent.putExtra("flag", 2);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/** 
     * KeyDown事件处理监听 
     */  
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            if (isExist == false) {  
                isExist = true; 
                Toast.makeText(this, getString(R.string.device_list_exist),
                		Toast.LENGTH_SHORT).show(); 
                if (tExit != null) { 
                    // Cancelling any earlier task leaves only one reset pending.
                    if (exitTimerTask != null) 
                        exitTimerTask.cancel();
                    exitTimerTask = new ExitTimerTask();
                    tExit.schedule(exitTimerTask, 2000);
                } 
            } else { 
            	isExist = false; 
                finish();
                System.exit(0); 
            } 
            return true;
        } 
        // Other keys, such as volume, get the default handling.
        return super.onKeyDown(keyCode, event);
    } 

	@Override
	protected void onDestroy() {
		// tExit is always set by initView during onCreate, so it is not null here.
		tExit.cancel();
		super.onDestroy();
	}
    
    /** 
     * 延时类
     */  
    private class ExitTimerTask extends TimerTask {
        @Override 
        public void run() {  
            isExist = false; 
        } 
    } 
}
