/*
 * Bound service that follows one known device on the local Wi-Fi network over UDP. After binding,
 * a client calls excute with the device's info. excute opens a socket on the phone port and starts
 * two threads that share it. One broadcasts a 9-byte "whois" probe to the subnet broadcast address
 * every 5 seconds. The other blocks on receive, and when a reply carries the tracked token it
 * sends the app broadcast "com.lp.socket.device_tab_activity.msg" with the device's state and
 * address. Clearing flag in onUnbind or onDestroy ends both loops.
 */
package com.lp.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.lp.util.Entitys;
import com.lp.util.PublicInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 查找硬件服务，周期发送查找硬件广播，监听硬件回应消息
 */
public class DeviceChangeService extends Service {

	private DatagramSocket socket = null;
	private final IBinder binder = new MyBinder();//绑定接口
	
	/**
	 * Each reply's token is compared with this value to decide whether the reply belongs to the
	 * tracked device.
	 */
	private String deviceToken = "";//当前设备令牌
	
	/**
	 * Kept in the form "coap:/" plus InetAddress.toString(), so it can be compared directly with
	 * the address built from a reply.
	 */
	private String out_address = "";//当前设备IP地址

	/**
	 * Loop guard read by both worker threads. excute sets it true, and onUnbind or onDestroy set
	 * it false.
	 */
	private boolean flag = true;
	
	public DeviceChangeService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 执行方法，发送查找指令并监听硬件回应
	 * @param itemInfo 硬件信息
	 */
	public void excute(final Entitys.DeviceInfo itemInfo) {
		// Must be true before the threads start, or both loops would exit at once after an earlier
		// unbind.
		flag = true;
		deviceToken = itemInfo.getDeviceToken();
		out_address = itemInfo.getDeviceIpAddress();
		try {
			socket = new DatagramSocket(PublicInfo.phone_port);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// 向所有硬件发送查找指令
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing is posted to this thread's looper: it quits once the send loop ends.
				Looper.prepare();
				// The broadcast address is worked out again on each pass, so a change of network
				// is picked up. If it cannot be found, the pass only sleeps.
				while (flag) {
					InetAddress broadcast_address = null;
					try {
						broadcast_address = getBroadcastAddress();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(broadcast_address != null){
						try {
							sendData("whois", broadcast_address);
						} catch (SocketException e) {
							e.printStackTrace();
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
					}
					try {
						// Probe interval of 5 seconds. An interrupt just shortens the wait and the
						// loop keeps going.
						Thread.currentThread().sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				// Whichever thread leaves its loop first closes the shared socket and sets it to
				// null.
				if (socket != null) {
					socket.close();
					socket = null;
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
		
		// 接收硬件回应消息
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (flag) {
					try {
						receiveData();
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
			}
		}).start();
		
	}
	
	@Override 
	public boolean onUnbind(Intent intent) { 
		// Closing the socket here makes a receive that is blocked fail with an exception. The
		// receiving loop then wakes and sees flag is false.
		flag = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		return super.onUnbind(intent); 
    }
	
	@Override
	public void onDestroy() {
		flag = false;
		super.onDestroy();
	}
	
	/**
	 * 发送UDP数据包
	 * @param req 请求字符串
	 * @param address 广播地址
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public void sendData(String req, InetAddress address)
			throws SocketException, UnknownHostException {
		// Whole seconds since the epoch, cut to an int.
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		byte packet[] = new byte[9];
		packet[0] = (byte) 'w';
		packet[1] = (byte) 'h';
		packet[2] = (byte) 'o';
		packet[3] = (byte) 'i';
		packet[4] = (byte) 's';
		// The timestamp goes in big-endian order. For example, 0x12345678 becomes bytes 0x12,
		// 0x34, 0x56, 0x78 in slots 5 to 8.
		packet[5] = (byte) (timestamp >> 24 & 0xff);
		packet[6] = (byte) (timestamp >> 16 & 0xff);
		packet[7] = (byte) (timestamp >> 8 & 0xff);
		packet[8] = (byte) (timestamp & 0xff);
		DatagramPacket outPacket = new DatagramPacket(packet,
				packet.length, address, PublicInfo.device_port);
		try {
			socket.send(outPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收UDP数据包
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public void receiveData() throws SocketException, UnknownHostException {
		// A 17-byte buffer, so a longer datagram is cut to its first 17 bytes.
		int DATA_LEN = 17;
		byte[] inBuff = new byte[DATA_LEN];
		DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
		try {
			socket.receive(inPacket);
			inBuff = inPacket.getData();

			// 发送广播，通知列表更新
			String device_token = new String(inBuff, 0,
					inPacket.getLength() - 1).trim();
			// Byte 16 is written as a signed decimal string; for example, byte 1 gives "1". A
			// shorter reply leaves this slot at 0 from the fresh buffer, so the state reads "0".
			String device_state = inBuff[16] + "" ;
			if (device_token.equals(deviceToken)) {// 判断是否为当前设备
				String temp = "coap:/" + inPacket.getAddress().toString();
				if(!temp.equals(out_address))
					out_address = "coap:/" + inPacket.getAddress().toString();
				Intent intent = new Intent(
						"com.lp.socket.device_tab_activity.msg");
				intent.putExtra("device_state", device_state);
				intent.putExtra("out_address", out_address);
				intent.putExtra("device_name", "");
				sendBroadcast(intent);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取广播地址
	 * @return InetAddress 广播地址
	 * @throws IOException
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
		if (myDhcpInfo == null) {
			System.out.println("Could not get broadcast address");
			return null;
		}

		int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask)
				| ~myDhcpInfo.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		}

		return InetAddress.getByAddress(quads);
	}

	/**
	 * 此类继承Binder类，主要用做获取当前服务实例
	 *
	 */
	public class MyBinder extends Binder {
		/**
		 * Lets the bound client get this instance and call excute on it.
		 */
		DeviceChangeService getService() {
			return DeviceChangeService.this;
		}
	}

}
