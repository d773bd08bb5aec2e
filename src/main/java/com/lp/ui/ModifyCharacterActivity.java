/*
 * Edits one device's name, its locally stored password ("vpassword"), or its password on the
 * device itself ("password"), chosen by the "item" extra. The "item_id" extra indexes the static
 * DeviceListActivity.arrayList. initView relabels one shared form for the chosen mode. For a name
 * or vpassword change, the submit writes straight to DeviceDataBase and the shared list, then
 * closes the screen. For a password change, it starts a ComHttpThread against the device's
 * address, and MyHandler reads the status code in the reply to show an error or save the new
 * password locally.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lp.util.ComHttpThread;
import com.lp.util.DeviceDataBase;
import com.lp.util.Entitys;

public class ModifyCharacterActivity extends Activity implements View.OnClickListener{

	private RelativeLayout topLayout;
	private TextView top;
	private TextView tv1;
	private TextView tv2;
	private EditText edit1;
	private EditText edit2;
	private EditText edit3;
	private String modifyType;
	private Button button;
	private Entitys.DeviceInfo itemInfo = null;
	private LinearLayout newpassConfirm;
	/**
	 * Position of the edited entry in DeviceListActivity.arrayList, read from the "item_id" extra.
	 */
	private int value = -1;
	private String out_address;//设备的外网地址
	/**
	 * Created in initView and handed to the password thread so its reply can be posted back.
	 */
	private MyHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_tab_change);	
		
		if (DeviceListActivity.languageChangeFlag) {
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
		}
		
		// The caller must supply a valid position as "item_id". itemInfo and out_address come from
		// that list entry.
		modifyType = getIntent().getStringExtra("item");
		value = getIntent().getIntExtra("item_id", -1);
		itemInfo = DeviceListActivity.arrayList.get(value);
		out_address = itemInfo.getDeviceIpAddress();
		initView();
	}

	private void initView(){
		topLayout = (RelativeLayout) findViewById(R.id.device_change_back);
		newpassConfirm = (LinearLayout) findViewById(R.id.device_change_newpassword_confirm);
		top = (TextView) findViewById(R.id.device_change_back_text);
		tv1 = (TextView) findViewById(R.id.device_change_text1);
		tv2 = (TextView) findViewById(R.id.device_change_text2);
		edit1 = (EditText) findViewById(R.id.device_change_edit1);
		edit2 = (EditText) findViewById(R.id.device_change_edit2);
		edit3 = (EditText) findViewById(R.id.device_change_edit3);
		button = (Button) findViewById(R.id.device_change_button);
		handler =new MyHandler();
		// modifyType should be "name", "password" or "vpassword"; any other value leaves the
		// layout's own labels. In the name and vpassword modes, edit1 shows the current name
		// read-only.
		if (modifyType.equals("name")) {
			newpassConfirm.setVisibility(View.GONE);
			top.setText(getResources().getString(R.string.delete_tab_modifyname));
			tv1.setText(getResources().getString(R.string.delete_tab_oldname));
			tv2.setText(getResources().getString(R.string.delete_tab_newname));
			edit1.setEnabled(false);
			edit1.setText(itemInfo.getDeviceName());
			edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
									
		}else if (modifyType.equals("password")) {
			newpassConfirm.setVisibility(View.VISIBLE);
		    top.setText(getResources().getString(R.string.delete_tab_modifypassword));
		    tv1.setText(getResources().getString(R.string.delete_tab_oldpassword));
		    tv2.setText(getResources().getString(R.string.delete_tab_newpassword));
		    edit1.setEnabled(true);
		    edit1.setHint(getResources().getString(R.string.delete_tab_oldpassword_noinput));
			edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edit3.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}else if (modifyType.equals("vpassword")) {
			newpassConfirm.setVisibility(View.GONE);
			top.setText(getResources().getString(R.string.delete_tab_password));
			tv1.setText(getResources().getString(R.string.delete_tab_name));
			tv2.setText(getResources().getString(R.string.delete_tab_password));
			edit1.setEnabled(false);
			edit1.setText(itemInfo.getDeviceName());
			edit2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);			
			
		}
		topLayout.setOnClickListener(this);
		button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.device_change_back:
			finish();
			break;
		case R.id.device_change_button:
			// edit2 holds the new value in every mode.
			String newtext = edit2.getText().toString();
			if (modifyType.equals("password")) {			 	
				String newtext2 = edit3.getText().toString();
				// On a mismatch, break leaves the switch, so nothing is sent.
				if (!newtext.equals(newtext2)) {
					Toast.makeText(this, R.string.delete_tab_newpassword_confirmerror, Toast.LENGTH_SHORT).show();
					break;
				}				
				
				// Rejects a new password of 13 or more bytes in the default charset, so at most 12
				// bytes pass. For example, 12 ASCII characters pass, while 5 three-byte UTF-8
				// characters (15 bytes) are rejected.
				if(newtext != null && ((newtext == null) || newtext.getBytes().length >= 13)){
				    Toast.makeText(this, getString(R.string.delete_tab_newpassword_twelve), Toast.LENGTH_SHORT).show();
				    break;
				}				
				String oldtext = edit1.getText().toString().trim();
				// Sends the new and old passwords to out_address. handleMessage acts only on what
				// == 2.
				ComHttpThread myPassThread = new ComHttpThread(this, handler, "-2", -1, newtext, oldtext);
		    	myPassThread.doStart(out_address);				
			}else if (modifyType.equals("name")) {		
				// An empty name is rejected. Names of 17 or more bytes are also rejected; for
				// example, 6 three-byte UTF-8 characters make 18 bytes.
				if(newtext != null && newtext.length() > 0){
					if(newtext.getBytes().length >= 17){
						Toast.makeText(this, getString(R.string.delete_tab_newname_sixteen), Toast.LENGTH_SHORT).show(); 
						break;
					}else{
						// The row is found by device token. The in-memory entry is then updated
						// too, so the list shows the new name without a reload.
						DeviceDataBase db = new DeviceDataBase(ModifyCharacterActivity.this);
						db.open();
					    db.update_name(newtext,itemInfo.getDeviceToken());			
						db.close();
						DeviceListActivity.arrayList.get(value).setDeviceName(newtext);
						finish();
					}
				}else{
				    Toast.makeText(this, getString(R.string.delete_tab_newname_not_null), Toast.LENGTH_SHORT).show();
				    break;
				}
		
			}else if(modifyType.equals("vpassword")) {
				
				DeviceDataBase db = new DeviceDataBase(ModifyCharacterActivity.this);
				db.open();
				// No empty or length check applies in this mode, and the value is only stored
				// locally; nothing is sent to the device.
				db.update_password(newtext, itemInfo.getDeviceToken());
				// reload the device list from the database
				DeviceListActivity.arrayList = db.getDeviceList();							
				db.close();		
				finish();					
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Created on the UI thread in initView, so messages run there and may touch the activity's
	 * views and fields.
	 */
	private class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = null;
			switch (msg.what) {
			
			case 2:				
				bundle = msg.getData();
			    String result = bundle.getString("result");
			    String rec_password = bundle.getString("password");
			    if (result != null && result.length() > 0) {
					// Characters 4 to 7 of the reply hold a status code such as "2.04"; each if
					// below compares it on its own.
					String subStr = result.substring(4, 8);
					// "4.02" is only logged; the user sees no toast.
					if (subStr.equals("4.02")) {
						Log.i("===outer===", "格式错误");

					}
					if (subStr.equals("4.04")) {
						Toast.makeText(ModifyCharacterActivity.this, getString(R.string.device_offline),
	                			Toast.LENGTH_SHORT).show(); 
						Log.i("ACK", "4.04无响应");

					}
					if (subStr.equals("4.01")) {
						Toast.makeText(ModifyCharacterActivity.this, getString(R.string.device_password_wrong),
								Toast.LENGTH_SHORT).show(); 
						Log.i("ACK", "4.01秘钥错误");

					}
					if (subStr.equals("4.03")) {
						Toast.makeText(ModifyCharacterActivity.this, getString(R.string.device_locked),
								Toast.LENGTH_SHORT).show(); 
						Log.i("ACK", "4.03禁止外网访问");

					}
					// "2.04" means success: the password echoed back in the bundle is saved to the
					// database and to the shared list entry, then the screen closes.
					if (subStr.equals("2.04")) {						
			        	DeviceDataBase db = new DeviceDataBase(ModifyCharacterActivity.this);
			            db.open();
			            db.update_password(rec_password, itemInfo.getDeviceToken());
			            DeviceListActivity.arrayList.get(value).setDevicePassword(rec_password);
					    db.close();
			            Toast.makeText(ModifyCharacterActivity.this, getString(R.string.delete_tab_changepass),500).show();	
					    finish();
					}
				}
				break;			
			}			
			
			// Every message, handled or not, also goes to the base Handler.
			super.handleMessage(msg);
		}		
		
	}
}
