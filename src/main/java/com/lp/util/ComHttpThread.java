/*
 * Runs one CoAP request to a device on a background thread and reports the outcome to a Handler as
 * a Message. The constructor chosen sets the operation through state: null, "0" or "1" toggles the
 * switch, "-2" changes the key, "-3" sets the lock and "-4" reads it. doStart must be called with
 * the device's base URL, which run rewrites to the matching path and ends with the k= key query.
 * Each request waits up to 5000 ms, and an empty or missing reply becomes a failure message.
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
 * @Description: 单独请求设备信息的线程
 */

public class ComHttpThread extends Thread {

	private Context mContext;
	private Handler handler;
	private String urlString;
	/**
	 * Selects the operation in run; for "0" and "1" it is also the current switch state that
	 * putState inverts.
	 */
	private String state;
	private int position;
	private String password;
	private String oldPassword;
	/**
	 * The lock state to send; only the "-3" operation reads it.
	 */
	private boolean isLocked = false;

	public ComHttpThread() {
		super();
	}

	// 改变设备状态的构造函数
	public ComHttpThread(Context mContext, Handler handler, String state,
			int position, String password) {
		super();
		this.mContext = mContext;
		this.handler = handler;
		this.state = state;
		this.position = position;
		this.password = password;
	}

	// 修改密码的构造函数
	public ComHttpThread(Context mContext, Handler handler, String state,
			int position, String password, String oldPassword) {
		super();
		this.mContext = mContext;
		this.handler = handler;
		this.state = state;
		this.position = position;
		this.password = password;
		this.oldPassword = oldPassword;
	}

	// 锁定的构造函数
	public ComHttpThread(Context mContext, Handler handler, String state,
			int position, String password, boolean flag) {
		super();
		this.mContext = mContext;
		this.handler = handler;
		this.state = state;
		this.position = position;
		this.password = password;
		this.isLocked = flag;
	}

	/**
	 * Stores the URL before starting so run sees it; a Thread starts only once, so a second call
	 * on the same instance throws.
	 */
	public void doStart(String urlString) {
		this.urlString = urlString;
		this.start();
	}

	@Override
	public void run() {
		Message msg1;
		Bundle data;
		// Message.what codes sent from run: 0 failure, 1 switch toggled, 2 key changed, 3 lock
		// set, 4 lock state read, 5 lock read failed.
		if (state == null || state.equals("0") || state.equals("1")) {
			msg1 = new Message();
			msg1.what = 0;
			// Makes sure the path ends with /s0? before the key is added, so both base/s0? and
			// base become base/s0?k=<password>.
			if (urlString != null && !urlString.endsWith("/s0?")) {
				urlString = urlString + "/s0?";
			}
			urlString = urlString + "k=" + password;
			String result = putState(urlString, state);
			if (result != null && !result.equals("")) {
				msg1.what = 1;
				data = new Bundle();
				data.putString("result", result);
				data.putInt("position", position);
				data.putString("state", state);
				msg1.setData(data);
			} else {
				msg1 = new Message();
				msg1.what = 0;
				data = new Bundle();
				data.putInt("position", position);
				msg1.setData(data);
			}
		} else if (state != null && state.equals("-2")) {
				// Swaps the /s0? endpoint for /key? and authenticates with the old key, while the
				// new key travels in the payload; base/s0? becomes base/key?k=<oldPassword>.
				if (urlString != null && urlString.endsWith("/s0?")) {
				urlString = urlString.replace("/s0?", "/key?");
			} else if (urlString != null && !urlString.endsWith("/s0?")) {
				urlString = urlString + "/key?";
			}

			urlString = urlString + "k=" + oldPassword;

			String result = putPassword(urlString, password);

			if (result == null || result.length() == 0) {
				msg1 = new Message();
				msg1.what = 0;
			} else {
				msg1 = new Message();
				msg1.what = 2;
				data = new Bundle();
				data.putString("result", result);
				data.putString("password", password);
				msg1.setData(data);
			}
		} else if (state!=null&&state.equals("-3")) {
			if (urlString!=null&&urlString.endsWith("/s0?")) {
				urlString=urlString.replace("/s0?", "/lock?");
			}else if (urlString!=null&&!urlString.endsWith("/s0?")) {
				urlString=urlString+"/lock?";
			}
			urlString=urlString+"k="+password;
			String result=putLocked(urlString, isLocked);
			if (result==null||result.length()==0) {
				msg1 = new Message();
				msg1.what = 0;
			}else {
				msg1 = new Message();
				msg1.what = 3;
				data = new Bundle();
				data.putString("result", result);
				data.putBoolean("isLocked", isLocked);
				msg1.setData(data);
			}
		} else if (state!=null&&state.equals("-4")) {
			if (urlString!=null&&urlString.endsWith("/s0?")) {
				urlString=urlString.replace("/s0?", "/lock?");
			}else if (urlString!=null&&!urlString.endsWith("/s0?")) {
				urlString=urlString+"/lock?";
			}
			urlString=urlString+"k="+password;
			// Reads the lock through a GET and forwards only the first payload byte; a missing or
			// non-2.05 reply gives what 5 rather than 0.
			byte[] locked_state=getLocked(urlString);
			if (locked_state==null) {
				msg1 = new Message();
				msg1.what = 5;
			}else {
				msg1 = new Message();
				msg1.what = 4;
				data=new Bundle();
				data.putByte("locked_state", locked_state[0]);
				msg1.setData(data);
			}
		} else {
			msg1 = new Message();
			msg1.what = 0;
		}
		// Any exception from sendMessage is ignored, so a failed delivery ends the thread without
		// a report.
		try {
			// 给handle传回消息
			handler.sendMessage(msg1);
		} catch (Exception e) {

		}
	}

	// 获取locked状态的方法
	public byte[] getLocked(String urlString){
		// Stays null unless the response code is 2.05, so 4.04, 4.01, other codes, a timeout and a
		// rejected URI all return null.
		byte[] result=null;
		Request request=new Request(CoAP.Code.GET);
		try {
			request.setURI(urlString);
			request.send();
			Response response=request.waitForResponse(5000);
			if (response!=null) {
				String head_result=response.toString();
				// The response code is taken as the four characters at index 4 to 7 of the
				// response's string form and compared with values such as "2.05".
				String s=head_result.substring(4, 8);
				if (s.equals("4.04")) {
					Log.i("ACK", "4.04无响应");
				}else if (s.equals("4.01")) {
					Log.i("ACK", "4.01秘钥错误");
				}else if (s.equals("2.05")) {
					result=response.getPayload();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.i("===device===", "IllegalArgumentException:"+e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	// 更新设备状态
	public String putState(String urlString, String state) {

		// 默认状态是off
		String result = "";

		// result starts empty, so a timeout or exception returns "" and run reports what 0.
		Request request = new Request(CoAP.Code.PUT);

		try {
			// 设置请求的Url
			request.setURI(urlString);

			// The payload is the opposite of the current state: "0" sends s=1, "1" sends s=0, and
			// null sends s=1.
			if (state != null && state.equals("0")) {
				// 如果原状态是off，更新为on
				request.setPayload("s=1");
				Log.i("device_click", "setPayload:1");
			} else if (state != null && state.equals("1")) {
				// 如果原状态是on，更新为off
				request.setPayload("s=0");
				Log.i("device_click", "setPayload:0");
			} else if (state == null) {
				// 如果状态不对，默认为状态为on
				request.setPayload("s=1");
				Log.i("device_click", "setPayload:1");
			}

			request.send();

			Log.i("device_click", "request.send()");

			Response resp = request.waitForResponse(5000);

			Log.i("device_click", "resp:");

			if (resp != null) {

				// The whole response string, not just its payload, is returned and forwarded in
				// the Message's result field.
				result = resp.toString();

				Log.i("device_click", "请求结果是：" + result);

			}

		} catch (InterruptedException e) {

			e.printStackTrace();

		} catch (IllegalArgumentException e) {

			Log.i("===device===", "IllegalArgumentException:");

			e.printStackTrace();
		}
		return result;
	}

	// 更改密码的方法
	public String putPassword(String urlString, String password) {
		String result = "";

		Request request = new Request(CoAP.Code.PUT);
		try {
			request.setURI(urlString);
			// The new key goes in the payload as k=<password>, separate from the old key carried
			// in the URI query.
			request.setPayload("k=" + password);
			request.send();
			Response resp = request.waitForResponse(5000);
			if (resp != null) {
				result = resp.toString();
			}
		} catch (InterruptedException e) {

			e.printStackTrace();

		} catch (IllegalArgumentException e) {

			Log.i("===device===", "IllegalArgumentException:" + e.toString());

			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the wanted lock state as a one-byte payload, 1 for locked and 0 for unlocked, and
	 * returns the response string, or "" on timeout or error.
	 */
	public String putLocked(String urlString,boolean isLocked) {
		String result = "";
		Request request = new Request(CoAP.Code.PUT);
		try {
			request.setURI(urlString);
			if (isLocked) {
				request.setPayload(new byte[]{1});
			}else {
				request.setPayload(new byte[1]);//默认值是0，即未锁定
			}
			request.send();
			Response resp = request.waitForResponse(5000);
			if (resp != null) {
				result = resp.toString();
			}
		} catch (InterruptedException e) {

			e.printStackTrace();

		} catch (IllegalArgumentException e) {

			Log.i("===device===", "IllegalArgumentException:" + e.toString());

			e.printStackTrace();
		}
		return result;
	}
}
