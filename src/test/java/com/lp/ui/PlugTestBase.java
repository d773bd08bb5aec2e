package com.lp.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lp.util.DeviceDataBase;
import com.lp.util.Entitys;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.PlugStandIn;

/** Starts the plug stand-in for each test and drives the app the way the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTargetSdkContextImpl.class)
public abstract class PlugTestBase {

	static final String TOKEN1 = "PLUG000000000001";
	static final String TOKEN2 = "PLUG000000000002";

	protected PlugStandIn plugs;
	protected Application app;
	/** A device without mobile data, such as a Wi-Fi-only tablet, has no mobile NetworkInfo. */
	protected boolean noMobileRadio;
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void startPlugs() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// statics of the app outlive an activity; a new process would start with these
		DeviceListActivity.net = "nonet";
		TimeListActivity.isedit = false;
		TimeListActivity.ismove = false;
		plugs = new PlugStandIn();
		setNetwork(null);
	}

	@After
	public void stopPlugs() {
		DeviceListActivity.net = "nonet";
		unbindServices();
		// the process ends with the test, and with it the pollers of the screens the test left open
		for (Thread poller : live(DeviceInfoActivity.MyThread.class)) {
			poller.interrupt();
		}
		for (Thread poller : live(DeviceListActivity.MyThread.class)) {
			poller.interrupt();
		}
		plugs.close();
	}

	/** What the system does when an activity that bound a service unbinds it. */
	void unbindServices() {
		for (ServiceController<?> service : services) {
			service.get().onUnbind(null);
		}
	}

	/** Saves a plug as adding it does. */
	void savePlug(String token, String name, String key, String locked) {
		DeviceDataBase db = new DeviceDataBase(app);
		db.open();
		db.creatSocketTable();
		ContentValues values = new ContentValues();
		values.put(DeviceDataBase.DeviceToken, token);
		values.put(DeviceDataBase.DeviceSSID, "home");
		values.put(DeviceDataBase.DeviceName, name);
		values.put(DeviceDataBase.DevicePassword, key);
		values.put(DeviceDataBase.DeviceLockd, locked);
		db.insert(DeviceDataBase.DeviceTableName, values);
		db.close();
	}

	/** The plugs saved in the database, as the list loads them. */
	List<Entitys.DeviceInfo> savedPlugs() {
		DeviceDataBase db = new DeviceDataBase(app);
		db.open();
		List<Entitys.DeviceInfo> saved = db.getDeviceList();
		db.close();
		return saved;
	}

	/**
	 * Puts the phone on Wi-Fi ("wifi"), on mobile data ("mobile") or on neither (null), and sends
	 * the broadcast the system would send.
	 */
	void setNetwork(String type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "wifi".equals(type));
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "mobile".equals(type));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, noMobileRadio ? null : mobile);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : "wifi".equals(type) ? wifi : mobile);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte
		dhcp.netmask = 0xffffffff;
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(wifiManager).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		if (!"wifi".equals(type)) {
			// off Wi-Fi the app unbinds its services, and the system then tells them
			unbindServices();
		}
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Registers the service's own binder for the action the app binds it by. */
	<T extends android.app.Service> T bindableService(Class<T> type, String action) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.add(controller);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action),
				new ComponentName(app, type), controller.get().onBind(null));
		return controller.get();
	}

	/** The app's start, switched to one of its tabs, and the activity that tab holds. */
	<T extends Activity> ActivityController<T> startTab(Class<T> type, int radio, String tag) {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) main.findViewById(radio)).performClick();
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup();
	}

	ActivityController<DeviceListActivity> startDeviceTab() {
		return startTab(DeviceListActivity.class, R.id.main_tab1, "device");
	}

	/** Starts the activity that the given one asked for, as the system would. */
	<T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to start, not " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts what the activity asked for as the system would: it pauses, the next one runs, it stops. */
	<T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
		from.pause();
		unbindServices();
		ActivityController<T> to = next(from.get(), type);
		from.stop();
		return to;
	}

	/** Leaves an activity (by back, unless it finished itself) and returns to the one below. */
	void back(ActivityController<?> from, ActivityController<?> to, boolean forResult) {
		Activity leaving = from.get();
		if (!leaving.isFinishing()) {
			leaving.onBackPressed();
		}
		from.pause();
		unbindServices();
		if (forResult) {
			shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(leaving).getResultCode(),
					shadowOf(leaving).getResultIntent());
		}
		to.restart().resume();
		from.stop().destroy();
		idle();
	}

	/** Taps a button of the dialog that is showing. */
	static void answerDialog(int button) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	/** The live threads of a type, such as a screen's poller. */
	static Set<Thread> live(Class<? extends Thread> type) {
		Set<Thread> live = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread) && thread.isAlive()) {
				live.add(thread);
			}
		}
		return live;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's worker threads answer. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}
}
