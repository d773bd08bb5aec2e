package com.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lp.ui.view.MyDialog;
import com.lp.util.DeviceDataBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlugStandIn;

public class SearchWifiTest extends PlugTestBase {

	@Test
	public void setupSavesTheNewPlugAndRemembersTheWifiPassword() throws Exception {
		PlugStandIn.Plug plug = plugs.addPlug(TOKEN1, "", true);
		ActivityController<DeviceListActivity> list = startDeviceTab();
		final SearchWifiActivity search = next(list.get(), SearchWifiActivity.class).get();
		// The list is paused and stopped while the search screen runs; the same controller is
		// restarted later to read the new row.
		list.pause().stop();

		// With no Wi-Fi network set yet, the setup button only shows the no-SSID toast.
		search.findViewById(R.id.add_socket_setup_button_test).performClick();
		assertTrue(ShadowToast.showedToast(search.getString(R.string.search_wifi_ssid_null)));

		setNetwork("wifi");
		assertEquals("home", ((EditText) search.findViewById(R.id.add_socket_ssid_test)).getText().toString());
		EditText password = (EditText) search.findViewById(R.id.add_socket_password_test);
		password.setText("secret");
		CheckBox show = (CheckBox) search.findViewById(R.id.add_socket_password_show);
		// Each click of the show box flips the input type between visible and hidden password, so
		// two clicks must leave it hidden again.
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		((CheckBox) search.findViewById(R.id.add_socket_password_remember)).performClick();

		search.findViewById(R.id.add_socket_setup_button_test).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MyDialog && dialog.isShowing());
		// The dialog counts down from 60 seconds; the wait then lasts until the search screen
		// finishes by itself once setup is done.
		assertTrue(((TextView) dialog.findViewById(R.id.endbluetext)).getText().toString().endsWith("\nTime left: 60S"));
		await(() -> search.isFinishing());
		assertEquals(TOKEN1, DeviceListActivity.arrayList.get(0).getDeviceToken());
		assertEquals("coap:/" + plug.address, DeviceListActivity.arrayList.get(0).getDeviceIpAddress());
		DeviceDataBase db = new DeviceDataBase(app);
		db.open();
		assertEquals(1, db.query_devicetoken(TOKEN1));
		db.close();

		list.restart().resume();
		ListView lv = (ListView) list.get().findViewById(R.id.current_socket_listview);
		// Pending main-looper work runs before the new row is read.
		idle();
		assertEquals(TOKEN1, rowText(lv, 0, R.id.socket_list_item_text));
		list.get().findViewById(R.id.current_socket_add_button).performClick();
		SearchWifiActivity again = next(list.get(), SearchWifiActivity.class).get();
		list.pause().stop();
		setNetwork("wifi");
		// The password comes back only because the remember box was clicked before setup.
		assertEquals("secret", ((EditText) again.findViewById(R.id.add_socket_password_test)).getText().toString());
	}

	@Test
	public void onADeviceWithoutMobileDataWifiFillsInTheNetwork() throws Exception {
		// With the base class's mobile-radio flag set, Wi-Fi alone must still fill in the SSID.
		noMobileRadio = true;
		ActivityController<DeviceListActivity> list = startDeviceTab();
		SearchWifiActivity search = next(list.get(), SearchWifiActivity.class).get();
		list.pause().stop();
		setNetwork("wifi");
		assertEquals("home", ((EditText) search.findViewById(R.id.add_socket_ssid_test)).getText().toString());
	}
}
