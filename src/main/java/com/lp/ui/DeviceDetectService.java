/*
 * Bound service that finds devices on the local Wi-Fi network over UDP and passes every reply on
 * to the app. After binding, a client calls excute, which starts two threads that share one socket
 * on the phone port. One sends a 13-byte "whois" probe to the subnet broadcast address every 10
 * seconds, but only while DeviceListActivity.arrayList is non-null; the probe also carries the
 * IPv4 address resolved for a cloud host name. The other receives replies and sends each one,
 * unparsed, as broadcast "com.lp.socket.device" with its raw bytes and source address. onUnbind or
 * onDestroy clear flag to stop both loops.
 */
package com.lp.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.lp.util.PublicInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 硬件监听查找服务，周期广播查找，监听硬件回传数据
 */
public class DeviceDetectService extends Service {

	private DatagramSocket socket = null;
	private final IBinder binder = new MyBinder();//绑定接口
	
	/**
	 * Loop guard shared by both worker threads. excute sets it true, and onUnbind or onDestroy set
	 * it false.
	 */
	private boolean flag = true;

	public DeviceDetectService() {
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
	 * 执行发送查找指令并监听硬件回应
	 */
	public void excute() {
		flag = true;
		try {
			socket = new DatagramSocket(PublicInfo.phone_port);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		// 向所有硬件发送查找指令
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (flag) {
					InetAddress broadcast_address = null;
					try {
						broadcast_address = getBroadcastAddress();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// With no device list yet, the loop still runs and sleeps but sends nothing.
					if (DeviceListActivity.arrayList != null
							&& broadcast_address != null) {// 设备列表存在时才发送查找指令
						try {
							sendData("whois", broadcast_address);
						} catch (SocketException e) {
							e.printStackTrace();
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
					}
					try {
						// Probe interval of 10 seconds. An interrupt is ignored and the loop goes
						// on.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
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
	
	/**
	 * 获取广播地址
	 */
	private InetAddress getBroadcastAddress() throws IOException {
		WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
		if (myDhcpInfo == null)
			return null;
		int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask)| ~myDhcpInfo.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * 发送UDP广播包
	 * @param req 请求信息
	 * @param address 广播
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public void sendData(String req, InetAddress address)
			throws SocketException, UnknownHostException {
		// The host name is resolved again on every send. If lookup fails, ips stays null and bytes
		// 9 to 12 stay 0.
		String dns = "coap.device-cloud.example";
		String[] ips = null;
		try {
			InetAddress ia = InetAddress.getByName(dns);
			if (ia != null) {
				ips = ia.toString().split("/")[1].split("\\.");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		byte packet[] = new byte[13];
		packet[0] = (byte) 'w';
		packet[1] = (byte) 'h';
		packet[2] = (byte) 'o';
		packet[3] = (byte) 'i';
		packet[4] = (byte) 's';
		packet[5] = (byte) (timestamp >> 24 & 0xff);
		packet[6] = (byte) (timestamp >> 16 & 0xff);
		packet[7] = (byte) (timestamp >> 8 & 0xff);
		packet[8] = (byte) (timestamp & 0xff);
		// The octets are written in reverse order. With the example above, bytes 9 to 12 become 7,
		// 113, 0 and 203. Octets above 127 are stored as negative bytes with the same bits.
		if (ips != null && ips.length > 3) {
			packet[9] = (byte) Integer.parseInt(ips[3]);
		}
		if (ips != null && ips.length > 3) {
			packet[10] = (byte) Integer.parseInt(ips[2]);
		}
		if (ips != null && ips.length > 3) {
			packet[11] = (byte) Integer.parseInt(ips[1]);
		}
		if (ips != null && ips.length > 3) {
			packet[12] = (byte) Integer.parseInt(ips[0]);
		}
		DatagramPacket outPacket = new DatagramPacket(packet,
				packet.length, address, PublicInfo.device_port);
		try {
			// The socket may already be closed and set to null by the other thread or by onUnbind.
			if (socket != null)
				socket.send(outPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收UDP回传
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public void receiveData() throws SocketException, UnknownHostException {
		// A 20-byte buffer, so a longer reply is cut to its first 20 bytes.
		int DATA_LEN = 20;
		byte[] inBuff = new byte[DATA_LEN];
		DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
		try {
			if (socket != null) {
				socket.receive(inPacket);
				inBuff = inPacket.getData();

				// 发送广播，通知列表更新
				Intent intent = new Intent("com.lp.socket.device");
				Bundle bundle = new Bundle();
				// The whole 20-byte buffer is sent, not the received length. Bytes after a shorter
				// reply are 0, and receivers cannot tell them from data.
				bundle.putByteArray("response_data", inBuff);
				// This comes in the form "/a.b.c.d".
				bundle.putString("response_address", inPacket.getAddress().toString());
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 此类继承Binder类，主要用做获取当前服务实例
	 *
	 */
	public class MyBinder extends Binder {
		/**
		 * Lets the bound client get this instance and call excute on it.
		 */
		DeviceDetectService getService() {
			return DeviceDetectService.this;
		}
	}
	
	@Override 
	public boolean onUnbind(Intent intent) { 
		// Closing the socket here makes a receive that is blocked fail, so the receiving loop
		// wakes and sees flag is false.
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
}
