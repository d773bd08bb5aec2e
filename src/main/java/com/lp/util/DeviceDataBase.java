/*
 * Wraps a local SQLite database holding one row per known device, plus one single-column table of
 * timer entries for each name a caller chooses. open must run first: it builds the helper and
 * opens the writable database that every other method uses through dbInstance. The helper's
 * onCreate creates nothing, so callers create tables with creatSocketTable or creatTimeTable,
 * which first check sqlite_master through tableIsExist. Device rows are found, updated and deleted
 * by their device_token column, and close releases the connection the helper holds.
 */
package com.lp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DeviceDataBase {

	public static final String DB_NAME = "device_database";
	private static final int DB_VERSION = 1;
	private SQLiteDatabase dbInstance;
	private DBCreator dbCreator;
	/**
	 * Used only by open to build the helper.
	 */
	private Context context;

	public DeviceDataBase(Context context) {
		super();
		this.context = context;
	}

	public void open() {
		// 打开数据库
		dbCreator = new DBCreator(context, DB_NAME, null, DB_VERSION);
		dbInstance = dbCreator.getWritableDatabase();
	}

	public static final String DeviceTableName = "device_table_name";// socket表的名称

	public static final String DeviceToken = "device_token";// 主要键值，唯一识别设备的字段
	public static final String DeviceSSID = "device_ssid";// 设备的SSID
	public static final String DeviceName = "device_name";// 设备的姓名
	public static final String DeviceLockd = "device_locked";// 设备的锁定状态
	public static final String DevicePassword = "device_psssword";// 设备的秘钥

	public static final String ImageLocal="image_local";//自定义的设备图片信息

	/**
	 * device_token is not null but not declared unique, so inserting the same token twice gives
	 * two rows; query_devicetoken lets a caller check first.
	 */
	private static final String DeviceTable = "Create table " + DeviceTableName
			+ " (" + DeviceToken + " text not null," + DeviceSSID
			+ " VARCHAR," + ImageLocal + " BLOB," + DeviceName
			+ " VARCHAR," + DeviceLockd + " VARCHAR," + DevicePassword
			+ " VARCHAR" + ");";

	public void creatSocketTable() {// 创建设备信息表
		// The existence check means repeated calls run the CREATE only once.
		boolean flag = tableIsExist(DeviceTableName);
		if (!flag) {
			dbInstance.execSQL(DeviceTable);
		}
	}

	public boolean tableIsExist(String tabName) {
		boolean result = false;
		if (tabName == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			// 表名作为参数传入，避免拼接SQL
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
			cursor = dbInstance.rawQuery(sql, new String[] { tabName.trim() });
			// count(*) returns exactly one row, and a count above 0 means the table exists; any
			// exception, including one raised before open, is swallowed and reads as false.
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
		}
		return result;
	}

	// 定时信息
	public static final String SetTimeInfo = "set_time_info";// 每个设备的定时信息

	/**
	 * The caller-chosen table name is concatenated into the SQL, and the new table has the single
	 * text column set_time_info.
	 */
	public void creatTimeTable(String TableName) {
		boolean flag = tableIsExist(TableName);
		if (!flag) {
			String TimeTable = "Create table " + TableName
					+ " (" + SetTimeInfo + " text not null" + ");";
			dbInstance.execSQL(TimeTable);
		}
	}

	/**
	 * 获取数据库条目数
	 * 
	 * @param tablename
	 */
	public int totalData(String tablename) {
		int totalCount = 0;
		// Counts rows by opening a cursor over the whole table; a table that does not exist
		// throws.
		Cursor mcursor = dbInstance.query(tablename, null, null, null, null,
				null, null);
		totalCount = mcursor.getCount();
		if (mcursor != null && !mcursor.isClosed()) {
			mcursor.close();
		}
		return totalCount;
	}

	public void insert(String tablename, ContentValues values) {
		// A failed insert (return -1) is retried once with the same values; a second failure is
		// ignored and the caller gets no signal.
		if (dbInstance.insert(tablename, null, values) == -1) {
			if (dbInstance.insert(tablename, null, values) == -1) {

			}
		}
	}

	// 查询所有设备
	public ArrayList<Entitys.DeviceInfo> getDeviceList() {
		ArrayList<Entitys.DeviceInfo> infoList = new ArrayList<Entitys.DeviceInfo>();
		String sql = "select * from " + DeviceTableName;
		// image_local is not read here, since queryPictureForDevice loads it separately; IP
		// address, port, state and online flag stay unset.
		Cursor cursor = query(sql, null);
		while (cursor.moveToNext()) {
			Entitys.DeviceInfo info = new Entitys.DeviceInfo();
			info.setDeviceSSID(cursor.getString(cursor
					.getColumnIndex(DeviceSSID)));
			info.setDeviceName(cursor.getString(cursor
					.getColumnIndex(DeviceName)));
			info.setDeviceLocked(cursor.getString(cursor
					.getColumnIndex(DeviceLockd)));
			info.setDeviceToken(cursor.getString(cursor
					.getColumnIndex(DeviceToken)));
			info.setDevicePassword(cursor.getString(cursor
					.getColumnIndex(DevicePassword)));
			infoList.add(info);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return infoList;
	}

	/**
	 * 查询SQL帮助函数
	 */

	public Cursor query(String sql, String[] selectionArgs) {
		// Raw SQL passthrough in which selectionArgs fill the ? placeholders; the caller owns the
		// returned cursor and must close it.
		return dbInstance.rawQuery(sql, selectionArgs);
	}

	/**
	 * 更新名字的方法
	 * 
	 * @param name
	 *            给设备起的新名字(String类型)
	 * @param devicetoken
	 *            设备的唯一识别id
	 */
	public void update_name(String name, String devicetoken) {
		// Updates every row with that token, and no rows if the token is unknown.
		dbInstance.execSQL("update device_table_name set device_name=? where device_token=?",
				new Object[] { name, devicetoken });
	}

	/**
	 * 更新密码的方法
	 * 
	 * @param password
	 *            设备新的密码（String类型）
	 * @param devicetoken
	 *            设备的唯一识别id
	 */
	public void update_password(String password, String devicetoken) {
		dbInstance.execSQL("update device_table_name set device_psssword=? where device_token=?",
				new Object[] { password, devicetoken });
	}

	// 更新锁定
	public void update_locked(String locked, String devicetoken) {
		dbInstance.execSQL(
				"update device_table_name set device_locked=? where device_token=?",
				new Object[] { locked, devicetoken });
	}
	
	// 更新图片
	public void update_image(int image_url,String devicetoken) {
		dbInstance.execSQL("update device_table_name set image_url=? where device_token=?",
				new Object[]{image_url,devicetoken});
	}
	
	//更新从本地采集到的图片
		public void update_localImage(Bitmap bmp,String devicetoken){
			// Stores the bitmap as PNG bytes in image_local, which queryPictureForDevice decodes
			// back with BitmapFactory.
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			dbInstance.execSQL("update device_table_name set image_local=? where device_token=?",new Object[]{baos.toByteArray(),devicetoken});
		}
	

	// 根据设备的token值删除对应设备
	public void deleteDevice(String devicetoken) {
		dbInstance.delete(DeviceTableName, DeviceToken + "=?",
				new String[] { devicetoken });
	}

	//根据设备的token查询
	public int query_devicetoken(String id) {
		// LIMIT 1 makes the count either 0 or 1, usable as an exists check before insert.
		String sql = "select 1 from " + DeviceTableName + " where "
				+ DeviceToken + " = ? LIMIT 1";
		int count = 0;
		Cursor cursor = dbInstance.rawQuery(sql, new String[] { id });
		count = cursor.getCount();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return count;
	}

	/**
	 * Runs the same existence query as query_devicetoken and returns 0 or 1.
	 */
	public int query_StateAndAddress(String id) {
		String sql = "select 1 from " + DeviceTableName + " where "
				+ DeviceToken + " = ? LIMIT 1";
		int count = 0;
		Cursor cursor = dbInstance.rawQuery(sql, new String[] { id });
		count = cursor.getCount();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return count;
	}

	//查询指定设备图片信息
	public Bitmap queryPictureForDevice(String deviceToken){
		Bitmap bmpout=null;
		String sql="select * from "+DeviceTableName+" where "+DeviceToken+" = ?";
		Cursor cursor=dbInstance.rawQuery(sql, new String[]{deviceToken});
		cursor.moveToFirst();
		byte[] in=cursor.getBlob(cursor.getColumnIndex(ImageLocal));
		// A row whose image_local is null yields a null Bitmap.
		if (in!=null) {
			bmpout=BitmapFactory.decodeByteArray(in, 0, in.length);
		}
		if (cursor!=null&&!cursor.isClosed()) {
			cursor.close();
		}
		return bmpout;
	}

	public void close() {
		// Closes the database opened by open; dbInstance must not be used again until open runs
		// again.
		dbCreator.close();
	}

	public void delete(String tablename, String whereClause, String[] whereArgs) {
		dbInstance.delete(tablename, whereClause, whereArgs);
	}

	public void drop(String tablename) {
		// The table name is concatenated and there is no IF EXISTS, so dropping a missing table
		// throws SQLException.
		String sql = "DROP TABLE " + tablename;
		dbInstance.execSQL(sql);
	}

	/**
	 * With DB_VERSION fixed at 1, onUpgrade does not run for databases made at this version, and
	 * onCreate leaves all table creation to the outer class.
	 */
	private class DBCreator extends SQLiteOpenHelper {
		private String tableName;
		private Context context;

		public DBCreator(Context context, String dbname, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, dbname, factory, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + tableName);
			onCreate(db);
		}

		public void beginTransaction() {

		}
	}
}
