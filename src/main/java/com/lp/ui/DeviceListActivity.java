/*
 * Shows the saved smart devices as a list, keeps each row's online and on/off status current, and
 * lets the user toggle, open, add or delete devices. Devices are loaded from DeviceDataBase into
 * the static arrayList, which the adapter, the status threads and the broadcast receivers all read
 * and change. Status replies from CoAP polling threads arrive as "com.lp.socket.device" broadcasts
 * and are redrawn row by row. Toggle replies from ComHttpThread arrive as MyHandler messages. A
 * connectivity receiver picks the mode in net: on "wifi" it binds DeviceDetectService; on "outer"
 * it runs MyThread, which polls the server every ten seconds.
 */
package com.lp.ui;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class DeviceListActivity extends FragmentActivity implements ISimpleDialogListener
{

	private RelativeLayout search;
	private ListView lv;
	private DeviceListAdapter adapter;
	private MyHandler handler;
	/**
	 * Holds every device row; it is static, so it outlives this activity, and initView replaces it
	 * on each onCreate.
	 */
	public static ArrayList<Entitys.DeviceInfo> arrayList = null;
	/**
	 * One of "nonet", "wifi" or "outer"; it is set only by the connectivity receiver, and MyThread
	 * keeps polling only while it is "outer".
	 */
	public static String net = "nonet";
	private BroadcastReceiver itemBroadcastReceiver;
	private BroadcastReceiver netBroadcastReceiver;
	private MyThread thread;
	private NetworkInfo.State wifiState;
	private NetworkInfo.State mobileState;
	private Timer tExit = null;
	private ExitTimerTask exitTimerTask = null;
	/**
	 * Set by the first back press and cleared by ExitTimerTask on the Timer thread, hence
	 * volatile.
	 */
	private volatile Boolean isExist = false;
	private DeviceDetectService myService;
	private Map<String, SoftReference<Bitmap>> imageCache = null;
	private DeviceDataBase db;
	/**
	 * Tracks whether conn is bound, so that bind and unbind calls stay paired across the receiver
	 * and the lifecycle methods.
	 */
	private boolean isServiceStarted = false;
	/**
	 * True from onCreate or onResume until onPause; the connectivity receiver changes the service
	 * or polling mode only while it is true.
	 */
	private boolean isPrior = false;// 判断是否是优先级程序
	public static boolean languageChangeFlag = false;//判断是否是语言改变引起的activity重启
	private BroadcastReceiver languageChangeReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.current_socket);
		
		//设置语言改变广播监听器
		languageChangeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A static flag survives the recreation of the activity, so the next onCreate can
				// see that a locale change caused it.
				languageChangeFlag = true;
			}
		};
		IntentFilter filter_l = new IntentFilter();
		filter_l.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Registered before the check below and only unregistered in onDestroy, so a locale change
		// is caught for this activity's whole life.
		registerReceiver(languageChangeReceiver, filter_l);
		//判断是否语言改变重启，是的话恢复初始值
		if(languageChangeFlag==true){
			languageChangeFlag = false;
			// Relaunches the app's launch activity with CLEAR_TOP so the screens are rebuilt after
			// a locale change, and resets the flag first so this happens once.
			Intent i = getBaseContext().getPackageManager()
	                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		isPrior = true;
		initView();
        //按键上的图片响应
		itemBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// 1包含了实际的值,根据ID来
				if (intent.getIntExtra("item_id", -1) != -1)
				{
					updateSingleRow2(intent.getIntExtra("item_id", -1));
				}
				// 2包含了广播的原始包
				else if ((intent.getExtras()).getByteArray("response_data") != null)
				{
					Bundle bundle = intent.getExtras();
					byte[] inBuff = bundle.getByteArray("response_data");
					String deviceAddress = bundle.getString("response_address");
					// The device token is every byte but the last, trimmed; a row matches when
					// this equals its stored token.
					String deviceTokenStr = new String(inBuff, 0, inBuff.length - 1).trim();
					// Byte 16 becomes its decimal text, so a byte value 1 gives "1", the form
					// setView compares against.
					String deviceStateStr = "" + inBuff[16];
					for (int i = 0; i < arrayList.size(); i++)
					{
						if (deviceTokenStr.equals(arrayList.get(i).getDeviceToken()))
						{
							arrayList.get(i).setDeviceOnLine(1);
							// The sender's address is stored as a CoAP URI, so later toggles from
							// this row reach the device directly.
							if (arrayList.get(i).getDeviceIpAddress() == null || !(arrayList.get(i).getDeviceIpAddress().equals(deviceAddress)))
									arrayList.get(i).setDeviceIpAddress("coap:/" + deviceAddress);
							// 点击状态不刷新ui
							if (arrayList.get(i).isClick() == false)
							{
								// 某些情况下状态变化,由于设备强制关闭电源，恢复电源后响应出现了状态不一致
								if (arrayList.get(i).getDeviceState() == null
										|| !(arrayList.get(i).getDeviceState().equals(deviceStateStr)))
								{
									arrayList.get(i).setDeviceState(deviceStateStr);
								}
								updateSingleRow2(i);
							}
						}
					}
				}
			}
		};

		netBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				DeviceListActivity.this.wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// a device without mobile data, such as a Wi-Fi-only tablet, has no mobile network
				DeviceListActivity.this.mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
				// 网络切换时，改变device_ip_address
				for (int i = 0; i < arrayList.size(); i++)
				{
					try
					{
						// On every network change each row is pointed back at the server URL; the
						// wifi broadcast above writes the local address again when a device
						// answers.
						String url = PublicInfo.server_address + arrayList.get(i).getDeviceToken() + PublicInfo.end1;
						arrayList.get(i).setDeviceIpAddress(url);
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}
				// Mobile data without wifi counts as outside mode: the local detection service is
				// unbound and the polling thread is restarted from scratch.
				if (DeviceListActivity.this.wifiState != null && DeviceListActivity.this.mobileState != null && NetworkInfo.State.CONNECTED != DeviceListActivity.this.wifiState
						&& NetworkInfo.State.CONNECTED == DeviceListActivity.this.mobileState && isPrior)
				{
					if (isServiceStarted == true)
					{
						isServiceStarted = false;
						getApplicationContext().unbindService(conn);
					}
					net = "outer";// 外网
					Log.i("===DeviceListActivity===", "outer");
					if (thread != null && thread.isAlive())
					{
						thread.interrupt();
						thread = null;
					}
					thread = new MyThread();
					thread.start();
				}
				else if (DeviceListActivity.this.wifiState != null && DeviceListActivity.this.mobileState != null && NetworkInfo.State.CONNECTED == DeviceListActivity.this.wifiState
						&& NetworkInfo.State.CONNECTED != DeviceListActivity.this.mobileState && isPrior)
				{
					if (isServiceStarted == false)
					{
						isServiceStarted = true;
						getApplicationContext().bindService(new Intent("com.lp.socket.DeviceDetectService"), conn, Context.BIND_AUTO_CREATE);
					}
					net = "wifi";// 内网
					Log.i("===DeviceListActivity===", "wifi");
				}
				else
				{
					net = "nonet";
					Log.i("===DeviceListActivity===", "nonet");
				}
			}
		};
		// Starts one status query per saved device; each thread broadcasts its row index when
		// done.
		if (arrayList.size() > 0)
		{
			if (HttpMethod.hasInternet(this) != false)
			{
				for (int i = 0; i < arrayList.size(); i++)
				{
					new Thread(new getStateBegin(i)).start();
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lp.socket.device");
		// Both receivers are active only between onStart and onStop, where they are unregistered.
		registerReceiver(itemBroadcastReceiver, filter);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(netBroadcastReceiver, filter2);

		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPrior = true;
		// Rebinds the detection service when returning to the screen in wifi mode, since onPause
		// unbinds it.
		if (isServiceStarted == false)
		{
			if (net.equals("wifi"))
			{
				isServiceStarted = true;
				getApplicationContext().bindService(new Intent("com.lp.socket.DeviceDetectService"), conn, Context.BIND_AUTO_CREATE);
			}
		}
		// Redraws all rows, because other screens may have changed devices in the shared list
		// meanwhile.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing isPrior makes the connectivity receiver leave the service and polling mode
		// alone while the screen is not in front.
		isPrior = false;
		if (isServiceStarted == true)
		{
			isServiceStarted = false;
			getApplicationContext().unbindService(conn);
			Log.i("test_service", "关闭service");
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Interrupting the thread makes its sleep throw, which ends the polling loop.
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
			thread = null;
		}
		unregisterReceiver(itemBroadcastReceiver);
		unregisterReceiver(netBroadcastReceiver);
	}

	@Override
	protected void onRestart()
	{
		// Resets the bind flag so onResume binds the service again when net is "wifi".
		isServiceStarted = false;
		super.onRestart();
	}


	@Override
	protected void onDestroy()
	{
		unregisterReceiver(languageChangeReceiver);
		tExit.cancel();
		super.onDestroy();
	}

	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// 返回一个DeviceDetectService对象
			myService = ((DeviceDetectService.MyBinder) service).getService();
			// Starts the service's detection work as soon as it is bound.
			myService.excute();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Checks the result code, not the request code; 20 means the device's picture was changed
		// on the screen opened with request code 10.
		switch (resultCode)
		{
		// updatePicUpdate
		case 20:
		{
			int value = data.getIntExtra("item_id", 0);
			// Reloads the picture from the database into the cache, so the next getView shows the
			// new one.
			loadBitmapToCache(arrayList.get(value).getDeviceToken());
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void doInBackground(String url, int i, String pass)
	{
		String address = null;
		Response resp = null;
		Entitys.DeviceInfo device = arrayList.get(i);
		// The key is added as a "k=" query parameter; address is never null here, so getState is
		// always called.
		address = url + "k=" + pass;
		if (address != null)
		{
			resp = getState(address, i);
		}
		if (resp == null)
		{
			// Online codes: 1 online, 2 offline, 3 connecting, as setView maps them to text.
			device.setDeviceOnLine(3);// 无人响应(有可能是内网无人响应，试一试可能外网还有人)
		}
		else
		{
			// Characters 4 to 7 of the response's string form hold the response code text, for
			// example "4.04" or "2.05".
			String str = resp.toString();
			if (str != null && str.length() > 7)
			{
				String subStr = str.substring(4, 8);
				if (subStr.equals("4.04"))// 无响应
				{
					device.setDeviceOnLine(2);
				}
				else if (subStr.equals("4.01"))// 密钥错误
				{
					device.setDeviceOnLine(1);
				}
				else if (subStr.equals("4.03"))// 禁止外网访问
				{
					device.setDeviceOnLine(1);
				}
				else if (subStr.equals("2.05"))// 正确响应
				{
					// The first payload byte is taken as a character, so a byte 0x31 gives the
					// state "1".
					byte[] state = resp.getPayload();
					String result = (char) state[0] + "";
					if (result != null && result.length() > 0)
					{
						if (device != null)
						{
							device.setDeviceState(result);
							device.setDeviceOnLine(1);
							// The server URL without the key is kept as the address, so toggles go
							// through the server in outer mode.
							device.setDeviceIpAddress(url);
						}
					}
				}
			}
		}
		// Redraws go through the broadcast because this runs on MyThread, while
		// itemBroadcastReceiver runs on the main thread.
		Intent intent = new Intent("com.lp.socket.device");
		intent.putExtra("item_id", i);
		sendBroadcast(intent);
	}

	/**
	 * 获取设备状态
	 */
	private Response getState(String uri, int i)
	{
		Request request = new Request(CoAP.Code.GET);
		Response resp = null;
		try
		{
			request.setURI(uri);
			Log.i("===DeviceListActivity===", "service外网");
			request.send();// 请求已经发送。
			// Waits at most 5000 ms; resp stays null on timeout or on any caught error.
			resp = request.waitForResponse(5000);// 是否接收到来自服务器回应的包
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			Log.i("===outer===", "InterruptedException" + e.toString());
			// Restores the interrupt flag so MyThread's next sleep throws and its loop ends.
			Thread.currentThread().interrupt();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			Log.i("===outer===", "NullPointerException" + e.toString());
		}
		catch (java.lang.IllegalArgumentException e)
		{
			Log.i("===outer===", "IllegalArgumentException" + e.toString());
		}
		return resp;
	}

	/**
	 * 更新listview中的某一个item时会调用getview,这里parent=lv。
	 * @param m
	 *            需要刷新的View的id
	 */
	private void updateSingleRow2(int m)
	{
		if (lv != null)
		{
			// Only visible rows have views; the child index is the position minus the first
			// visible one, so position 5 with rows 3 to 8 shown is child 2.
			int start = lv.getFirstVisiblePosition();
			int j = lv.getLastVisiblePosition();
			for (int i = start; i <= j; i++)
			{
				if (m == i)
				{
					View view = lv.getChildAt(i - start);
					// Passing the existing child makes getView rebind it in place instead of
					// inflating a new row.
					adapter.getView(i, view, lv);// 这里i当作postion，最好传递i
					break;
				}
			}
		}
	}

	private void initView()
	{
		arrayList = new ArrayList<Entitys.DeviceInfo>();
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		db = new DeviceDataBase(DeviceListActivity.this);
		db.open();
		db.creatSocketTable();
		// With no saved devices the search screen is opened at once so the user can add one.
		if (db.totalData("device_table_name") > 0)
		{
			arrayList = db.getDeviceList();
		}
		else
		{
			Intent intent = new Intent(this, SearchWifiActivity.class);
			startActivity(intent);
		}
		db.close();
		search = (RelativeLayout) findViewById(R.id.current_socket_add_button);
		lv = (ListView) findViewById(R.id.current_socket_listview);
		handler = new MyHandler();
		adapter = new DeviceListAdapter();
		lv.setAdapter(adapter);
		// A single Timer is reused for every exit countdown and is cancelled in onDestroy.
		tExit = new Timer();

		search.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DeviceListActivity.this, SearchWifiActivity.class);
				DeviceListActivity.this.startActivity(intent);
			}
		});
		lv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (net.equals("nonet") == true)
				{
					Toast.makeText(DeviceListActivity.this, getString(R.string.device_connect_to_network), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// 执行tabIntent，点击每一个列表项
					Intent intent_to_tab = new Intent(DeviceListActivity.this, DeviceInfoActivity.class);
					intent_to_tab.putExtra("item_id", position);
					// The list position is the device's key for the opened screen, and it can
					// answer through onActivityResult.
					DeviceListActivity.this.startActivityForResult(intent_to_tab, 10);
				}
			}
		});
		lv.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position is passed as the dialog's request code and comes back as which
				// in onPositiveButtonClicked.
				SimpleDialogFragment.createBuilder(DeviceListActivity.this, getSupportFragmentManager()).setTitle(arrayList.get(position).getDeviceName())
						.setMessage(R.string.delete_list_delete).setPositiveButtonText(R.string.confirm).setNegativeButtonText(R.string.cancel).setRequestCode(position)
						.show();
				return true;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The first back press only shows a hint and arms a 2000 ms timer; a second press
			// before it fires closes the app.
			if (!isExist)
			{
				isExist = true;
				Toast.makeText(DeviceListActivity.this, getString(R.string.device_list_exist), Toast.LENGTH_SHORT).show();
				if (tExit != null)
				{
					// Any earlier countdown is cancelled so only the newest one can clear the
					// flag.
					if (exitTimerTask != null)
					{
						exitTimerTask.cancel();
					}
					exitTimerTask = new ExitTimerTask();
					tExit.schedule(exitTimerTask, 2000);
				}
			}
			else
			{
				isExist = false;
				finish();// 结束当前的activity的生命周期
				System.exit(0);// 退出程序
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 取消长按
	@Override
	public void onNegativeButtonClicked(int requestCode)
	{
	}

	// 确认长按,删除设备
	@Override
	public void onPositiveButtonClicked(int which)
	{
		// A device whose toggle is still in flight is not deleted, since the pending handler reply
		// refers to its position.
		if (arrayList.get(which).isClick() == false)
		{
			String devicetoken = arrayList.get(which).getDeviceToken();
			db.open();
			// The database row is removed by token before the list entry, then the list is
			// redrawn.
			db.deleteDevice(devicetoken);
			db.close();
			arrayList.remove(which);
			adapter.notifyDataSetChanged();
		}
	}
	private class ExitTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			isExist = false;
		}
	}

	public Bitmap loadBitmapToCache(String path)
	{
		db.open();
		Bitmap bitmap = db.queryPictureForDevice(path);
		db.close();
		// The soft reference lets the garbage collector reclaim the picture under memory pressure;
		// a null picture is cached too, so getBitmapByPath returns null and setView queries the
		// database again.
		SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
		imageCache.put(path, softBitmap);
		return bitmap;
	}

	public Bitmap getBitmapByPath(String path)
	{
		SoftReference<Bitmap> softBitmap = imageCache.get(path);
		if (softBitmap == null)
		{
			return null;
		}
		else
		{
			// Null either when the path was never cached or when the bitmap has been reclaimed.
			return softBitmap.get();
		}
	}

	public class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			int i;
			switch (msg.what)
			{
			// 接收http收到的结果
			case 0:
				Bundle data = msg.getData();
				i = data.getInt("position");
				Toast.makeText(DeviceListActivity.this, arrayList.get(i).getDeviceName() + " " + getString(R.string.device_no_response), Toast.LENGTH_SHORT).show();
				arrayList.get(i).setClick(false);
				Log.i("device_click", "setClick(false)");
				arrayList.get(i).setDeviceOnLine(3);
				updateSingleRow2(i);
				break;
			case 1:
				Bundle bundle = msg.getData();
				String result = bundle.getString("result");// 获取通信结果
				String pri = bundle.getString("state");
				i = bundle.getInt("position");// 获取点击编号
				// Message 1 carries the response text, the state from before the click and the row
				// position.
				if (result != null && result.length() > 0)
				{
					String subStr = result.substring(4, 8);
					if (subStr.equals("4.04"))// 无响应
					{
						arrayList.get(i).setDeviceOnLine(2);
						Toast.makeText(DeviceListActivity.this, getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.04无响应");
					}
					else if (subStr.equals("4.01"))// 密钥错误
					{
						arrayList.get(i).setDeviceOnLine(1);
						Toast.makeText(DeviceListActivity.this, getString(R.string.device_password_wrong), Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.01秘钥错误");
					}
					else if (subStr.equals("4.03"))// 禁止外网访问
					{
						arrayList.get(i).setDeviceOnLine(1);
						Toast.makeText(DeviceListActivity.this, getString(R.string.device_locked), Toast.LENGTH_SHORT).show();
						Log.i("ACK", "4.03禁止外网访问");
					}
					else if (subStr.equals("2.04"))// 正确响应
					{
						arrayList.get(i).setDeviceOnLine(1);
						if (pri != null && !pri.equals(""))
						{
							if (pri.equals("0"))
							{
								arrayList.get(i).setDeviceState("1");
							}
							else if (pri.equals("1"))
							{
								arrayList.get(i).setDeviceState("0");
							}
						}
						else
						{
							arrayList.get(i).setDeviceState("1");// 成功发送控制码时，对设备状态进行修改
						}
					}
				}
				// The click flag is cleared and the row redrawn whatever the result, which also
				// hides the loading spinner.
				arrayList.get(i).setClick(false);
				Log.i("device_click", "setClick(false)");
				updateSingleRow2(i);
				break;
			// Message 201 starts the polling thread, creating one if none exists.
			case 201:
				if (thread == null)
				{
					thread = new MyThread();
				}
				thread.start();
				break;
			}
			super.handleMessage(msg);
		}
	}

	class MyThread extends Thread
	{
		@Override
		public void run()
		{
			Looper.prepare();
			// The loop condition is checked once per pass, so after a network change the current
			// pass finishes before the thread stops.
			while (net.equals("outer"))// 外网状态下循环轮询设备状态
			{
				for (int i = 0; i < arrayList.size(); i++)
				{
					boolean click = arrayList.get(i).isClick();
					// Devices with a toggle in flight are skipped so the poll does not overwrite
					// the expected new state.
					if (click == false)
					{
						try
						{
							String url = PublicInfo.server_address + arrayList.get(i).getDeviceToken() + PublicInfo.end1;
							String pass = arrayList.get(i).getDevicePassword();
							doInBackground(url, i, pass);
						}
						catch (NullPointerException e)
						{
							e.printStackTrace();
						}
					}
				}
				try
				{
					// Ten seconds pass between polling rounds.
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
			}
			// nothing is posted to this thread's looper, so it ends at once
			Looper.myLooper().quit();
			Looper.loop();
		}
	}

	class getStateBegin implements Runnable
	{
		/**
		 * Row index this thread queries.
		 */
		int m;

		public getStateBegin(int m)
		{
			this.m = m;
		}

		@Override
		public void run()
		{
			// the answer goes to the plug it asked for, even if the list changed meanwhile
			Entitys.DeviceInfo device = arrayList.get(m);
			boolean click = device.isClick();
			try
			{
				if (click == false)
				{
					Request request = null;
					Response resp = null;
					String url = PublicInfo.server_address + device.getDeviceToken() + PublicInfo.end1;
					String password = device.getDevicePassword();
					url = url + "k=" + password;
					request = new Request(CoAP.Code.GET);
					try
					{
						request.setURI(url);
						request.send();// 请求已经发送。
						resp = request.waitForResponse(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					catch (java.lang.IllegalArgumentException e)
					{
					}
					if (resp == null)
					{
						// Each result is written only while the online code is still 0, so a value
						// set earlier by another source is not overwritten.
						if (device.getDeviceOnLine() == 0)
							device.setDeviceOnLine(3);// 无人响应(有可能是内网无人响应，试一试可能外网还有人)
					}
					else
					{
						String str = resp.toString();
						if (str != null && str.length() > 7)
						{
							String subStr = str.substring(4, 8);
							if (subStr.equals("4.04"))// 无响应
							{
								if (device.getDeviceOnLine() == 0)
									device.setDeviceOnLine(2);
							}
							else if (subStr.equals("4.01"))// 密钥错误
							{
								if (device.getDeviceOnLine() == 0)
									device.setDeviceOnLine(1);
							}
							else if (subStr.equals("4.03"))// 禁止外网访问
							{
								if (device.getDeviceOnLine() == 0)
									device.setDeviceOnLine(1);
							}
							else if (subStr.equals("2.05"))// 正确响应
							{
								byte[] state = resp.getPayload();
								String result = (char) state[0] + "";
								if (result != null && result.length() > 0)
								{
									if (device != null)
									{
										device.setDeviceState(result);
										if (device.getDeviceOnLine() == 0)
											device.setDeviceOnLine(1);
									}
								}
							}
						}
					}
					// The row index is broadcast so the row is redrawn on the main thread.
					Intent intent = new Intent("com.lp.socket.device");
					intent.putExtra("item_id", m);
					sendBroadcast(intent);
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}

	class DeviceListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return arrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, because rows have no other stable id here.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (contentView == null)
			{
				holder = new ViewHolder();
				contentView = LayoutInflater.from(DeviceListActivity.this).inflate(R.layout.socket_list_item, null);
				holder.tv = (TextView) contentView.findViewById(R.id.socket_list_item_text);
				holder.state = (TextView) contentView.findViewById(R.id.socket_list_item_text_state);
				holder.image = (ImageView) contentView.findViewById(R.id.socket_list_item_image);
				holder.bt = (ImageView) contentView.findViewById(R.id.socket_list_item_check);
				holder.bt_loading = (ImageView) contentView.findViewById(R.id.socket_list_item_check_loading);
				holder.action = (TextView) contentView.findViewById(R.id.socket_list_item_text_action);
				contentView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) contentView.getTag();
			}
			if (arrayList.size() > 0)
			{
				setView(holder, position);
			}
			return contentView;
		}

		private void setView(final ViewHolder holder, final int position)
		{
			Entitys.DeviceInfo menu = arrayList.get(position);
			holder.tv.setText(menu.getDeviceName());
			// Codes other than 1, 2 and 3 leave the status text unchanged.
			if (menu.getDeviceOnLine() == 1)
			{
				holder.state.setText(getString(R.string.device_state_online));
			}
			else if (menu.getDeviceOnLine() == 2)
			{
				holder.state.setText(getString(R.string.device_state_offline));
			}
			else if (menu.getDeviceOnLine() == 3)
			{
				holder.state.setText(getString(R.string.device_state_connecting));
			}
			// 开始获得图片
			Bitmap drawable = null;
			if (imageCache != null)
			{
				drawable = getBitmapByPath(arrayList.get(position).getDeviceToken());
			}
			if (drawable != null)// 当有缓存
			{
				holder.image.setImageBitmap(drawable);
			}
			else
			{
				// 从数据库加载
				Bitmap tmp = loadBitmapToCache(menu.getDeviceToken());
				if (tmp == null)
				{
					holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.room_light));
				}
				else
				{
					holder.image.setImageBitmap(tmp);
				}
			}
			String mstate = menu.getDeviceState();
			// "1" shows the open image; "0", null or empty shows the closed one.
			if (mstate != null && mstate.length() != 0)
			{
				if (mstate.equals("0"))
				{
					holder.bt.setImageResource(R.drawable.close);
					holder.action.setText(getString(R.string.device_off));
				}
				else if (mstate.equals("1"))
				{
					holder.bt.setImageResource(R.drawable.open);
					holder.action.setText(getString(R.string.device_on));
				}
			}
			else
			{
				holder.bt.setImageResource(R.drawable.close);
				holder.action.setText(getString(R.string.device_off));
			}
			// Each rebind hides the spinner, which is how it stops after the handler redraws the
			// row.
			holder.bt_loading.setVisibility(View.GONE);
			holder.bt_loading.clearAnimation();
			holder.bt.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Clicks are ignored while the spinner is shown or the device's toggle is
					// still pending, so only one request per device is in flight.
					if (holder.bt_loading.isShown() == false)
					{
						if (arrayList.get(position).isClick() == false)
						{
							if (net.equals("nonet") == true)
							{
								Log.i("test", "nonet");
								Toast.makeText(DeviceListActivity.this, getString(R.string.device_connect_to_network), Toast.LENGTH_SHORT).show();
							}
							else
							{
								Log.i("test", "net");
								arrayList.get(position).setClick(true);
								Log.i("device_click", "setClick:true");
								String state = arrayList.get(position).getDeviceState();
								String password = arrayList.get(position).getDevicePassword();
								String address = arrayList.get(position).getDeviceIpAddress();
								holder.bt_loading.setVisibility(View.VISIBLE);
								// The spinner image matches the current state, with a null state
								// treated like "0".
								if (state == null || state.equals("0"))
								{
									holder.bt_loading.setImageResource(R.drawable.close_loading);
								}
								else if (state.equals("1"))
								{
									holder.bt_loading.setImageResource(R.drawable.open_loading);
								}
								Animation pointerAnimation = AnimationUtils.loadAnimation(DeviceListActivity.this, R.anim.netloading_anim);
								holder.bt_loading.startAnimation(pointerAnimation);
								// The reply comes back to MyHandler as message 0 or 1 with this
								// position, which clears the click flag.
								ComHttpThread myThread = new ComHttpThread(DeviceListActivity.this, handler, state, position, password);
								myThread.doStart(address);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Keeps one row's child views so they are found only once per inflated view.
	 */
	private final class ViewHolder
	{
		public TextView tv;
		public TextView state;
		public TextView action;
		public ImageView image;
		public ImageView bt;
		public ImageView bt_loading;
	}
}
