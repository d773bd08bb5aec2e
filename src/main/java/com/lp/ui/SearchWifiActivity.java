/*
 * Runs the screen that hands Wi-Fi credentials to a new device and waits for it to announce
 * itself. A tap on setup opens a shared UDP socket, starts a 60-second countdown, takes a wake
 * lock and posts message 2, which starts three worker threads. One sends the SSID, password and a
 * server host name byte by byte through multicast addresses, one broadcasts a query every three
 * seconds, and one reads replies. The shared flag field stops all three loops: it is cleared by a
 * reply from an unknown device, by the countdown ending, by cancel or by back. A new device is
 * then saved to the database and the shared device list, the phone rejoins its network and the
 * screen closes seven seconds later.
 */
package com.lp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lp.ui.view.MyDialog;
import com.lp.util.DeviceDataBase;
import com.lp.util.Entitys.DeviceInfo;
import com.lp.util.PublicInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class SearchWifiActivity extends Activity implements OnClickListener, OnCheckedChangeListener{
	private Dialog dialog = null;
	private EditText rssid, rpassword;
	private Button setup;
	private ImageView backImg;
	private BroadcastReceiver netBroadcastReceiver;
	private WifiManager wifiManager;
	private CheckBox showPassword,rememberPassword;
	private PowerManager powerManager;
	private WakeLock wakeLock;
	private NetworkInfo.State wifiState,mobileState;
	private DatagramSocket socket;
	private int netId = -1;
	private SharedPreferences preferences;
	private DeviceDataBase db;
	private TextView secondText;
	private Timer time;
	private int second = 60;
	private boolean flag = true;
	private static final String PREFERENCES_NAME = "password_sp";
	private String net = "nonet";
	private String begin_SSID = "";
	private String DeviceIpAddress;
	private String TAG = "TestSearchWifiActivity";

	/**
	 * create method
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_wifi);
		// When another screen has raised the language-change flag, the flag is cleared and the
		// app's launch intent is started with CLEAR_TOP so it is rebuilt; this screen still goes
		// on to set itself up.
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		initView();
		// The receiver sorts connectivity into three states kept in net: only Wi-Fi connected
		// without mobile data gives "wifi", enables the SSID field and fills it from the current
		// connection; mobile-only gives "outer"; anything else gives "nonet".
		netBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 获取手机的连接服务管理器，这里是连接管理器类
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// a device without mobile data, such as a Wi-Fi-only tablet, has no mobile network
				mobileState = mobile == null ? State.DISCONNECTED : mobile.getState();

				if (wifiState != null && mobileState != null
						&& State.CONNECTED != wifiState
						&& State.CONNECTED == mobileState) {
					//outer
					rssid.setEnabled(false);
					net = "outer";
					Log.i("===SearchWifiActivity===","outer");
				} else if (wifiState != null && mobileState != null
						&& State.CONNECTED == wifiState
						&& State.CONNECTED != mobileState) {
					//wifi
					rssid.setEnabled(true);
					setTextWhenWifiConnected();
					net = "wifi";
					Log.i("===SearchWifiActivity===","wifi");
				} else{
					rssid.setEnabled(false);
					net = "nonet";
					Log.i("===SearchWifiActivity===","nonet");
				}
			}
		};
	}
	
	@Override
	protected void onStart() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered in onStart and removed in onStop, so connectivity changes only update the
		// fields while the screen is visible.
		registerReceiver(netBroadcastReceiver,filter);
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		// Blocks the UI thread while Wi-Fi is turning on; see openWifi.
		openWifi();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		unregisterReceiver(netBroadcastReceiver);
		super.onStop();
	}
	
	/**
	 * initialize
	 */
	private void initView() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		backImg = (ImageView) findViewById(R.id.search_wifi_back);
		rssid = (EditText) findViewById(R.id.add_socket_ssid_test);
		rpassword = (EditText) findViewById(R.id.add_socket_password_test);
		setup = (Button) findViewById(R.id.add_socket_setup_button_test);
		showPassword = (CheckBox) findViewById(R.id.add_socket_password_show);
		rememberPassword = (CheckBox) findViewById(R.id.add_socket_password_remember);
		preferences = getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Fills the SSID at start-up only when Wi-Fi is on and net already reads "wifi"; otherwise
		// the receiver fills it once Wi-Fi is reported connected.
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && net.equals("wifi")){
			setTextWhenWifiConnected();
		}
		setup.setOnClickListener(this);
		backImg.setOnClickListener(this);
		showPassword.setOnCheckedChangeListener(this);
		rememberPassword.setOnCheckedChangeListener(this);
	}

	/**
	 * Records the current network id, so message 3 can rejoin it later, and shows the SSID with
	 * its saved password, which is keyed by SSID in the preferences file.
	 */
	private void setTextWhenWifiConnected() {
		if(wifiManager == null){
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		netId = wifiInfo.getNetworkId();

		// The platform may wrap the SSID in double quotes; they are stripped so that the text
		// field and the preference key use the bare name, e.g. "\"Home\"" becomes Home.
		if(wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\"")){
			begin_SSID = wifiInfo.getSSID().substring(1,wifiInfo.getSSID().length()-1);
		} else {
			begin_SSID = wifiInfo.getSSID();
		}
		rssid.setText(begin_SSID);
		rpassword.setText(preferences.getString(begin_SSID,""));
	}

	/**
	 * handler
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message 4 is posted seven seconds after a new device has been stored; it closes
				// the progress dialog, stops the countdown timer and closes the screen.
				case 4:
					if (dialog != null) {
						try {
							dialog.dismiss();
							dialog = null;
							Log.i("===SearchWifiActivity===", "销毁dialog");
						} catch (Exception e) {
						}
					}
					time.cancel();
					finish();
					break;
				// Message 3 carries a reply in the form "state/token" from responseReceiver; an
				// empty result only shows a failure toast.
				case 3:
					String result = msg.getData().getString("result");
					if(result == null || result.length() == 0){
						Toast.makeText(SearchWifiActivity.this,getString(R.string.search_wifi_failed), Toast.LENGTH_SHORT).show();
					}else {
						if (result.length() > 0) {
							String[] split_Str = result.split("/");
							String ack_state = split_Str[0];
							String device_token = split_Str[1];
							String device_password = "";
							String device_locked = "unlocked";
							db = new DeviceDataBase(SearchWifiActivity.this);
							db.open();
							db.creatSocketTable();
							// A query result of 0 is taken to mean the token is not yet stored,
							// and only then is a row inserted and a DeviceInfo appended to the
							// shared list, so a repeated reply adds no duplicate.
							int result_token_id = db.query_devicetoken(device_token);
							if (result_token_id == 0) {
								ContentValues values = new ContentValues();
								values.put("device_token", device_token);
								values.put("device_ssid", begin_SSID);
								values.put("device_name", device_token);
								values.put("device_psssword", device_password);
								values.put("device_locked", device_locked);
								db.insert("device_table_name", values);
								DeviceInfo info = new DeviceInfo();
								info.setDeviceSSID(begin_SSID);
								info.setDeviceName(device_token);
								info.setDeviceToken(device_token);
								info.setDevicePassword(device_password);
								info.setDeviceState(ack_state);
								info.setDeviceLocked(device_locked);
								if(DeviceIpAddress != null && !DeviceIpAddress.equals("")){
									info.setDeviceIpAddress("coap:/" + DeviceIpAddress);
								}
								DeviceListActivity.arrayList.add(info);
							}
							db.close();
							// Rejoins the network whose id was recorded in
							// setTextWhenWifiConnected, then waits seven seconds before posting
							// message 4.
							wifiManager.enableNetwork(netId, true);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(7000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Message message = new Message();
									message.what = 4;
									handler.sendMessage(message);
								}
							}).start();
						}
					}
					break;
				// Message 2 is posted by the setup button after the socket has been opened; the
				// three threads below all run until the flag field is cleared.
				case 2:
					String str = rssid.getText().toString();
					String passwordStr = rpassword.getText().toString();
					if(str != null && passwordStr != null){
						// The three strings are joined by getOutData into the payload that the
						// multicast sender encodes.
						final String[] baseStr = {str,passwordStr, new String("coap.server.example")};
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									sendData(baseStr);
								} catch (SocketException e) {
									e.printStackTrace();
								} catch (UnknownHostException e) {
									e.printStackTrace();
								}
							}
						}).start();

						// The broadcaster repeats the query every 3 seconds; when the flag is
						// cleared it closes the shared socket under the activity's lock, since the
						// receiver thread may be closing it too.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								while (flag) {
									InetAddress address = null;
									try {
										address = getBroadcastAddress();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The query is sent only when the shared device list exists
									// and a broadcast address could be worked out.
									if(DeviceListActivity.arrayList != null && address != null) {
										try {
											sendData("whois", address);
										} catch (SocketException e) {
											e.printStackTrace();
										} catch (UnknownHostException e) {
											e.printStackTrace();
										}
									}
									try {
										Thread.sleep(3000);
									} catch (InterruptedException e) {
									}
								}
								synchronized (SearchWifiActivity.this) {
									if (socket != null){
										socket.close();
										socket = null;
									}
								}
								// nothing is posted to this thread's looper, so it ends at once
								Looper.myLooper().quit();
								Looper.loop();
							}
						}).start();

						// The reader blocks in receiveData and forwards each non-empty result to
						// the UI thread as message 3.
						new Thread(new Runnable() {
							@Override
							public void run() {
								while(flag){
									try {
										String result = receiveData();
										if(result != null && !result.equals("")){
											Message message = new Message();
											message.what = 3;
											Bundle bundle = new Bundle();
											bundle.putString("result",result);
											message.setData(bundle);
											handler.sendMessage(message);
										}
									} catch (SocketException e) {
										e.printStackTrace();
									} catch (UnknownHostException e) {
										e.printStackTrace();
									}
								}
								synchronized (SearchWifiActivity.this) {
									if (socket != null){
										socket.close();
										socket = null;
									}
								}
							}
						}).start();
					}
					break;
				// Message 6 only shows a toast.
				case 6:
					Toast.makeText(SearchWifiActivity.this, R.string.search_wifi_setup_null,Toast.LENGTH_SHORT).show();
					break;
				// Message 5 comes from the countdown timer once per second.
				case 5:
					//显示正在配置的时间
					setSecondText(second);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Joins the first three strings with newlines and puts a 4-byte header in front whose last
	 * byte holds the total length; with "home", "pass" and "coap.server.example" the text is 29
	 * bytes, so the header is 0,0,0,33 and the buffer 33 bytes long. Only the low 8 bits of the
	 * length fit in that byte.
	 */
	public byte[] getOutData(String[] baseStr){
		byte[] titleBuffer = new byte[4];
		String dataStr = "";
		for (int i=0;i<3;i++){
			dataStr += baseStr[i];
			if(i < 2){
				dataStr += "\n";
			}
		}
		int totalLenght = dataStr.getBytes().length + 4;
		titleBuffer[0] = 0;
		titleBuffer[1] = 0;
		titleBuffer[2] = 0;
		titleBuffer[3] = (byte) totalLenght;
		byte[] outBuffer = new byte[totalLenght];
		System.arraycopy(titleBuffer, 0, outBuffer, 0, titleBuffer.length);
		System.arraycopy(dataStr.getBytes(), 0, outBuffer, titleBuffer.length, dataStr.getBytes().length);
		return outBuffer;
	}

	/**
	 * send whois cmd to the broadcast address
	 */
	public void sendData(String command,InetAddress address) throws SocketException,UnknownHostException{
		// The current Unix time in seconds is packed big-endian into bytes 5 to 8 of the query.
		int seconds = (int) (System.currentTimeMillis()/1000);
		InetAddress ipAddr = null;
		String[] strSplit2 = null;
		try {
			// InetAddress.toString() gives "host/address", so the part after the slash is split on
			// dots into four decimal octets.
			ipAddr = InetAddress.getByName("coap.server.example");
			String str = ipAddr.toString();
			System.out.println(str);
			String[] strSplit1 = str.split("/");
			System.out.println(strSplit1[1]);
			strSplit2 = strSplit1[1].split("\\.");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Without four resolved octets no query is sent this round; the caller tries again three
		// seconds later.
		if (strSplit2 == null || strSplit2.length < 4) {
			return;
		}
		// A fixed five-byte prefix, then the timestamp, then the server's IPv4 octets in reverse
		// order, giving 13 bytes.
		byte[] csendData = new byte[]{
				(byte) 0x77, (byte) 0x68, (byte) 0x6f, (byte) 0x69, (byte) 0x73,
				(byte) ((seconds >> 24) & 0xff), (byte) ((seconds >> 16) & 0xff),(byte) ((seconds >> 8) & 0xff),(byte) (seconds & 0xff),
				(byte) Integer.parseInt(strSplit2[3]),(byte) Integer.parseInt(strSplit2[2]),
				(byte) Integer.parseInt(strSplit2[1]),(byte) Integer.parseInt(strSplit2[0])};
		DatagramPacket outPacket;
		outPacket = new DatagramPacket(csendData, csendData.length, address, PublicInfo.device_port);
		Log.i(TAG,"sendData:whois");
		try {
			// The socket is shared with the reader thread and is null once a worker has closed it,
			// so a query sent at that point is dropped.
			if(socket != null){
				Log.i("===receive===","socket.send(outPacket)");
				socket.send(outPacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * send data to new device
	 */
	public void sendData(String[] baseStr) throws SocketException,UnknownHostException {
		Log.i(TAG, "sendData");
		// Uses its own socket on fixed local port 8880; if the port is taken the constructor
		// throws and the caller's thread ends without sending anything.
		DatagramSocket socket2 = new DatagramSocket(8880);
		DatagramPacket outPacket;
		int off = 0;
		String defaultIP;
		int[] ipNumber = new int[4];
		ipNumber[0] = 239;
		ipNumber[3] = 254;
		byte[] outBuffer = getOutData(baseStr);
		// each byte is encoded into the multicast address: offset in the 2nd octet, value in the 3rd
		while (flag) {
			defaultIP = ipNumber[0] + "." + ipNumber[1] + "." + ipNumber[2] + "." + ipNumber[3];
			off++;
			if(off >= outBuffer.length){
				off = 0;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ipNumber[1] = off;
			ipNumber[2] = outBuffer[off] & 0xff;
			// The whole buffer is sent as the payload each time; only the destination address
			// changes from packet to packet.
			outPacket = new DatagramPacket(outBuffer, outBuffer.length, InetAddress.getByName(defaultIP), 9957);
			try {
				socket2.send(outPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(socket2 != null){
			socket2.close();
		}
	}

	/**
	 * receive data from devices
	 */
	public String receiveData() throws SocketException,
			UnknownHostException {
		// Keeps reading until a reply from an unknown device clears the flag, or until the shared
		// socket is gone, and then returns null. Replies from known devices give "" and the loop
		// goes on.
		String response_result = "";
		// Replies are read into a fixed 20-byte buffer, and longer datagrams are cut to that size.
		int DATA_LEN = 20;
		byte[] inBuff = new byte[DATA_LEN];
		DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
		while (flag) {
			try {
				Log.i(TAG, "receiveData");
				if (socket != null){
					socket.receive(inPacket);
					inBuff = inPacket.getData();
				} else {
					response_result = null;
					break;
				}
				response_result = responseReceiver(inBuff,inPacket.getAddress().toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response_result;
	}

	/**
	 * Reads the first 19 bytes as the token text, trimmed, and byte 16 as a signed state number,
	 * and returns "state/token" for an unknown token.
	 */
	private String responseReceiver(byte[] inBuff, String address) {
		boolean isContains = false;
		String deviceTokenStr = new String(inBuff, 0, inBuff.length - 1).trim();
		String deviceStateStr = "" + (int) inBuff[16];
		String response_result = deviceStateStr+"/"+deviceTokenStr;
		for(int i=0;i<DeviceListActivity.arrayList.size();i++) {
			if (deviceTokenStr.equals(DeviceListActivity.arrayList.get(i).getDeviceToken())) {
				isContains = true;
				break;
			}
		}
		// Every list entry with this token gets the reply's address, stored with the "coap:/"
		// prefix.
		for(int i=0;i<DeviceListActivity.arrayList.size();i++){
			if(deviceTokenStr.equals(DeviceListActivity.arrayList.get(i).getDeviceToken())) {
				if(DeviceListActivity.arrayList.get(i).getDeviceIpAddress() == null
						|| !DeviceListActivity.arrayList.get(i).getDeviceIpAddress().equals(address)) {
					DeviceListActivity.arrayList.get(i).setDeviceIpAddress("coap:/" + address);
				}
			}
		}
		// An empty token or one already in the list gives "", which receiveData's caller ignores.
		if (deviceTokenStr == null || deviceTokenStr.equals("") || isContains){
			response_result = "";
			Log.i("===receive===","收到老设备的响应");
		} else {
			//add device receive information
			Log.i("===SearchWifiActivity===","配置结果: "+deviceTokenStr+" "+deviceStateStr);
			// Clearing the flag stops the sender, broadcaster and reader loops. The wake lock is
			// released under the activity's lock because breakSocket on the timer or UI thread may
			// release it at the same time.
			flag = false;
			DeviceIpAddress = address.toString();
			synchronized (this) {
				if(wakeLock != null){
					wakeLock.release();
					wakeLock = null;
				}
			}
			Log.i("===receive===","新设备配置成功："+deviceTokenStr);
		}
		return response_result;
	}

	/**
	 * Asks for Wi-Fi to be turned on and then polls every 500 ms while the state is ENABLING, so
	 * the calling thread is held up until the change ends.
	 */
	private void openWifi() {
		wifiManager.setWifiEnabled(true);
		while(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING){
			try{
				Thread.sleep(500);
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}
	}

	/**
	 * get broadcast address
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo myDhcpInfo;
		myDhcpInfo = myWifiManager.getDhcpInfo();
		if (myDhcpInfo != null) {
			int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask) | ~myDhcpInfo.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			return InetAddress.getByAddress(quads);
		} else {
			System.out.println("Could not get broadcast address");
			return null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.search_wifi_back:
				onBackPressed();
				break;
			case R.id.add_socket_setup_button_test:
				String str = rssid.getText().toString();
				// An empty SSID only shows a toast; nothing is started.
				if (str.equals("")) {
					Toast.makeText(SearchWifiActivity.this, R.string.search_wifi_ssid_null,Toast.LENGTH_SHORT).show();
				} else {
					// The countdown and the flag are reset before the threads start, so a second
					// attempt after a stop runs again from 60 seconds.
					second = 60;
					flag = true;
					if(!isFinishing()){
						progressMyDialog();
					}
					try {
						// This socket on the phone port is shared by the broadcaster and the
						// reader. If it cannot be opened, queries are skipped and the reader
						// returns null at once.
						socket = new DatagramSocket(PublicInfo.phone_port);
					} catch (SocketException e1) {
						e1.printStackTrace();
					}
					// Ticks every second after a one-second delay: it counts second down and posts
					// message 5, and at zero calls breakSocket, which stops the workers and
					// dismisses the dialog.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							if (second <= 0) {
								breakSocket();
							} else {
								second--;
								Message msg = new Message();
								msg.what = 5;
								handler.sendMessage(msg);
							}
						}
					};
					time = new Timer();
					time.schedule(task, 1000, 1000);
					// Keeps the screen and CPU awake during setup; released by breakSocket or by a
					// reply from a new device, whichever comes first.
					wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"My Lock");
					wakeLock.acquire();
					// The password field is saved under the SSID when remember is ticked;
					// otherwise an empty string is stored, which clears any earlier password.
					if(rememberPassword.isChecked()){
						preferences.edit().putString(begin_SSID,rpassword.getText().toString()).commit();
					} else {
						preferences.edit().putString(begin_SSID,"").commit();
					}
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean flag) {
		switch (view.getId()) {
			case R.id.add_socket_password_show:
				if (flag){
					rpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					rpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Changing the input type moves the cursor, so a focused field gets its cursor put
				// back at the end.
				if(rpassword.isFocused()){
					rpassword.setSelection(rpassword.getText().length());
				}
				break;
		}
	}

	/**
	 * Reuses an open dialog, but restarts the pointer animation and the countdown text each time.
	 * Cancelling it, for example with the back key, calls breakSocket.
	 */
	private void progressMyDialog() {
		if (dialog == null) {
			dialog = new MyDialog(SearchWifiActivity.this, R.style.MyDialog);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(R.layout.search_wifi_clock);
			dialog.show();
		}
		ImageView pointer = (ImageView) dialog.findViewById(R.id.pointer);
		Animation pointerAnimation = AnimationUtils.loadAnimation(SearchWifiActivity.this,R.anim.pointer_anim);
		pointer.startAnimation(pointerAnimation);
		secondText = (TextView) dialog.findViewById(R.id.endbluetext);
		setSecondText(second);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				breakSocket();
			}
		});
	}

	private void setSecondText(int second) {
		String str = getResources().getString(R.string.search_wifi_configuration) + "\n"
				+ getResources().getString(R.string.search_wifi_configuration_60) + second + "S";
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		// Only the number and the trailing S are coloured: two characters when second is below 10
		// (e.g. "9S") and three otherwise (e.g. "45S").
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), str.length()-(second<10?2:3), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		secondText.setText(style);
	}

	/**
	 * 断开连接
	 */
	private void breakSocket() {
		flag = false;
		if (time != null)
			time.cancel();
		synchronized (this) {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the workers, the timer and the wake lock before the screen closes.
		breakSocket();
		super.onBackPressed();
	}

}
