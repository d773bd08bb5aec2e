/*
 * Shared constants for the socket and CoAP code: broadcast and service action names, the phone and
 * device ports, and URL pieces that callers join into device request addresses.
 */
package com.lp.util;

import com.lp.ui.R;

public class PublicInfo {
	public static final String DEVICEDETECT_ACTION = "com.lp.socket.DeviceDetectService";// 设备发现Action
	public static final String DEVICECHANGE_ACTION = "com.lp.socket.DeviceChangeService";// 设备配置信息更改Action
	public static int phone_port = 6755;
	public static int device_port = 6754;
	public static final String BROADCAST_DEVICE_INFORMATION = "com.lp.socket.device";
	public static final String BROADCAST_ITEM_INFORMATION = "com.lp.socket.device_tab_activity.msg";
	public static String pre = "coap:/";
	/**
	 * SetTimeThread matches the literal value of end1 and swaps it for end2's value, so changing
	 * one without the other breaks that rewrite.
	 */
	public static String end1 = "/s0?";
	public static String end2 = "/crontab?";
	public static String lan_port = ":5684";
	public static String server_address = "coap://coap.device-cloud.example/R/";
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	public static Integer[] imagesID = { (R.drawable.mainroom_light), (R.drawable.mainroom_tv),
			(R.drawable.room_light), (R.drawable.sittingroom_tv) };
}
