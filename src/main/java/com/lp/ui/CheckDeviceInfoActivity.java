/*
 * Fetches a device's info resource over CoAP on a background thread and shows the returned text in
 * one TextView. The "value" extra picks the device by index into DeviceListActivity.arrayList. The
 * worker thread passes the payload to infoHandler, which writes it to the view on the main thread.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import ch.ethz.inf.vs.californium.coap.CoAP;
import ch.ethz.inf.vs.californium.coap.Request;
import ch.ethz.inf.vs.californium.coap.Response;

public class CheckDeviceInfoActivity extends Activity {
	
	private int value = 0;
	private String address = "";
	private TextView tv;
	/**
	 * Runs on the main thread. Only what == 1 touches the text, so a missing response (what 0)
	 * leaves the view as it was.
	 */
	private Handler infoHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				Bundle b1 = msg.getData();
				String result = b1.getString("result");
				tv.setText(result);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_device_info);
		// The shared language flag is cleared before the launch activity is restarted with
		// CLEAR_TOP, so only one screen does this restart. This screen still goes on to load.
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		value = getIntent().getIntExtra("value", 0);
		tv = (TextView)findViewById(R.id.check_device_info_tv);
		address = DeviceListActivity.arrayList.get(value).getDeviceIpAddress();
		if(!address.endsWith("/s0?")){
			address = address+"/info";
		}else{
			address = address.replaceAll("/s0?", "/info");
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
		
				
				Request request = new Request(CoAP.Code.GET);
				try {
					request.setURI(address);
					request.send();
					// Blocks for up to 5000 ms; null means no reply arrived in that time.
					Response resp = request.waitForResponse(5000L);	
					String result = "";
					Message msg1 = new Message();
					if (resp != null) {
						msg1.what = 1;
						result = resp.toString();
						// Characters 4 to 7 of the response's string form hold its code. Only 2.05
						// attaches the payload. On 4.04 or 4.01 the handler finds no "result"
						// string in the bundle.
						String subStr = result.substring(4, 8);
						if (subStr.equals("4.04")) {
							Log.i("ACK", "4.04无响应");
						} else if (subStr.equals("4.01")) {
							Log.i("ACK", "4.01秘钥错误");

						} else if (subStr.equals("2.05")) {
							result = resp.getPayloadString();
							Bundle b = new Bundle();
							b.putString("result", result);
							msg1.setData(b);
						}
					} else {
						msg1.what = 0;
					}
					infoHandler.sendMessage(msg1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}catch (IllegalArgumentException e){
					Log.i("===device===", "IllegalArgumentException:"+e.toString());
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	
	
}
