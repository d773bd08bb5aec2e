package com.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import com.lp.util.Entitys;
import com.lp.util.PublicInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

import standin.PlugStandIn;

public class DeviceListTest extends PlugTestBase {

	/** The device tab, then the phone joins the network: on Wi-Fi the list binds the whois service. */
	private ListView listOn(String network) {
		if ("wifi".equals(network)) {
			bindableService(DeviceDetectService.class, PublicInfo.DEVICEDETECT_ACTION);
		}
		ListView lv = (ListView) startDeviceTab().get().findViewById(R.id.current_socket_listview);
		setNetwork(network);
		return lv;
	}

	private void awaitRow(ListView lv, int position, int id, int string) throws Exception {
		await(() -> rowText(lv, position, id).equals(app.getString(string)));
	}

	private void awaitToast(String text) throws Exception {
		await(() -> ShadowToast.showedToast(text));
	}

	/** A lamp that is on and a heater that is off, both saved. */
	private void lampOnHeaterOff() throws Exception {
		plugs.addPlug(TOKEN1, "k1", true);
		plugs.addPlug(TOKEN2, "k2", false);
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		savePlug(TOKEN2, "Heater", "k2", "unlocked");
	}

	@Test
	public void savedPlugsLoadWithNameOnlineStateAndOnOff() throws Exception {
		lampOnHeaterOff();
		setNetwork("mobile");

		DeviceListActivity list = startDeviceTab().get();
		ListView lv = (ListView) list.findViewById(R.id.current_socket_listview);
		awaitRow(lv, 0, R.id.socket_list_item_text_action, R.string.device_on);
		awaitRow(lv, 1, R.id.socket_list_item_text_state, R.string.device_state_online);
		assertEquals("Lamp", rowText(lv, 0, R.id.socket_list_item_text));
		assertEquals("Heater", rowText(lv, 1, R.id.socket_list_item_text));
		assertEquals(app.getString(R.string.device_off), rowText(lv, 1, R.id.socket_list_item_text_action));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void withNoPlugSavedTheAddPlugScreenOpens() {
		next(startDeviceTab().get(), SearchWifiActivity.class);
	}

	@Test
	public void theRowButtonSwitchesThePlug() throws Exception {
		PlugStandIn.Plug lamp = plugs.addPlug(TOKEN1, "k1", false);
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		ListView lv = listOn("mobile");
		awaitRow(lv, 0, R.id.socket_list_item_text_state, R.string.device_state_online);

		lv.getChildAt(0).findViewById(R.id.socket_list_item_check).performClick();
		awaitRow(lv, 0, R.id.socket_list_item_text_action, R.string.device_on);
		assertEquals(true, lamp.on);
	}

	@Test
	public void aWrongKeyAndALockedPlugAreShown() throws Exception {
		PlugStandIn.Plug lamp = plugs.addPlug(TOKEN1, "right", false);
		PlugStandIn.Plug heater = plugs.addPlug(TOKEN2, "k2", false);
		heater.lock = 1;
		savePlug(TOKEN1, "Lamp", "wrong", "unlocked");
		savePlug(TOKEN2, "Heater", "k2", "locked");
		ListView lv = listOn("mobile");
		awaitRow(lv, 1, R.id.socket_list_item_text_state, R.string.device_state_online);

		lv.getChildAt(0).findViewById(R.id.socket_list_item_check).performClick();
		awaitToast(app.getString(R.string.device_password_wrong));
		lv.getChildAt(1).findViewById(R.id.socket_list_item_check).performClick();
		awaitToast(app.getString(R.string.device_locked));
		assertFalse(lamp.on || heater.on);
	}

	@Test
	public void aPlugThatDoesNotAnswerIsShown() throws Exception {
		PlugStandIn.Plug lamp = plugs.addPlug(TOKEN1, "k1", false);
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		ListView lv = listOn("wifi");
		await(() -> ("coap:/" + lamp.address).equals(DeviceListActivity.arrayList.get(0).getDeviceIpAddress()));

		lamp.unplug();
		lv.getChildAt(0).findViewById(R.id.socket_list_item_check).performClick();
		awaitToast("Lamp " + app.getString(R.string.device_no_response));
		assertEquals(app.getString(R.string.device_state_connecting), rowText(lv, 0, R.id.socket_list_item_text_state));
	}

	@Test
	public void onWifiTheWhoisFindsThePlugOnTheLan() throws Exception {
		PlugStandIn.Plug lamp = plugs.addPlug(TOKEN1, "k1", true);
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		ListView lv = listOn("wifi");

		awaitRow(lv, 0, R.id.socket_list_item_text_action, R.string.device_on);
		assertEquals(app.getString(R.string.device_state_online), rowText(lv, 0, R.id.socket_list_item_text_state));
		assertEquals("coap:/" + lamp.address, DeviceListActivity.arrayList.get(0).getDeviceIpAddress());
	}

	@Test
	public void onMobileDataTheRelayGivesEachPlugsState() throws Exception {
		lampOnHeaterOff();
		ListView lv = listOn("mobile");

		awaitRow(lv, 0, R.id.socket_list_item_text_action, R.string.device_on);
		awaitRow(lv, 1, R.id.socket_list_item_text_state, R.string.device_state_online);
		assertEquals(app.getString(R.string.device_off), rowText(lv, 1, R.id.socket_list_item_text_action));
		assertEquals(PublicInfo.server_address + TOKEN2 + PublicInfo.end1,
				DeviceListActivity.arrayList.get(1).getDeviceIpAddress());
	}

	@Test
	public void aPlugDeletedWhileTheRelayAnswersForItLeavesTheOtherPlugAlone() throws Exception {
		lampOnHeaterOff();
		plugs.find(TOKEN1).delay = 1000;
		ListView lv = listOn("mobile");
		longPressAndAnswer(lv, 0, DialogInterface.BUTTON_POSITIVE);
		Thread.sleep(2500); // the lamp's answer comes in
		idle();
		assertEquals("Heater", DeviceListActivity.arrayList.get(0).getDeviceName());
		assertEquals(PublicInfo.server_address + TOKEN2 + PublicInfo.end1, DeviceListActivity.arrayList.get(0).getDeviceIpAddress());
		assertFalse("1".equals(DeviceListActivity.arrayList.get(0).getDeviceState()));
	}

	@Test
	public void leavingTheListStopsItsRelayPolling() throws Exception {
		lampOnHeaterOff();
		Set<Thread> before = live(DeviceListActivity.MyThread.class);
		ActivityController<DeviceListActivity> list = startDeviceTab();
		setNetwork("mobile");
		// the first round is in, the poller sleeps till the next
		awaitRow((ListView) list.get().findViewById(R.id.current_socket_listview), 1,
				R.id.socket_list_item_text_state, R.string.device_state_online);
		assertFalse(before.containsAll(live(DeviceListActivity.MyThread.class)));
		list.pause().stop();
		await(() -> before.containsAll(live(DeviceListActivity.MyThread.class)));
	}

	@Test
	public void onADeviceWithoutMobileDataWhoisFindsThePlug() throws Exception {
		noMobileRadio = true;
		plugs.addPlug(TOKEN1, "k1", true);
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		ListView lv = listOn("wifi");
		awaitRow(lv, 0, R.id.socket_list_item_text_action, R.string.device_on);
	}

	@Test
	public void longPressAndConfirmDeletesThePlugWhileCancelKeepsIt() {
		savePlug(TOKEN1, "Lamp", "k1", "unlocked");
		savePlug(TOKEN2, "Heater", "k2", "unlocked");
		ListView lv = (ListView) startDeviceTab().get().findViewById(R.id.current_socket_listview);

		longPressAndAnswer(lv, 1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, lv.getAdapter().getCount());
		longPressAndAnswer(lv, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Lamp", DeviceListActivity.arrayList.get(0).getDeviceName());

		List<Entitys.DeviceInfo> saved = savedPlugs();
		assertEquals(1, saved.size());
		assertEquals(TOKEN1, saved.get(0).getDeviceToken());
	}

	private static void longPressAndAnswer(ListView lv, int position, int button) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
		answerDialog(button);
	}
}
