/*
 * Sends one timer entry to a device on a background thread and reports the result to a Handler.
 * The caller passes the encoded entry as inBuff together with its bookkeeping values, then calls
 * doStart with the base URL. run hands inBuff to setTime, which rewrites the URL, PUTs the bytes
 * and waits up to 5000 ms. On success the same values come back in the Message so the caller can
 * record the entry.
 */
package com.lp.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ch.ethz.inf.vs.californium.coap.CoAP;
import ch.ethz.inf.vs.californium.coap.Request;
import ch.ethz.inf.vs.californium.coap.Response;

/**
 * 
 * @Description:定时操作，用户设定定时/取消定时请求的线程
 */

public class DeleteTimeThread extends Thread {

	private Context mContext;
	private Handler handler;
	private String urlString;
	// 定时操作相关的
	private byte[] inBuff;
	/**
	 * n, which and position_in_device are never sent to the device; they are only echoed back in
	 * the success Message.
	 */
	private int n;
	private int which;
	private int position_in_device;
	private String password;

	// 定时操作的构造函数
	public DeleteTimeThread(Context mContext, Handler handler, String password,
			byte[] inBuff, int n, int which, int position_in_device) {
		super();
		this.mContext = mContext;
		this.handler = handler;
		this.inBuff = inBuff;
		this.n = n;
		this.which = which;
		this.position_in_device = position_in_device;
		this.password = password;
	}

	public void doStart(String urlString) {
		this.urlString = urlString;
		this.start();
	}

	@Override
	public void run() {
		Log.i("===device===", "开启线程定时");
		String result = setTime(inBuff);
		Log.i("===device===", "开启线程定时结果" + result);
		Message msg1 = new Message();
		// what 0 means no reply; what 2 carries the reply text plus the original inBuff, n, which
		// and position_in_device.
		if (result == null || result.length() == 0) {
			msg1.what = (0);
		} else {
			// 更改成功的同时记录定时信息

			msg1.what = (2);
			Bundle data1 = new Bundle();
			data1.putString("result", result);

			data1.putByteArray("inBuff", inBuff);
			data1.putInt("n", n);
			data1.putInt("which", which);
			data1.putInt("position_in_device", position_in_device);
			msg1.setData(data1);
		}
		try {
			// 给handle传回消息
			handler.sendMessage(msg1);
		} catch (Exception e) {

		}
	}

	// 定时请求
	private String setTime(byte[] time_info) {

		String result = "";

		Request request = new Request(CoAP.Code.PUT);

		// A null or empty URL skips the request entirely and returns "".
		if (urlString != null && urlString.length() > 0) {

			// base/s0? becomes base/crontab?, while any other URL gets PublicInfo.end2 appended,
			// before the k= key query is added.
			if (!urlString.endsWith("/s0?")) {
				urlString = urlString + PublicInfo.end2;
			} else {
				urlString = urlString.replace("/s0?", "/crontab?");
			}
			urlString = urlString + "k=" + password;
			try {
				request.setURI(urlString);

				request.setPayload(time_info);

				Log.i("===device===", "开启线程发送定时信息");

				request.send();
				Response resp = request.waitForResponse(5000);

				// With no reply within 5000 ms resp is null, and the NullPointerException catch
				// below leaves result as "".
				result = resp.toString();

			} catch (InterruptedException e) {

				e.printStackTrace();

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {

				Log.i("===device===", "IllegalArgumentException:"
						+ e.toString());

				e.printStackTrace();
			} catch (Throwable e) {
			}
		}
		return result;
	}

}
