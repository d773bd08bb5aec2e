/*
 * Shows and controls one device taken from DeviceListActivity.arrayList by the index passed as
 * "item_id": its on/off state, name, icon, lock flag and access password. Switch and lock commands
 * go out through ComHttpThread, and the answers come back to MyHandler on the main thread.
 * MyHandler updates the fields and views, then clears the entry's click flag that blocks further
 * commands in the meantime. A connectivity receiver picks the mode: on Wi-Fi it binds
 * DeviceChangeService, whose broadcasts update the screen through myBroadcastReceiver; on mobile
 * data only it runs MyThread, which polls the device over CoAP every five seconds. Receivers are
 * registered from onStart to onStop, and the service is bound from onResume to onPause.
 */
package com.lp.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.ethz.inf.vs.californium.coap.CoAP;
import ch.ethz.inf.vs.californium.coap.Request;
import ch.ethz.inf.vs.californium.coap.Response;

import com.lp.util.ComHttpThread;
import com.lp.util.DeviceDataBase;
import com.lp.util.Entitys;
import com.lp.util.HttpMethod;
import com.lp.util.PublicInfo;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment.SimpleDialogBuilder;

/**
 * Acts as its own click listener for every control and as the listener of both confirmation
 * dialogs, which are told apart by request code 11 (lock) and 101 (delete).
 */
public class DeviceInfoActivity extends FragmentActivity implements
		OnClickListener, ISimpleDialogListener {

	private ImageView device_img, imgIcon, device_img_loading;

	private TextView state_tv;
	public TextView device_name;
	private RelativeLayout item1, item2, item3, item4;
	private TextView name, locked, device_token;
	private EditText vpassword;
	/**
	 * Read from arrayList.get(value) and read again after edits made on other screens, so the
	 * fields show the latest name, password and lock flag.
	 */
	private Entitys.DeviceInfo itemInfo = null;

	/**
	 * Index into DeviceListActivity.arrayList; every access to the shared entry goes through it,
	 * so it must stay a valid position while this screen is open.
	 */
	private int value = -1;
	/**
	 * Device state as the strings "1" (on) and "0" (off); changeState draws it and writes it back
	 * to the list entry.
	 */
	private String state = "1";
	/**
	 * Address the commands are sent to; it is replaced by addresses that arrive in service
	 * broadcasts or from a successful poll.
	 */
	private String out_address = "";

	private Bitmap bitmap_for_icon;
	private DeviceDataBase db;
	private String passwords = "";

	private MyHandler handler;
	private MyThread thread;
	private BroadcastReceiver myBroadcastReceiver;
	private BroadcastReceiver netBroadcastReceiver;
	private DeviceChangeService myService;

	private Button deleteButton;
	private Button deviceInfoButton;

	private RelativeLayout backLayout;
	private NetworkInfo.State wifiState;
	private NetworkInfo.State mobileState;

	private Intent intent;
	/**
	 * Network mode: "wifi", "outer" (mobile data only) or "nonet"; it gates the switch, the lock
	 * item and the polling loop.
	 */
	private String net = "nonet";
	/**
	 * True while conn is bound, so that binding and unbinding are each done only once.
	 */
	private boolean isServiceStarted = false;
    /**
     * True between onResume and onPause; the connectivity receiver chooses "wifi" or "outer" only
     * while it is set.
     */
    private boolean isPrior = false;

	/**
	 * Text of the access-password field when the view was built; onBackPressed saves only an entry
	 * that is non-empty and different from it.
	 */
	private String vpassword_begin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无TitleBar
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title

		setContentView(R.layout.device_tab);

		// 切换语言重新启动APP
		if (DeviceListActivity.languageChangeFlag) {
			// The flag is cleared first, so the relaunch with FLAG_ACTIVITY_CLEAR_TOP happens once
			// per language change.
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		// get parameter
		value = getIntent().getIntExtra("item_id", -1);
		itemInfo = DeviceListActivity.arrayList.get(value);
		out_address = itemInfo.getDeviceIpAddress();
		passwords = itemInfo.getDevicePassword();

		db = new DeviceDataBase(this);

		// initView needs itemInfo and db to be set first, because it reads the item and loads the
		// icon from the database.
		initView();

		// Get Broadcast
		myBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// While a switch command is pending, a pushed state is ignored, and the answer to
				// the command sets the state instead; the address and name are still taken.
				if (DeviceListActivity.arrayList.get(value).isClick() == false) {
					String state_receive = intent.getStringExtra("device_state");
					if (state_receive != null && state_receive.length() > 0) {
						state = state_receive;
					}

				}

				String address_receive = intent.getStringExtra("out_address");
				if (address_receive != null && address_receive.length() > 0) {
					out_address = address_receive;
					// The new address is written into the shared list entry, so the list screen
					// gets it too.
					DeviceListActivity.arrayList.get(value)
							.setDeviceIpAddress(out_address);
				}

				String name_receive = intent.getStringExtra("device_name");
				if (name_receive != null && name_receive.length() > 0) {
					device_name.setText(name_receive);
				}

				changeState();
			}
		};
		netBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(
 Context.CONNECTIVITY_SERVICE);
				wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState();
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// a device without mobile data, such as a Wi-Fi-only tablet, has no mobile network
				mobileState = mobile == null ? State.DISCONNECTED : mobile.getState();
				// The server URL for this device (server_address + token + end1) is stored as the
				// item's address before the mode is chosen.
				String url = PublicInfo.server_address
						+ itemInfo.getDeviceToken() + PublicInfo.end1;
				itemInfo.setDeviceIpAddress(url);

				// Mobile data without Wi-Fi: unbind the service, disable the lock item, and stop
				// any running poller before starting a new one, so that only one MyThread polls.
				if (wifiState != null && mobileState != null
						&& State.CONNECTED != wifiState
						&& State.CONNECTED == mobileState && isPrior) {
					if(isServiceStarted){
						isServiceStarted = false;
						getApplicationContext().unbindService(conn);
					}
					item4.setClickable(false);
					net = "outer";
					if(thread != null && thread.isAlive()){
						thread.interrupt();
						thread = null;
					}
					thread = new MyThread();
					thread.start();
					Log.i("===DeviceInfoActivity===", "outer");
				} else if (wifiState != null && mobileState != null
						&& State.CONNECTED == wifiState
						&& State.CONNECTED != mobileState && isPrior) {
					// Wi-Fi without mobile data: bind DeviceChangeService once and enable the lock
					// item; a running MyThread ends by itself because its loop checks net.
					if(!isServiceStarted){
						isServiceStarted = true;
						getApplicationContext().bindService(
								new Intent(
										"com.lp.socket.DeviceChangeService"),
										conn, Context.BIND_AUTO_CREATE);
					}
					item4.setClickable(true);
					net = "wifi";
					Log.i("===DeviceInfoActivity===", "wifi");
				} else {
					item4.setClickable(false);
					net = "nonet";
					Log.i("===DeviceInfoActivity===", "nonet");
				}
			}
		};

		// 调用网络数据
		if (HttpMethod.hasInternet(DeviceInfoActivity.this)) {
			// Queries the device once at start with the code "-4"; the reply goes to handler,
			// which initView has already created.
			ComHttpThread myLockedThread = new ComHttpThread(
					DeviceInfoActivity.this, handler, "-4", -1, passwords);
			myLockedThread.doStart(out_address);
		}

	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so pushes and connectivity changes are
		// handled only while the screen is visible.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lp.socket.device_tab_activity.msg");
		registerReceiver(myBroadcastReceiver, filter);
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netBroadcastReceiver, netFilter);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only if the last connectivity event chose Wi-Fi; on the first resume net is still
		// "nonet", and the receiver does the binding instead.
		isPrior = true;
		if (!isServiceStarted && net.equals("wifi")) {
			isServiceStarted = true;
			getApplicationContext().bindService(new Intent("com.lp.socket.DeviceChangeService"), conn, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// onPause has already unbound the service; onResume binds again if net is still "wifi".
		isServiceStarted = false;
		// Reads the entry again, because the edit and icon screens started from here may have
		// changed the name, password or picture.
		itemInfo = DeviceListActivity.arrayList.get(value);
		passwords = itemInfo.getDevicePassword();

		changePictuer();
		setChangedItem();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first, so connectivity events that arrive while the screen is in the background
		// set net to "nonet".
		isPrior = false;
		if (isServiceStarted) {
			isServiceStarted = false;
			getApplicationContext().unbindService(conn);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(myBroadcastReceiver);
		unregisterReceiver(netBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the poller wakes it from sleep, and it then returns.
		if(thread != null && thread.isAlive()){
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void onBackPressed() {
        // Appending "" leaves the text unchanged; an empty field never overwrites the stored
        // password.
        String newPassword = vpassword.getText().toString() + "";
        if (newPassword.length() > 0 && !vpassword_begin.equals(newPassword)) {
            DeviceDataBase db = new DeviceDataBase(this);
            db.open();
            db.update_password(newPassword, itemInfo.getDeviceToken());
            db.close();
            DeviceListActivity.arrayList.get(value).setDevicePassword(newPassword);
            itemInfo = DeviceListActivity.arrayList.get(value);
        }

		// Writes the last state back and returns the index with result code 20, so the list can
		// refresh that row.
		DeviceListActivity.arrayList.get(value).setDeviceState(state);
		Intent intent = new Intent(this, DeviceListActivity.class);
		intent.putExtra("item_id", value);
		setResult(20, intent);
		super.onBackPressed();
	}

	/**
	 * Polls once from MyThread; the query is url + "k=" + password, so url "U?" with password "ab"
	 * gives "U?k=ab". A result is handed to the main thread as a setStatusText message.
	 */
	private void doInBackground(String url, String password){
		String result = "";
		String address = url + "k=" + password;
		if( address != null)
			result = getState(address);
		// An empty result (no network, an error code or an exception) posts nothing, and the
		// screen stays as it was.
		if(result != null && result.length() > 0){
			out_address = url;
			Message msg = new Message();
			msg.what =  MyHandler.setStatusText;
			Bundle bundle = new Bundle();
			bundle.putString("device_state", result);
			bundle.putString("out_address", out_address);
			msg.obj = bundle;
			if(handler == null)
				handler = new MyHandler();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Blocking CoAP GET that waits at most 5000 ms; it returns the first payload byte as a
	 * one-character string, or "" for any other outcome.
	 */
	private String getState(String deviceUrl){
		String result = "";
		Request request = new Request(CoAP.Code.GET);
		//判断网络请求无网络状态处理
		if(!net.equals("nonet")){
			try {
				request.setURI(deviceUrl);
				request.send();
				Response resp = request.waitForResponse(5000);
				String respStr = resp.toString();
				// Characters 4 to 7 of the response text are read as the CoAP code, such as
				// "2.05"; shorter text is skipped.
				if(respStr != null && respStr.length() > 7){
					String subStr = respStr.substring(4,8);
					if(subStr.equals("4.04")){
						Log.i("===DeviceListActivity===", "4.04无响应");
					}else if(subStr.equals("4.01")){
						Log.i("===DeviceListActivity===", "4.01秘钥错误");
					}else if(subStr.equals("2.05")){
						// On 2.05 only the first payload byte counts, so a payload starting with
						// '1' yields "1".
						byte[] payload = resp.getPayload();
						char payloadCahr = (char) (payload[0]);
						result = payloadCahr + "";
						if(!result.equals("")){
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag, so the next sleep in MyThread throws at once and
				// the loop returns.
				Thread.currentThread().interrupt();
			}catch (NullPointerException e) {
				// A null response makes resp.toString() throw, and the result then stays empty.
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				Log.i("===outer===", "IllegalArgumentException" + e.toString());
			}
		}
		return result;
	}

	private void initView() {

		device_img = (ImageView) findViewById(R.id.device_tab_circleimg);
		device_img_loading = (ImageView) findViewById(R.id.device_tab_circleimg_loading);
		device_img_loading.setVisibility(View.GONE);
		device_img_loading.clearAnimation();
		device_name = (TextView) findViewById(R.id.device_tab_name);
		state_tv = (TextView) findViewById(R.id.device_tab_textview_state);
		backLayout = (RelativeLayout) findViewById(R.id.device_back);
		imgIcon = (ImageView) findViewById(R.id.device_item_icon);
		deleteButton = (Button) findViewById(R.id.device_tab_button);
		deviceInfoButton = (Button) findViewById(R.id.device_tab_device_info);
		item1 = (RelativeLayout) findViewById(R.id.device_item1);
		item2 = (RelativeLayout) findViewById(R.id.device_item2);
		item3 = (RelativeLayout) findViewById(R.id.device_item3);
		item4 = (RelativeLayout) findViewById(R.id.device_item4);
		name = (TextView) findViewById(R.id.device_item_name_text);
		locked = (TextView) findViewById(R.id.device_item_locked_text);
		device_token = (TextView) findViewById(R.id.device_item_devicetoken_text);
		vpassword = (EditText) findViewById(R.id.device_item_vpassword_text);
        // Captured before any edit; setChangedItem only sets the hint, so this is the field's
        // initial text.
        vpassword_begin = vpassword.getText().toString() + "";
		setChangedItem();
		// The stored state is drawn before any network reply arrives.
		state = itemInfo.getDeviceState();
		changeState();
		changePictuer();
		device_token.setText(itemInfo.getDeviceToken());
		// Created here on the main thread; the ComHttpThread calls in onCreate and onClick are
		// given this instance.
		handler = new MyHandler();

		device_img.setOnClickListener(this);
		imgIcon.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);
		item4.setOnClickListener(this);
		deviceInfoButton.setOnClickListener(this);

	}

	/**
	 * Redraws the item's fields from itemInfo; called from initView and again from onRestart.
	 */
	private void setChangedItem() {
		device_name.setText(itemInfo.getDeviceName());
		name.setText(itemInfo.getDeviceName());
		// A stored password changes only the hint, and the field itself stays empty.
		if (itemInfo.getDevicePassword() != null
				&& !itemInfo.getDevicePassword().equals("")) {
			vpassword.setHint(getResources().getString(
					R.string.delete_tab_withpassword));
		}

		// Any value other than "locked" is shown as not locked.
		if (itemInfo.getDeviceLocked().equals("locked")) {
			locked.setText(getResources().getString(
					R.string.delete_tab_withlocked));
		} else {
			locked.setText(getResources().getString(
					R.string.delete_tab_notlocked));
		}

		// Only Wi-Fi mode enables the lock item, and it is the connectivity receiver that turns it
		// on.
		if (net.equals("nonet") || net.equals("outer")) {
			item4.setClickable(false);
		}

	}

	private void changePictuer() {
		// Looks up a stored custom picture by token and falls back to the room_light drawable.
		db.open();
		bitmap_for_icon = db.queryPictureForDevice(itemInfo.getDeviceToken());
		db.close();
		if (bitmap_for_icon != null) {
			imgIcon.setImageBitmap(bitmap_for_icon);
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.room_light);
			if (bitmap != null) {
				imgIcon.setImageBitmap(bitmap);
			}
		}

	}

	private void changeState() {
		// Any new state ends a pending spinner.
		if (device_img_loading.getVisibility() == View.VISIBLE) {
			device_img_loading.setVisibility(View.GONE);
			device_img_loading.clearAnimation();
		}

		// A null state is drawn as off and is still written back to the list below.
		if (state == null) {
			device_img.setImageResource(R.drawable.close);
			state_tv.setText(getString(R.string.device_off));
		}

		// Values other than "1", "0" or null leave the previous image and text in place.
		if (state != null && state.equals("1")) {
			device_img.setImageResource(R.drawable.open);
			state_tv.setText(getString(R.string.device_on));
		} else if (state != null && state.equals("0")) {
			device_img.setImageResource(R.drawable.close);
			state_tv.setText(getString(R.string.device_off));
		}
		DeviceListActivity.arrayList.get(value).setDeviceState(state);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮事件监听
		case R.id.device_back:
			onBackPressed();
			break;
		// 设备状态按钮事件监听-实现开关功能
		case R.id.device_tab_circleimg:

			// Ignores taps while a command is in flight, that is, while the spinner is shown or
			// the shared click flag is set; MyHandler clears both on an answer or no response.
			if (device_img_loading.isShown()
					|| DeviceListActivity.arrayList.get(value).isClick()) {
				break;
			}

			// 判断网络状态处理
			if (net.equals("nonet")) {
				Toast.makeText(this, getString(R.string.device_connect_to_network),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Set before sending, so pushed states, the poller, deleting and further taps all hold
			// off until MyHandler clears it.
			DeviceListActivity.arrayList.get(value).setClick(true);
			device_img_loading.setVisibility(View.VISIBLE);

			// The spinner image matches the current state, with a null state shown as off.
			if (state == null || state.equals("0")) {
				device_img_loading.setImageResource(R.drawable.close_loading);
			} else if (state.equals("1")) {
				device_img_loading.setImageResource(R.drawable.open_loading);
			}
			Animation pointerAnimation = AnimationUtils.loadAnimation(this,
					R.anim.netloading_anim);
			device_img_loading.startAnimation(pointerAnimation);

			// Sends the current state; MyHandler's setState case compares it with the reply and
			// flips state on 2.04.
			ComHttpThread myThread = new ComHttpThread(
			DeviceInfoActivity.this, handler, state, -1, passwords);
			myThread.doStart(out_address);
			break;
		// 设备信息按钮事件监听
		case R.id.device_tab_device_info:
				intent = new Intent(this, CheckDeviceInfoActivity.class);
				intent.putExtra("value", value);
				startActivity(intent);
			break;
		// 设备图标button事件监听
		case R.id.device_item_icon:
			startActivityForResult(new Intent(this,
					DeviceInfoChooseIconActivity.class), 1);
			break;

		// 设备昵称layout点击事件监听
		case R.id.device_item1:
			intent = new Intent(this, ModifyCharacterActivity.class);
			intent.putExtra("item", "name");
			intent.putExtra("item_id", value);
			startActivity(intent);
			break;
		// 设备密码layout点击事件监听
		case R.id.device_item2:
			intent = new Intent(this, ModifyCharacterActivity.class);
			intent.putExtra("item", "password");
			intent.putExtra("item_id", value);
			startActivity(intent);
			break;
		// 访问密码layout点击事件监听
		case R.id.device_item3:
			// Only makes the access-password field focusable; the password is saved in
			// onBackPressed.
			vpassword.setFocusable(true);
			break;
		// 设备锁button设置事件监听
		case R.id.device_item4:
			// Locked, UnLocked
			if (DeviceListActivity.arrayList.get(value).getDeviceLocked()
					.equals("unlocked")) {
				// Both lock states open the same confirmation dialog with request code 11, and
				// only the message differs; onPositiveButtonClicked sends the command.
				SimpleDialogBuilder builder = SimpleDialogFragment
						.createBuilder(this, getSupportFragmentManager())
						.setTitle(itemInfo.getDeviceName())
						.setMessage(R.string.delete_tab_lockedinfo)
						.setPositiveButtonText(R.string.confirm)
						.setNegativeButtonText(R.string.cancel)
						.setRequestCode(11);
				builder.show();
			} else if ((DeviceListActivity.arrayList.get(value).getDeviceLocked())
					.equals("locked")) {
				SimpleDialogBuilder builder = SimpleDialogFragment
						.createBuilder(this, getSupportFragmentManager())
						.setTitle(itemInfo.getDeviceName())
						.setMessage(R.string.delete_tab_unlockedinfo)
						.setPositiveButtonText(R.string.confirm)
						.setNegativeButtonText(R.string.cancel)
						.setRequestCode(11);
				builder.show();
			}
			break;
		// 删除button点击事件监听
		case R.id.device_tab_button:
			// Request code 101 marks the dialog as a delete confirmation in
			// onPositiveButtonClicked.
			SimpleDialogBuilder builder = SimpleDialogFragment
					.createBuilder(this, getSupportFragmentManager())
					.setTitle(itemInfo.getDeviceName())
					.setMessage(R.string.delete_list_delete)
					.setPositiveButtonText(R.string.confirm)
					.setNegativeButtonText(R.string.cancel).setRequestCode(101);
			builder.show();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 5 from DeviceInfoChooseIconActivity is handled: its "icon" extra picks
		// camera (changeicon 1), album (changeicon 2) or local images, and onRestart later redraws
		// the picture.
		switch (resultCode) {
		case 5:
			String receive_str = data.getStringExtra("icon");
			if (receive_str.equals("camera")) {
				intent = new Intent(this, ChangeIconActivity.class);
				intent.putExtra("changeicon", 1);
				intent.putExtra("device_token", itemInfo.getDeviceToken());
				intent.putExtra("value", value);
				startActivity(intent);

			} else if (receive_str.equals("album")) {
				intent = new Intent(this, ChangeIconActivity.class);
				intent.putExtra("changeicon", 2);
				intent.putExtra("device_token", itemInfo.getDeviceToken());
				intent.putExtra("value", value);
				startActivity(intent);

			} else if (receive_str.equals("local")) {
				intent = new Intent(this, LocalImgActivity.class);
				intent.putExtra("device_token", itemInfo.getDeviceToken());
				intent.putExtra("value", value);
				startActivity(intent);
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the main thread, so its cases may change views; it handles the codes below plus 0
	 * for no response.
	 */
	private class MyHandler extends Handler {

		public static final int setState = 1;
		public static final int setStatusText = 101;
		public static final int setLockState = 3;
		public static final int setLockedText = 4;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case setState: {

				Bundle bundle = msg.getData();
				String result = bundle.getString("result");
				String state_receive = bundle.getString("state");

				if (result != null && result.length() > 0) {

					// Reads the CoAP code from characters 4 to 7 of the result text, as getState
					// does.
					String subStr = result.substring(4, 8);
					if (subStr.equals("4.04")) {
						Toast.makeText(DeviceInfoActivity.this,
								getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.04无响应");
					} else if (subStr.equals("4.01")) {
						Log.i("ACK", "4.01秘钥错误");
						Toast.makeText(DeviceInfoActivity.this, getString(R.string.device_password_wrong),
								Toast.LENGTH_SHORT).show();
					} else if (subStr.equals("4.03")) {
						Toast.makeText(DeviceInfoActivity.this, getString(R.string.device_locked),
								Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.03禁止外网访问");
					} else if (subStr.equals("2.04")) {

						// state_receive is the state the command was sent with: sending "1" while
						// state is "1" gives "0", and sending "0" or null gives "1".
						if (state_receive != null && !state_receive.equals("0")) {
							if (state.equals("1")) {
								state = "0";
							}

						} else {
							state = "1";
						}

						changeState();
					}

				}
				// Whatever the reply, the spinner stops and the click flag clears, so the next
				// command may go out.
				if (device_img_loading.getVisibility() == View.VISIBLE) {
					device_img_loading.setVisibility(View.GONE);
					device_img_loading.clearAnimation();
				}

				DeviceListActivity.arrayList.get(value).setClick(false);

				break;
			}

			case setStatusText: {
				// Posted by doInBackground with its Bundle in msg.obj, unlike the other cases,
				// which read getData().
				Bundle bundle = (Bundle) msg.obj;
				
				String state_receive = bundle.getString("device_state");
				if (state_receive != null && state_receive.length() > 0) {
					state = state_receive;
				}

				String address_receive = bundle.getString("out_address");
				if (address_receive != null && address_receive.length() > 0) {
					out_address = address_receive;
				}
				changeState();

				break;
			}
			// Code 0 means no response: stop the spinner, tell the user and release the click
			// flag.
			case 0: {
				if (device_img_loading.getVisibility() == View.VISIBLE) {
					device_img_loading.setVisibility(View.GONE);
					device_img_loading.clearAnimation();
				}

				Toast.makeText(
						DeviceInfoActivity.this,
						itemInfo.getDeviceName() + " "
								+ getString(R.string.device_no_response),
						Toast.LENGTH_SHORT).show();
				DeviceListActivity.arrayList.get(value).setClick(false);
				break;
			}
			case setLockState: {
				Bundle bundle = msg.getData();
				String result = bundle.getString("result");
				boolean isLocked = bundle.getBoolean("isLocked");

				if (result != null && result.length() > 0) {

					// 对几种状态进行处理
					String subStr = result.substring(4, 8);
					if (subStr.equals("4.04")) {
						Log.i("ACK", "4.04无响应");
					} else if (subStr.equals("4.01")) {
						Log.i("ACK", "4.01秘钥错误");
						Toast.makeText(DeviceInfoActivity.this,
								getString(R.string.device_password_wrong),
								Toast.LENGTH_SHORT).show();
					} else if (subStr.equals("4.03")) {
						Toast.makeText(DeviceInfoActivity.this, getString(R.string.device_locked),
								Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.03禁止外网访问");
					} else if (subStr.equals("2.04")) {

						// On 2.04 the isLocked value is shown, stored in the database and copied
						// into the list entry.
						if (isLocked == true) {
							// Locked
							locked.setText(getResources().getString(
									R.string.delete_tab_withlocked));
						} else {
							locked.setText(getResources().getString(
									R.string.delete_tab_notlocked));
						}
						DeviceDataBase db = new DeviceDataBase(
								DeviceInfoActivity.this);
						db.open();
						db.update_locked(isLocked ? "locked" : "unlocked",
								itemInfo.getDeviceToken());
						DeviceListActivity.arrayList.get(value).setDeviceLocked(
								isLocked ? "locked" : "unlocked");
						itemInfo = DeviceListActivity.arrayList.get(value);
						db.close();

					}
				}
				// Cleared for every reply, errors included, which ends the lock command started in
				// onPositiveButtonClicked.
				DeviceListActivity.arrayList.get(value).setClick(false);
				break;
			}
			case setLockedText: {
				Bundle bundle = msg.getData();
				// Any nonzero byte counts as locked, and the result is stored in both the database
				// and the list entry.
				byte locked_state = bundle.getByte("locked_state");
				DeviceDataBase db = new DeviceDataBase(DeviceInfoActivity.this);
				db.open();
				if (locked_state != 0) {
					locked.setText(getResources().getString(
							R.string.delete_tab_withlocked));
					db.update_locked("locked", itemInfo.getDeviceToken());
					DeviceListActivity.arrayList.get(value).setDeviceLocked(
							"locked");
				} else {
					locked.setText(getResources().getString(
							R.string.delete_tab_notlocked));
					db.update_locked("unlocked", itemInfo.getDeviceToken());
					DeviceListActivity.arrayList.get(value).setDeviceLocked(
							"unlocked");
				}
				itemInfo = DeviceListActivity.arrayList.get(value);
				db.close();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Polls while net is "outer"; the condition is checked again after each five-second sleep, so
	 * the loop stops after a mode change or at once when interrupted.
	 */
	class MyThread extends Thread{
		public void run(){
			//判断网络状态为外网的时候调用
			while(net.equals("outer")){
				try{
					// Built again each round, so a changed token or password is used on the next
					// poll.
					String url = PublicInfo.server_address + itemInfo.getDeviceToken() + PublicInfo.end1;
					String password = itemInfo.getDevicePassword();
					// while a switch waits for its answer the poll skips a round
					if(!DeviceListActivity.arrayList.get(value).isClick())
						doInBackground(url, password);
				}catch(NullPointerException e){
					e.printStackTrace();
				}
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	/**
	 * Bound through the application context in onResume and by the connectivity receiver, and
	 * unbound in onPause; on connection the service is handed the current item.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((DeviceChangeService.MyBinder) service).getService();
			myService.excute(itemInfo);
		}
	};

	@Override
	public void onPositiveButtonClicked(int requestCode) {

		// Deleting waits while a command is pending; it removes the row from the database and from
		// the list, then closes the screen without setResult.
		if (requestCode == 101 && !DeviceListActivity.arrayList.get(value).isClick()) {
			String devicetoken = itemInfo.getDeviceToken();
			DeviceDataBase db = new DeviceDataBase(this);
			db.open();
			db.deleteDevice(devicetoken);
			db.close();
			DeviceListActivity.arrayList.remove(value);
			finish();

		} else if (requestCode == 11) {
			boolean flag = false;
			if (!net.equals("nonet")) {
				// Lock commands need a usable address, so one that is null or ends in "/s0?" is
				// refused with a toast.
				if (out_address == null || out_address.endsWith("/s0?")) {
					Toast.makeText(this, getString(R.string.device_can_not_control),
							Toast.LENGTH_SHORT).show();
				} else {
					// flag is true only when the entry is currently unlocked, and it is passed
					// along with the code "-3" to ComHttpThread.
					if (itemInfo.getDeviceLocked().equals("unlocked")) {
						flag = true;
					}
					// The click flag holds off other commands until MyHandler's setLockState case
					// clears it.
					DeviceListActivity.arrayList.get(value).setClick(true);
					ComHttpThread myLockedThread = new ComHttpThread(
							DeviceInfoActivity.this, handler, "-3", -1,
							passwords, flag);
					myLockedThread.doStart(out_address);
				}
			} else {
				Toast.makeText(this, getString(R.string.device_connect_to_network),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

}
