/*
 * Sends a timing payload to a device as one CoAP PUT on a background thread and reports the
 * outcome to a Handler. The constructor stores the payload, password and list positions, and
 * doStart sets the URL and starts the thread. run calls setTime, then posts what 1 with a Bundle
 * echoing the inputs plus the response text, or what 0 when no text came back.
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

public class SetTimeThread extends Thread {
	private Context mContext = null;
	private Handler handler = null;
	private String urlString;
	private byte[] inBuff;
	private int flag;
	private int position_in_device_list;
	private int position_in_list;
	private String password;

	public SetTimeThread(Context context, Handler handler, String password,
			byte[] inBuff, int position_in_device_list, int position_in_list,
			int flag) {
		mContext = context;
		this.handler = handler;
		this.inBuff = inBuff;
		this.flag = flag;
		this.position_in_device_list = position_in_device_list;
		this.position_in_list = position_in_list;
		this.password = password;
	}

	public void doStart(String urlString) {
		this.urlString = urlString;
		// A Thread can be started only once, so each send needs a new SetTimeThread.
		this.start();
	}

	@Override
	public void run() {
		String result = setTime(inBuff);
		Message msg = new Message();
		if (result != null && result.length() != 0) {
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("result", result);
			b.putInt("flag", flag);
			b.putInt("position_in_device_list", position_in_device_list);
			b.putInt("position_in_list", position_in_list);
			b.putByteArray("inBuff", inBuff);
			msg.setData(b);
		}else {
			msg.what = 0;
		}
		// If sendMessage throws, the exception is swallowed and no message arrives.
		try {
			handler.sendMessage(msg);
		} catch (Exception e) {

		}
	}

	private String setTime(byte[] time_info) {
		String result = "";
		Request request = new Request(CoAP.Code.PUT);
		// A null or empty URL sends nothing and returns the empty string, which run reports as
		// what 0.
		if (urlString == null || urlString.length() <= 0) {
		} else {
			// Example: ".../s0?" becomes ".../crontab?", any other URL gets "/crontab?" appended,
			// then "k=" and the password follow.
			if (!urlString.endsWith("/s0?")) {
				urlString += PublicInfo.end2;
			} else {
				urlString = urlString.replace("/s0?", "/crontab?");
			}
			urlString += "k=" + password;
			try {
				Log.i("===device===", "开启线程发送定时信息");

				request.setURI(urlString);
				request.setPayload(time_info);
				request.send();
				// Waits up to 5000 ms; a timeout leaves resp null and the result empty.
				Response resp = request.waitForResponse(5000);
				if (resp != null) {
					result = resp.toString();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.i("===device===", "IllegalArgumentException:" + e.toString());
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure leaves the result empty
			}
		}
		return result;
	}
}
