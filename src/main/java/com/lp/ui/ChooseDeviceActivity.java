/*
 * Lists the devices in DeviceListActivity.arrayList as a single-choice list. When one is tapped,
 * it downloads that device's timer data over CoAP and returns it to the caller. A tap marks the
 * row in isChecked and starts a thread that calls getTime up to three times, posting each attempt
 * to myHandler. The handler either finishes with result code 4 plus the bytes and credentials, or
 * shows a toast. Row icons are read from DeviceDataBase by device token and cached as soft
 * references.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ethz.inf.vs.californium.coap.CoAP;
import ch.ethz.inf.vs.californium.coap.Request;
import ch.ethz.inf.vs.californium.coap.Response;

import com.lp.util.DeviceDataBase;
import com.lp.util.Entitys;
import com.lp.util.HttpMethod;
import com.lp.util.PublicInfo;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ChooseDeviceActivity extends Activity {
	
	private ImageView back;
	private ListView lv;
	private ListViewAdapter adapter;
	private DeviceDataBase db;
	private Entitys.DeviceInfo itemInfo = null;
	/**
	 * One flag per device, sized in onCreate; after a tap at most one is true. setView indexes it
	 * by list position, so it must match arrayList's length.
	 */
	private boolean isChecked[] = null;
	
	/**
	 * Maps device token to bitmap. The collector may clear a soft reference under memory pressure;
	 * getBitmapByPath then returns null and the image is read again.
	 */
	private Map<String,SoftReference<Bitmap>> imageCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_device);
		
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		
		isChecked = new boolean[DeviceListActivity.arrayList.size()];
		
		for(int i = 0;i < DeviceListActivity.arrayList.size();i++){
			isChecked[i] = false;
		}
		
		init();
	}
	
	/**
	 * 功能：加载本地存储的设备数据
	 */
	private void init(){
		/**
		 * 加载本地存储的设备数据
		 */
		db = new DeviceDataBase(this);
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		
		back = (ImageView)findViewById(R.id.back);

		lv = (ListView)findViewById(R.id.choose_device_listview);
		adapter = new ListViewAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Without a network, no row is marked and no request is sent.
				if(!HttpMethod.hasInternet(ChooseDeviceActivity.this)){
					Toast.makeText(ChooseDeviceActivity.this, 
							getString(R.string.device_connect_to_network), Toast.LENGTH_SHORT).show();
					return;
				}
				
				for(int i = 0;i < DeviceListActivity.arrayList.size();i++){
					
					if(i == position){
						isChecked[i] = true;
					}else{
						isChecked[i] = false;
					}
				}
				
				adapter.notifyDataSetChanged();
				itemInfo = DeviceListActivity.arrayList.get(position);
				
				if(itemInfo != null){
					// Copied into a final local so the worker thread keeps using the device tapped
					// now.
					final Entitys.DeviceInfo chosen = itemInfo;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Up to three attempts. what 1 ends the loop, what 2 marks a failed
							// attempt the handler ignores, and what 0 is sent only after the third
							// failure, giving one error toast. For example, null, null, then data
							// posts 2, 2, 1.
							for(int i = 0;i < 3;i++){
								
								byte[] result = getTime(chosen);
								Message msg1 = new Message();
								
								if(result != null){
									msg1.what = 1;
								}else if(result == null && i < 2){
									msg1.what = 2;
								}else if(result == null && i == 2){
									msg1.what = 0;
								}
								
								Bundle bundle = new Bundle();
								bundle.putByteArray("result", result);
								bundle.putString("DeviceName", chosen.getDeviceName());
								bundle.putString("DeviceIpAddress", chosen.getDeviceIpAddress());
								bundle.putString("DeviceToken", chosen.getDeviceToken());
								bundle.putString("password", chosen.getDevicePassword());
								msg1.setData(bundle);
								myHandler.sendMessage(msg1);
								
								if(msg1.what == 1){
									break;
								}
							}
						}
					}).start();
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private Handler myHandler= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case 1:
				Bundle bundle = msg.getData();
				byte[] result = bundle.getByteArray("result");
				// Integer division limits the payload size. 511 bytes gives 31 and is accepted;
				// 512 bytes gives 32 and shows the limit toast instead.
				if(result.length/16 < 32){
					String DeviceName = bundle.getString("DeviceName");
					String DeviceIpAddress = bundle.getString("DeviceIpAddress");
					String DeviceToken = bundle.getString("DeviceToken");
					String password = bundle.getString("password");
					
					Intent intent = new Intent(ChooseDeviceActivity.this,TimeSettingActivity.class);
					intent.putExtra("byte_result", result);
					intent.putExtra("deviceName", DeviceName);
					intent.putExtra("DeviceIpAddress", DeviceIpAddress);
					intent.putExtra("DeviceToken", DeviceToken);
					intent.putExtra("password", password);
	
					// Result code 4 returns the timer bytes with the name, address, token and
					// password to whoever started this screen.
					setResult(4, intent);
					finish();
				}else{
					Toast.makeText(ChooseDeviceActivity.this, 
							getString(R.string.choose_device_max), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 0:
				Toast.makeText(ChooseDeviceActivity.this, 
						getString(R.string.time_list_can_not_choose), Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	 
	/**
	 * 功能：获取设备的定时时间数据
	 * 参数：itemInfo设备信息
	 * return：设备的定时数据
	 */
	private byte[] getTime(Entitys.DeviceInfo itemInfo){
		byte[] result = null;
		Request request = new Request(CoAP.Code.GET);
		String address = itemInfo.getDeviceIpAddress();
		String password = itemInfo.getDevicePassword();
		
		// Returns null without sending a request when the shared net state is "nonet" or the
		// address is empty.
		if(DeviceListActivity.net.equals("nonet") || address == null || address.length() <= 0){
		}else{
			// An address ending in the literal "/s0?" has it replaced by "/crontab?". Any other
			// address gets PublicInfo.end2 appended. The password is then added as the k
			// parameter.
			if (!address.endsWith("/s0?")) {
				address = address + PublicInfo.end2;
			} else {
				address = address.replace("/s0?", "/crontab?");
			}
			address = address + "k=" + password;
			
			try{
				request.setURI(address);
				request.send();
				// If no reply comes within 5000 ms, resp is null and toString throws
				// NullPointerException. The catch below leaves result null, so the caller counts a
				// failed attempt.
				Response resp = request.waitForResponse(5000L);
				String str = resp.toString();
				if (str != null && str.length() > 7) {
					// Characters 4 to 7 of the string form hold the response code. Only 2.05
					// yields the payload; 4.04 and 4.01 are only logged.
					str = str.substring(4, 8);
					if (str.equals("4.04")) {
						Log.i("ACK", "4.04无响应");
					} else if (str.equals("4.01")) {
						Log.i("ACK", "4.01秘钥错误");

					} else if (str.equals("2.05")) {
						result = resp.getPayload();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * 功能：加载设备的设备图片
	 * 参数：path 设备图片的token
	 */
	private Bitmap loadBitmapToCache(String path){
		
		// Opens and closes the database on every call and caches even a null bitmap. That null
		// entry makes the next lookup miss, so the database is queried again.
		db.open();
		Bitmap bitmap = db.queryPictureForDevice(path);
		db.close();
		
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
		imageCache.put(path, softBitmap);
		return bitmap;
	}
	
	private Bitmap getBitmapByPath(String path){
		
		SoftReference<Bitmap> softBitmap = imageCache.get(path);
		
		if(softBitmap == null){
			return null;
		}else{
			return softBitmap.get();
		}
	}
	
	class ListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return DeviceListActivity.arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			// Rows are recycled. A view is inflated only when none is offered, and its children
			// are kept in a ViewHolder tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ChooseDeviceActivity.this)
						.inflate(R.layout.choose_device_item, null);
				holder.device_name = (TextView)convertView.findViewById(R.id.choose_device_item_name);
				holder.lable = (ImageView)convertView.findViewById(R.id.choose_device_item_lable);
				holder.check_iv = (ImageView)convertView.findViewById(R.id.choose_device_item_check);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			setView(holder, position);
			
			return convertView;
		}
		
		private void setView(ViewHolder holder,int position){
			
			Entitys.DeviceInfo menu = DeviceListActivity.arrayList.get(position);
			holder.device_name.setText(menu.getDeviceName());

			Bitmap drawable = null;
			if(imageCache != null){
				drawable = getBitmapByPath(menu.getDeviceToken());
			}
			
			if(drawable != null){
				holder.lable.setImageBitmap(drawable);
			}else{
				// On a cache miss or a cleared reference, loads from the database and falls back
				// to room_light when no picture is stored.
				Bitmap tmp = loadBitmapToCache(menu.getDeviceToken());
				if(tmp == null){
					holder.lable.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.room_light));
				}else{
					holder.lable.setImageBitmap(tmp);
				}
			}
			
			// INVISIBLE rather than GONE keeps the mark's space, so checked and unchecked rows lay
			// out alike.
			if(isChecked[position]){
				holder.check_iv.setVisibility(View.VISIBLE);
			}else{
				holder.check_iv.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private final class ViewHolder{
		public TextView device_name;
		public ImageView lable;
		public ImageView check_iv;
	}
}
