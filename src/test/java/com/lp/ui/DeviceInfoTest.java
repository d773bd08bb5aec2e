package com.lp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lp.util.Entitys;
import com.lp.util.PublicInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;

import standin.PlugStandIn;

public class DeviceInfoTest extends PlugTestBase {

	private PlugStandIn.Plug lamp;
	private ActivityController<DeviceListActivity> list;
	private ListView lv;

	@Before
	public void addLamp() throws Exception {
		lamp = plugs.addPlug(TOKEN1, "k1", false);
	}

	/** The device tab on Wi-Fi, where whois finds the lamp, and the lamp's row tapped. */
	private ActivityController<DeviceInfoActivity> openDetail(String savedKey) throws Exception {
		savePlug(TOKEN1, "Lamp", savedKey, "unlocked");
		bindableService(DeviceDetectService.class, PublicInfo.DEVICEDETECT_ACTION);
		bindableService(DeviceChangeService.class, PublicInfo.DEVICECHANGE_ACTION);
		list = startDeviceTab();
		lv = (ListView) list.get().findViewById(R.id.current_socket_listview);
		setNetwork("wifi");
		await(() -> ("coap:/" + lamp.address).equals(DeviceListActivity.arrayList.get(0).getDeviceIpAddress()));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ActivityController<DeviceInfoActivity> info = open(list, DeviceInfoActivity.class);
		setNetwork("wifi");
		return info;
	}

	@Test
	public void detailShowsSwitchesFollowsAndUnlocksThePlugOnTheLan() throws Exception {
		lamp.lock = 1;
		final DeviceInfoActivity info = openDetail("k1").get();
		assertEquals("Lamp", text(info, R.id.device_tab_name));
		assertEquals(TOKEN1, text(info, R.id.device_item_devicetoken_text));
		assertEquals(info.getString(R.string.device_off), text(info, R.id.device_tab_textview_state));
		await(() -> text(info, R.id.device_item_locked_text).equals(info.getString(R.string.delete_tab_withlocked)));

		info.findViewById(R.id.device_tab_circleimg).performClick();
		await(() -> lamp.on && text(info, R.id.device_tab_textview_state).equals(info.getString(R.string.device_on)));
		lamp.on = false;
		await(() -> text(info, R.id.device_tab_textview_state).equals(info.getString(R.string.device_off)));

		info.findViewById(R.id.device_item4).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		await(() -> lamp.lock == 0 && text(info, R.id.device_item_locked_text).equals(info.getString(R.string.delete_tab_notlocked)));
		assertEquals("unlocked", savedPlug().getDeviceLocked());
	}

	@Test
	public void throughTheRelayTheLockCannotBeChanged() throws Exception {
		final DeviceInfoActivity info = openDetail("k1").get();
		setNetwork("mobile");
		lamp.on = true;
		await(() -> text(info, R.id.device_tab_textview_state).equals(info.getString(R.string.device_on)));

		info.findViewById(R.id.device_item4).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(info.getString(R.string.device_can_not_control)));
		assertEquals(0, lamp.lock);
	}

	@Test
	public void aLockRequestThatThePlugDoesNotAnswerIsShown() throws Exception {
		DeviceInfoActivity info = openDetail("k1").get();
		lamp.unplug();
		info.findViewById(R.id.device_item4).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		await(() -> ShadowToast.showedToast("Lamp " + info.getString(R.string.device_no_response)));
	}

	@Test
	public void throughTheRelayTheDetailFollowsThePlugAfterASwitchAndStopsWhenLeft() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		Set<Thread> before = live(DeviceInfoActivity.MyThread.class);
		setNetwork("mobile");
		info.get().findViewById(R.id.device_tab_circleimg).performClick();
		Thread.sleep(6000); // a poll comes round while the switch's answer waits for the main thread
		await(() -> lamp.on && text(info.get(), R.id.device_tab_textview_state).equals(info.get().getString(R.string.device_on)));
		lamp.on = false;
		await(() -> text(info.get(), R.id.device_tab_textview_state).equals(info.get().getString(R.string.device_off)));

		back(info, list, true);
		await(() -> before.containsAll(live(DeviceInfoActivity.MyThread.class)));
	}

	@Test
	public void onADeviceWithoutMobileDataTheDetailSwitchesThePlug() throws Exception {
		noMobileRadio = true;
		DeviceInfoActivity info = openDetail("k1").get();
		info.findViewById(R.id.device_tab_circleimg).performClick();
		await(() -> lamp.on);
	}

	@Test
	public void anAccessKeyTypedInTheDetailIsStoredAndTheListUsesIt() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("wrong");
		((EditText) info.get().findViewById(R.id.device_item_vpassword_text)).setText("k1");
		back(info, list, true);
		assertEquals("k1", savedPlug().getDevicePassword());

		lv.getChildAt(0).findViewById(R.id.socket_list_item_check).performClick();
		await(() -> lamp.on);
	}

	@Test
	public void theDeleteButtonRemovesThePlug() throws Exception {
		DeviceInfoActivity info = openDetail("k1").get();
		info.findViewById(R.id.device_tab_button).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
		assertTrue(DeviceListActivity.arrayList.isEmpty());
		assertEquals(null, savedPlug());
	}

	@Test
	public void renameSavesTheNameAndRefusesAnEmptyOrLongOne() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		info.get().findViewById(R.id.device_item1).performClick();
		ActivityController<ModifyCharacterActivity> modify = open(info, ModifyCharacterActivity.class);
		ModifyCharacterActivity rename = modify.get();
		assertEquals(rename.getString(R.string.delete_tab_modifyname), text(rename, R.id.device_change_back_text));

		assertToastOnSave(rename, "", null, R.string.delete_tab_newname_not_null);
		assertToastOnSave(rename, "Lamp in the hallway", null, R.string.delete_tab_newname_sixteen);
		assertTrue(!rename.isFinishing());
		((EditText) rename.findViewById(R.id.device_change_edit2)).setText("Hall lamp");
		rename.findViewById(R.id.device_change_button).performClick();
		assertTrue(rename.isFinishing());
		assertEquals("Hall lamp", savedPlug().getDeviceName());

		back(modify, info, false);
		assertEquals("Hall lamp", text(info.get(), R.id.device_tab_name));
		back(info, list, true);
		assertEquals("Hall lamp", rowText(lv, 0, R.id.socket_list_item_text));
	}

	@Test
	public void changeKeySendsItToThePlugAndStoresItButRefusesBadOnes() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		info.get().findViewById(R.id.device_item2).performClick();
		final ModifyCharacterActivity change = open(info, ModifyCharacterActivity.class).get();

		assertToastOnSave(change, "k2", "k3", R.string.delete_tab_newpassword_confirmerror);
		assertToastOnSave(change, "1234567890123", "1234567890123", R.string.delete_tab_newpassword_twelve);
		((EditText) change.findViewById(R.id.device_change_edit1)).setText("bad");
		((EditText) change.findViewById(R.id.device_change_edit2)).setText("k2");
		((EditText) change.findViewById(R.id.device_change_edit3)).setText("k2");
		change.findViewById(R.id.device_change_button).performClick();
		final String wrongKey = change.getString(R.string.device_password_wrong);
		await(() -> ShadowToast.showedToast(wrongKey));
		assertEquals("k1", lamp.key);

		((EditText) change.findViewById(R.id.device_change_edit1)).setText("k1");
		change.findViewById(R.id.device_change_button).performClick();
		await(() -> change.isFinishing());
		assertEquals("k2", lamp.key);
		assertEquals("k2", savedPlug().getDevicePassword());
		assertEquals("k2", DeviceListActivity.arrayList.get(0).getDevicePassword());
	}

	@Test
	public void plugInfoShowsThePlugsInfoText() throws Exception {
		lamp.info = "Firmware 1.2, 10 A";
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		info.get().findViewById(R.id.device_tab_device_info).performClick();
		final CheckDeviceInfoActivity check = open(info, CheckDeviceInfoActivity.class).get();
		await(() -> text(check, R.id.check_device_info_tv).equals("Firmware 1.2, 10 A"));
	}

	@Test
	public void aBundledImageBecomesTheIconInTheDetailAndTheList() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		chooseIcon(info, R.id.device_info_choose_icon_re3);
		ActivityController<LocalImgActivity> images = open(info, LocalImgActivity.class);
		GridView grid = (GridView) images.get().findViewById(R.id.device_native_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		back(images, info, false);
		int orange = 0xFFFB8C00; // mainroom_light, the first bundled image
		assertEquals(orange, color((ImageView) info.get().findViewById(R.id.device_item_icon)));

		back(info, list, true);
		assertEquals(orange, color((ImageView) lv.getChildAt(0).findViewById(R.id.socket_list_item_image)));
	}

	@Test
	public void aPhotoFromTheCameraOrTheAlbumBecomesTheIcon() throws Exception {
		ActivityController<DeviceInfoActivity> info = openDetail("k1");
		ImageView icon = (ImageView) info.get().findViewById(R.id.device_item_icon);

		chooseIcon(info, R.id.device_info_choose_icon_re1);
		ActivityController<ChangeIconActivity> camera = open(info, ChangeIconActivity.class);
		Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra("data", picture(0xFFFF0000)));
		back(camera, info, false);
		assertEquals(0xFFFF0000, color(icon));

		chooseIcon(info, R.id.device_info_choose_icon_re2);
		ActivityController<ChangeIconActivity> album = open(info, ChangeIconActivity.class);
		Intent pick = shadowOf(album.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture(0xFF0000FF).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(album.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		back(album, info, false);
		assertEquals(0xFF0000FF, color(icon));
	}

	/** The icon row, then a row of the chooser, whose answer goes back to the detail. */
	private void chooseIcon(ActivityController<DeviceInfoActivity> info, int row) {
		info.get().findViewById(R.id.device_item_icon).performClick();
		ActivityController<DeviceInfoChooseIconActivity> chooser = open(info, DeviceInfoChooseIconActivity.class);
		chooser.get().findViewById(row).performClick();
		back(chooser, info, true);
	}

	private static void assertToastOnSave(Activity modify, String newText, String confirm, int toast) {
		((EditText) modify.findViewById(R.id.device_change_edit2)).setText(newText);
		if (confirm != null) {
			((EditText) modify.findViewById(R.id.device_change_edit3)).setText(confirm);
		}
		modify.findViewById(R.id.device_change_button).performClick();
		assertEquals(modify.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private Entitys.DeviceInfo savedPlug() {
		List<Entitys.DeviceInfo> saved = savedPlugs();
		return saved.isEmpty() ? null : saved.get(0);
	}

	private static Bitmap picture(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static int color(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}
}
