/*
 * Hosts three child activities (device list, timing list, help) in a TabHost and switches between
 * them with three radio buttons rather than the tab indicators. onCreate first checks a static
 * flag shared with DeviceListActivity; when it is set, onCreate clears it and relaunches the app's
 * launch activity. onCheckedChanged maps each checked button's view id to a tab tag.
 */
package com.lp.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{

	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private TabHost tabhost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab);
		
		// The flag is reset before relaunching, so the next onCreate does not relaunch again.
		if (DeviceListActivity.languageChangeFlag) {
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
		}
		
		radio1 = (RadioButton) findViewById(R.id.main_tab1);
		radio2 = (RadioButton) findViewById(R.id.main_tab2);
		radio3 = (RadioButton) findViewById(R.id.main_tab3);

		// radio1 is checked before any listener is attached, so this initial check does not reach
		// onCheckedChanged.
		radio1.setChecked(true);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		radio3.setOnCheckedChangeListener(this);
		
		tabhost = this.getTabHost();
		
		// These tags must match the ones used in onCheckedChanged. All three indicators carry the
		// same label, because the radio buttons do the selecting.
		tabhost.addTab(tabhost.newTabSpec("device").setIndicator(getString(R.string.app_name)).setContent(new Intent(this,DeviceListActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("timing").setIndicator(getString(R.string.app_name)).setContent(new Intent(this,TimeListActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("help").setIndicator(getString(R.string.app_name)).setContent(new Intent(this,HelpActivity.class)));
		

	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events are ignored, so only the newly checked button switches the tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.main_tab1:
				tabhost.setCurrentTabByTag("device");
				break;
			case R.id.main_tab2:
				tabhost.setCurrentTabByTag("timing");
				break;
			case R.id.main_tab3:
				tabhost.setCurrentTabByTag("help");
				break;
			default:
				break;
			}
		}

	}

}
