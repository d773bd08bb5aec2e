/*
 * Groups plain data holders used by the device code. DeviceInfo describes one device:
 * DeviceDataBase.getDeviceList fills its stored columns, and the remaining fields hold runtime
 * state. TimeTaskInfo pairs a device token with its raw timer bytes, and SetTimeInfo carries one
 * timer's settings with the address and key needed to send it. All of them are mutable beans whose
 * setters do no checking.
 */
package com.lp.util;

/**
 * 
 * @Description:涉及的所有实体类
 */
public class Entitys {

	/**
	 * Holds no state; the nested classes are static and need no Entitys instance.
	 */
	public Entitys() {
		super();
	}

	// 设备的bean实体
	public static class DeviceInfo {
		private String DeviceSSID;// 设备名称，通过网络收集到
		private String DeviceName;// 由用户自己定义的设备名字
		private String DeviceToken;// 设备唯一标识
		private String DevicePassword;// 设备密码
		private String DeviceIpAddress;// 设备的IP地址
		private String DeviceState;// socket状态
		/**
		 * Read from the text column device_locked, so the lock state is a String here, unlike the
		 * boolean and byte that ComHttpThread sends and receives.
		 */
		private String DeviceLocked;// 当前设备的锁定状态
		/**
		 * Paired with DeviceIpAddress; getDeviceList leaves both at their defaults, 0 and null.
		 */
		private int DevicePort;
		private int DeviceOnLine;// 设备是否在线的标记,1是在线,0是不在线
		private boolean reponse;// 当前设备是否有回应
		private boolean click = false;// 判断当前点击事物的标签

		/**
		 * Every field starts at null, 0 or false; click is also set to false explicitly, which
		 * matches the default.
		 */
		public DeviceInfo() {
			super();
		}

		public String getDeviceSSID() {
			return DeviceSSID;
		}

		public void setDeviceSSID(String deviceSSID) {
			DeviceSSID = deviceSSID;
		}

		public String getDeviceName() {
			return DeviceName;
		}

		public void setDeviceName(String deviceName) {
			DeviceName = deviceName;
		}

		public String getDeviceToken() {
			return DeviceToken;
		}

		public void setDeviceToken(String deviceToken) {
			DeviceToken = deviceToken;
		}

		public String getDevicePassword() {
			return DevicePassword;
		}

		public void setDevicePassword(String devicePassword) {
			DevicePassword = devicePassword;
		}

		public String getDeviceIpAddress() {
			return DeviceIpAddress;
		}

		public void setDeviceIpAddress(String deviceIpAddress) {
			DeviceIpAddress = deviceIpAddress;
		}

		public String getDeviceState() {
			return DeviceState;
		}

		public void setDeviceState(String deviceState) {
			DeviceState = deviceState;
		}

		public String getDeviceLocked() {
			return DeviceLocked;
		}

		public void setDeviceLocked(String deviceLocked) {
			DeviceLocked = deviceLocked;
		}

		public boolean isReponse() {
			return reponse;
		}

		public void setReponse(boolean reponse) {
			this.reponse = reponse;
		}

		public int getDevicePort() {
			return DevicePort;
		}

		public void setDevicePort(int devicePort) {
			DevicePort = devicePort;
		}

		public boolean isClick() {
			return click;
		}

		public void setClick(boolean click) {
			this.click = click;
		}

		public int getDeviceOnLine() {
			return DeviceOnLine;
		}

		public void setDeviceOnLine(int deviceOnLine) {
			DeviceOnLine = deviceOnLine;
		}

	}

	// 定时信息实体类
	public static class TimeTaskInfo {
		private String DeviceToken;// 设备唯一标识
		/**
		 * The setter and getter share one array reference, so changes made to the bytes after
		 * setTimeInfo show through getTimeInfo.
		 */
		private byte[] TimeInfo;// 定时信息

		public TimeTaskInfo() {
			super();
		}

		public String getDeviceToken() {
			return DeviceToken;
		}

		public void setDeviceToken(String deviceToken) {
			DeviceToken = deviceToken;
		}

		public byte[] getTimeInfo() {
			return TimeInfo;
		}

		public void setTimeInfo(byte[] timeInfo) {
			TimeInfo = timeInfo;
		}

	}

	// 定时操作实体类
	public static class SetTimeInfo {
		private String name;// 定时设备名称
		private String deviceToken;// 定时设备唯一标识
		private int Hour;// 定时时间，小时
		private int Minute;// 定时时间，分
		/**
		 * Stored as a plain int; nothing here checks its range or meaning.
		 */
		private int Week;// 定时执行操作的周期
		private boolean open;// 定时操作,true代表开启
		private boolean Action;// 定时执行的操作,开启或关闭
		/**
		 * Like Hour and Minute it is not checked, so negative values are accepted.
		 */
		private int Delay;// 延时时长，0为无延时
		private int num;// 定时的编号
		private String IPAddress;// 设备的IP地址
		private String password;// 设备的秘钥

		/**
		 * Numbers start at 0 and both flags at false, so an unset timer has Delay 0, which by the
		 * field's own comment means no delay.
		 */
		public SetTimeInfo() {
			super();
		}

		public int getWeek() {
			return Week;
		}

		public void setWeek(int week) {
			Week = week;
		}

		public int getHour() {
			return Hour;
		}

		public void setHour(int hour) {
			Hour = hour;
		}

		public int getMinute() {
			return Minute;
		}

		public void setMinute(int minute) {
			Minute = minute;
		}

		public boolean isOpen() {
			return open;
		}

		public void setOpen(boolean open) {
			this.open = open;
		}

		public boolean isAction() {
			return Action;
		}

		public void setAction(boolean action) {
			Action = action;
		}

		public int getDelay() {
			return Delay;
		}

		public void setDelay(int delay) {
			Delay = delay;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDeviceToken() {
			return deviceToken;
		}

		public void setDeviceToken(String deviceToken) {
			this.deviceToken = deviceToken;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public String getIPAddress() {
			return IPAddress;
		}

		public void setIPAddress(String iPAddress) {
			IPAddress = iPAddress;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

	}
}
