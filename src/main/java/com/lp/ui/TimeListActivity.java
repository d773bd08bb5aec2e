/*
 * Shows every timer task stored on the user's devices as one list row, and lets the user add,
 * edit, delete and switch tasks on or off. On start, one background thread per known device sends
 * a CoAP GET for that device's task table. myHandler then splits each reply into 16-byte records:
 * it adds one SetTimeInfo row per record and keeps the whole device buffer as a TimeTaskInfo.
 * Every change is made by building a new buffer from the cached one and sending it through
 * DeleteTimeThread or SetTimeThread. MyHandler updates setTimeInfo and timeTaskInfo only after the
 * device answers 2.04, so both lists must be kept in step for record numbers to stay valid.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ch.ethz.inf.vs.californium.coap.CoAP;
import ch.ethz.inf.vs.californium.coap.Request;
import ch.ethz.inf.vs.californium.coap.Response;

import com.lp.ui.view.SlideListView;
import com.lp.util.DeleteTimeThread;
import com.lp.util.Entitys;
import com.lp.util.Entitys.SetTimeInfo;
import com.lp.util.Entitys.TimeTaskInfo;
import com.lp.util.HttpMethod;
import com.lp.util.PublicInfo;
import com.lp.util.SetTimeThread;
import com.nineoldandroids.view.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TimeListActivity extends Activity {
	/**
	 * Pattern for the hour and minute text in each row, so 7 is shown as "07".
	 */
	private static final String STR_FORMAT="00";
	private TextView edit;
	private SlideListView lv;
	private ImageView new_time;
	/**
	 * Shared edit mode: when true, each row shows its delete icon and the add button only shows a
	 * toast.
	 */
	public static boolean isedit=false;
	/**
	 * Item clicks are ignored while this is true, and onItemClick clears it after every click.
	 */
	public static boolean ismove=false;
	PopupWindow pop;
	private DecimalFormat df;
	/**
	 * Bits of byte 0 of each 16-byte task record; Sunday is the lowest bit and Saturday is 0x40.
	 */
	private int sunday_val=0x01;//周日
	private int monday_val=0x02;//周一
	private int tuesday_val=0x04;//周二
	private int wednesday_val=0x08;//周三
	private int thursday_val=0x10;//周四
	private int friday_val=0x20;//周五
	private int saturday_val=0x40;//周六
	/**
	 * Top bit of the same byte; when set, the task is switched on. The row switch sets or clears
	 * only this bit.
	 */
	private int enable_val=0x80;//启用
	/**
	 * One entry per list row. Each row holds its device's token, address, password and name, plus
	 * num, its record index inside that device's buffer.
	 */
	private ArrayList<SetTimeInfo> setTimeInfo=null;
	/**
	 * One entry per device: the device token and its full task buffer of 16 bytes per task, in the
	 * order the rows' num values index.
	 */
	private ArrayList<TimeTaskInfo> timeTaskInfo=null;
	private ListViewAdapter adapter;
	/**
	 * Cleared when a delete starts and set again when the delete fails or the device answers, so a
	 * second delete cannot start while one is in flight.
	 */
	private boolean delete_flag=true;
	/**
	 * Set by onActivityResult so that the onResume call that follows skips refreshing names and
	 * passwords from the device list.
	 */
	private boolean return_flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_list);
		// After a language change, the app's launch activity is restarted with CLEAR_TOP so the
		// activities above it are finished. This activity still goes on to init below.
		if (DeviceListActivity.languageChangeFlag) {
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		init();
		// Sends one query per known device, each on its own thread. Replies arrive in any order
		// through myHandler, so row order follows reply order, not device order.
		int deviceLength=DeviceListActivity.arrayList.size();
		if(deviceLength>0&&!DeviceListActivity.net.equals("nonet"))//有手机端网络
		{
			for(int i=0;i<deviceLength;i++)
			{
				new Thread(new getTimeBegin(DeviceListActivity.arrayList.get(i))).start();
			}	
		}
	}
	/**
	 * Creates the empty lists and the adapter before any reply can reach myHandler, then wires the
	 * edit, add and row-click listeners.
	 */
	private void init(){
		df=new DecimalFormat(STR_FORMAT);
		setTimeInfo=new ArrayList<SetTimeInfo>();
		timeTaskInfo=new ArrayList<TimeTaskInfo>();
		new_time=(ImageView) findViewById(R.id.current_socket_add_button);
		edit=(TextView) findViewById(R.id.time_list_edit);
		lv=(SlideListView) findViewById(R.id.time_list_listview);
		adapter=new ListViewAdapter();
		lv.setAdapter(adapter);
		//定时器用于监听手机返回按钮
		tExit = new Timer();
		edit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flips edit mode and the button label, then redraws so every row shows or hides
				// its delete icon.
				if(isedit==true){
			    	 isedit=false;
					 edit.setText(getString(R.string.time_list_edit));
				 }else{
					 isedit=true;
					 edit.setText(getString(R.string.time_list_complete));
				 }
				adapter.notifyDataSetChanged();
			}
		});
		new_time.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the new-task screen with request code 1. onActivityResult expects result
				// code 2 back for that request.
				if(isedit==false){
					Intent intent=new Intent(TimeListActivity.this,TimeSettingActivity.class);
					startActivityForResult(intent,1);
			    }else{
			    	Toast.makeText(TimeListActivity.this, getString(R.string.time_list_finish_editing),Toast.LENGTH_SHORT).show();
			    }
			}
		});
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Looks up the row's device buffer and passes it, with the row's record index and
				// device details, to TimeUpdateActivity. The loop keeps the last buffer whose
				// token matches.
				if(ismove==false){
				if(setTimeInfo!=null&&setTimeInfo.size()>0){
				String deviceToken=setTimeInfo.get(position).getDeviceToken();
				byte[] strbyte=null;
				//循环指令表，判断这个设备是否有指令
				for(int m=0;m<timeTaskInfo.size();m++)
	            {
            		if(timeTaskInfo.get(m).getDeviceToken().equals(deviceToken))
            		{
            			strbyte=timeTaskInfo.get(m).getTimeInfo();
            		}
            	}
        	    Intent intent=new Intent(TimeListActivity.this,TimeUpdateActivity.class);
        	    // The strbyte extra stays null when no cached buffer exists for the device.
        	    intent.putExtra("strbyte", strbyte);
				intent.putExtra("num", setTimeInfo.get(position).getNum());
				intent.putExtra("which", position);
				intent.putExtra("ipAddress", setTimeInfo.get(position).getIPAddress());
				intent.putExtra("deviceName", setTimeInfo.get(position).getName());
				intent.putExtra("deviceToken", setTimeInfo.get(position).getDeviceToken());
				intent.putExtra("password", setTimeInfo.get(position).getPassword());
				// Request code 10 pairs with result code 10 in onActivityResult.
				startActivityForResult(intent,10);
				}
				}
				ismove=false;
			}
        });
        
    
	}
	/**
	 * Copies the current password and name of each row's device from DeviceListActivity.arrayList,
	 * matched by token. Rows whose token is not in that list keep their old values.
	 */
	protected void onResume() {
		if(return_flag==false)
		{
			 for(int i=0;i<setTimeInfo.size();i++)
	        {
	        	 for (int j=0;j<DeviceListActivity.arrayList.size();j++)
	        	 {
					if(setTimeInfo.get(i).getDeviceToken().equals(DeviceListActivity.arrayList.get(j).getDeviceToken()))
					{
						String pass1=DeviceListActivity.arrayList.get(j).getDevicePassword();
						setTimeInfo.get(i).setPassword(pass1);
						String name=DeviceListActivity.arrayList.get(j).getDeviceName();
    					setTimeInfo.get(i).setName(name);
    					break;
					}
	        	 }
	        	
	        }
		adapter.notifyDataSetChanged();
		}
		// Reset here so only the onResume that directly follows a result is skipped.
		return_flag=false;
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Stops the timer thread that backs the double-back exit window.
		tExit.cancel();
		super.onDestroy();
	}
	//获取设备响应的时间定时信息
    private Response getTime(final String address,String password) 
    {
        // Returns null for a missing address, a 5-second timeout or any of the caught exceptions.
        // getTimeBegin treats a null result as a connection timeout.
        Request request = new Request(CoAP.Code.GET);
        Response result=null;
        try {
			if (address == null || address.length() <= 0) {
				return null;
			}
			String url = address;
			// An address ending in "/s0?" has that path replaced by "/crontab?". Any other address
			// gets PublicInfo.end2 appended. Either way, "k=" and the password follow, so the
			// address must already end ready for a query parameter.
			if (url.endsWith("/s0?"))
				url = url.replace("/s0?", "/crontab?");
			else {
				url += PublicInfo.end2;
			}
			url = url + "k=" + password; // 口令
			request.setURI(url);
			request.send();
			// Blocks the calling worker thread for up to 5000 ms. This method must never run on
			// the UI thread.
			result = request.waitForResponse(5000);
		} catch (InterruptedException e) {
			Log.i("===device===", "InterruptedException:" + e.toString());
		} catch (NullPointerException e) {
			Log.i("===device===", "NullPointerException:" + e.toString());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.i("===device===", "IllegalArgumentException:" + e.toString());
			e.printStackTrace();
		}
        return result;
    }
    //接收到异一个返回的定时信息后，加入到定时信息队列中去
    private void addTimeInfo(byte[] substr,String DeviceName,String DeviceToken,String ipAddress,String password,int i)
    {
    	// Decodes one 16-byte record: byte 0 holds the weekdays plus the enable bit, bytes 1 and 2
    	// the hour and minute, byte 3 the action (zero means off), and bytes 4–5 the delay in
    	// little-endian order.
    	SetTimeInfo info=new SetTimeInfo();
        // Byte 0 is stored as the signed byte, so a value with the enable bit set is negative.
        // getView compares against (byte) casts for this reason.
        info.setWeek(substr[0]);
        //星期一到星期日定时组合
        if((substr[0]&(this.enable_val))==this.enable_val)
        {
        	info.setOpen(true);
        }
        else 
        {
        	info.setOpen(false);
        }
        //执行时间
        info.setHour(substr[1]);
        info.setMinute(substr[2]);
        //执行动作
        if(substr[3]==0)
        {
        	info.setAction(false);
        }
        else
        {
        	info.setAction(true);
        }
        //延时分钟数（低位）
        int low=substr[4]&0xff;
        //延时时间（高位）
        int high=substr[5]&0xff;
        //总共延时时间
        int delay=high*256+low;
        // Example: low byte 0x2C (44) and high byte 0x01 give 256 + 44 = 300 minutes, which
        // getView shows as 5 hours.
        info.setDelay(delay);
        info.setName(DeviceName);
        info.setDeviceToken(DeviceToken);
        info.setIPAddress(ipAddress);
        info.setPassword(password);
        // i is the record's index in the device buffer; deletes and switch toggles use num*16 to
        // find its bytes.
        info.setNum(i);
        setTimeInfo.add(info);
    }
	/**
	 * Handles the results of both screens. return_flag is set for every result, so the next
	 * onResume skips its refresh.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        return_flag=true;
		// A new task is appended as a row. Its device buffer is replaced by the returned "inBuff",
		// or added when the device has no entry yet.
		if(requestCode==1&&resultCode==2){
			 SetTimeInfo ItemInfo=new SetTimeInfo();
	        TimeTaskInfo DeviceTimeInfo=new TimeTaskInfo();
	        ItemInfo.setWeek(data.getIntExtra("week", 0));//星期一到星期日定时组合
	        if((data.getIntExtra("week", 0)&(this.enable_val))==this.enable_val)
	        {
	        	ItemInfo.setOpen(true);
	        }
	        else
	        {
	        	ItemInfo.setOpen(false);
	        }
	        ItemInfo.setHour(data.getIntExtra("hour", 0));
	        ItemInfo.setMinute(data.getIntExtra("minute", 0));
	        ItemInfo.setDelay(data.getIntExtra("delay", 0));
	        ItemInfo.setAction(data.getBooleanExtra("action", false));
	        ItemInfo.setName(data.getStringExtra("deviceName"));
	        ItemInfo.setDeviceToken(data.getStringExtra("deviceToken"));
	        ItemInfo.setIPAddress(data.getStringExtra("ipAddress"));
	        ItemInfo.setPassword(data.getStringExtra("password"));
	        ItemInfo.setNum(data.getIntExtra("num", 0));
	        
	        DeviceTimeInfo.setDeviceToken(data.getStringExtra("deviceToken"));
	        // The same device token must never get two timeTaskInfo entries, because lookups
	        // elsewhere stop at or keep a single match.
	        DeviceTimeInfo.setTimeInfo(data.getByteArrayExtra("inBuff"));
	        setTimeInfo.add(ItemInfo);
	        boolean flag=false;
	        if(timeTaskInfo!=null&&timeTaskInfo.size()>0)
	        {
	        	for(int i=0;i<timeTaskInfo.size();i++)
	        	{
	        		if(timeTaskInfo.get(i).getDeviceToken().equals(data.getStringExtra("deviceToken")))
	        		{
	        			timeTaskInfo.get(i).setTimeInfo(data.getByteArrayExtra("inBuff"));
	        			flag=true;
	        			break;
	        		}
	        	}
	        }
	        if(flag==false)
	        {
	        	timeTaskInfo.add(DeviceTimeInfo);
	        }
	        adapter.notifyDataSetChanged();
		}
		// An edited task comes back with old and new device details. position is the row index,
		// and position_in_device is the record index within the buffer that is decoded.
		if(requestCode==10&&resultCode==10){
			String oldDeviceToken=data.getStringExtra("oldDeviceToken");
			String oldIpAddress=data.getStringExtra("oldIpAddress");
			String oldPassword=data.getStringExtra("oldPassword");
			String olddeviceName=data.getStringExtra("olddeviceName");
			byte[] oldByte=data.getByteArrayExtra("oldByte");
			String newDeviceToken=data.getStringExtra("newDeviceToken");
			String newipAddress=data.getStringExtra("newipAddress");
			String newPassword=data.getStringExtra("newPassword");
			String newDeviceName=data.getStringExtra("newDeviceName");
			byte[] newByte=data.getByteArrayExtra("newByte");
			int position_in_device=data.getIntExtra("position_in_device", 0);
			int position=data.getIntExtra("position", 0);
			// An empty new token means the row is rebuilt from the old device's returned buffer.
			// That buffer also replaces the cached one. The empty check needs newDeviceToken to be
			// non-null.
			if(newDeviceToken.length()==0)//更改设备中没有定时任务
			{
				SetTimeInfo ItemInfo=new SetTimeInfo();
				// Record offsets are position_in_device*16 plus field offsets 0 to 5, the same
				// layout addTimeInfo decodes.
				ItemInfo.setWeek(oldByte[position_in_device*16]);//星期一到星期日定时组合
		        if((oldByte[position_in_device*16]&(this.enable_val))==this.enable_val)
		        {
		        	ItemInfo.setOpen(true);
		        }
		        else
		        {
		        	ItemInfo.setOpen(false);
		        }
		        ItemInfo.setHour(oldByte[position_in_device*16+1]);
		        ItemInfo.setMinute(oldByte[position_in_device*16+2]);
		        //执行动作
		        if(oldByte[position_in_device*16+3]==0)
		        {
		        	ItemInfo.setAction(false);
		        }
		        else
		        {
		        	ItemInfo.setAction(true);
		        }
		        //延时分钟数（低位）
		        int low=oldByte[position_in_device*16+4]&0xff;
		        //延时时间（高位）
		        int high=oldByte[position_in_device*16+5]&0xff;
		        //总共延时时间
		        int delay=high*256+low;
		        ItemInfo.setDelay(delay);
		        ItemInfo.setName(olddeviceName);
		        ItemInfo.setDeviceToken(oldDeviceToken);
		        ItemInfo.setIPAddress(oldIpAddress);
		        ItemInfo.setPassword(oldPassword);
		        ItemInfo.setNum(position_in_device);
		        // Removing and inserting at position keeps the row in the same place in the list.
		        setTimeInfo.remove(position);
		        setTimeInfo.add(position, ItemInfo);
		        // Drops the old device's cached buffer so that the buffer added next is the only
		        // entry for that token.
		        for(int i=0;i<timeTaskInfo.size();i++)
	            {
	            	if(timeTaskInfo.get(i).getDeviceToken().equals(oldDeviceToken))
	            	{
	            		timeTaskInfo.remove(i);
	            		break;
	            	}
	            }
		        TimeTaskInfo newInfo=new TimeTaskInfo();
		        newInfo.setDeviceToken(oldDeviceToken);
		        newInfo.setTimeInfo(oldByte);
		        timeTaskInfo.add(newInfo);
		        adapter.notifyDataSetChanged();
			}
			else
	        {
				// The row now belongs to the new device and is decoded from newByte at
				// position_in_device.
				SetTimeInfo ItemInfo=new SetTimeInfo();
				ItemInfo.setWeek(newByte[position_in_device*16]);//星期一到星期日定时组合
		        if((newByte[position_in_device*16]&(this.enable_val))==this.enable_val)
		        {
		        	ItemInfo.setOpen(true);
		        }
		        else
		        {
		        	ItemInfo.setOpen(false);
		        }
		        ItemInfo.setHour(newByte[position_in_device*16+1]);
		        ItemInfo.setMinute(newByte[position_in_device*16+2]);
		        //执行动作
		        if(newByte[position_in_device*16+3]==0)
		        {
		        	ItemInfo.setAction(false);
		        }
		        else
		        {
		        	ItemInfo.setAction(true);
		        }
		        //延时分钟数（低位）
		        int low=newByte[position_in_device*16+4]&0xff;
		        //延时时间（高位）
		        int high=newByte[position_in_device*16+5]&0xff;
		        //总共延时时间
		        int delay=high*256+low;
		        ItemInfo.setDelay(delay);
		        ItemInfo.setName(newDeviceName);
		        ItemInfo.setDeviceToken(newDeviceToken);
		        ItemInfo.setIPAddress(newipAddress);
		        ItemInfo.setPassword(newPassword);
		        ItemInfo.setNum(position_in_device);
		        // The row's previous record index is read before the row is replaced; it drives
		        // the renumbering of the old device's rows below.
		        int oldNum=setTimeInfo.get(position).getNum();
		        setTimeInfo.remove(position);
		        setTimeInfo.add(position, ItemInfo);
			    
		        // Removes every cached buffer for either token. i-- keeps the loop from skipping
		        // the entry that shifts into the removed slot.
		        for(int i=0;i<timeTaskInfo.size();i++)
	            {
	            	if(timeTaskInfo.get(i).getDeviceToken().equals(oldDeviceToken)||
	            			timeTaskInfo.get(i).getDeviceToken().equals(newDeviceToken))
	            	{
	            		timeTaskInfo.remove(i);
	            		i--;
	            	}
	            }
		        // When the old device still has tasks, its buffer is cached again, and its rows
		        // after the moved record move down by one. Example: old records 0, 1 and 2 with
		        // record 1 moved leave records 0 and 1.
		        if(oldByte!=null)
		        {
		        	TimeTaskInfo newInfo=new TimeTaskInfo();
			        newInfo.setDeviceToken(oldDeviceToken);
			        newInfo.setTimeInfo(oldByte);
			        timeTaskInfo.add(newInfo);
			        for(int i=0;i<setTimeInfo.size();i++)
			        {
			        	if(setTimeInfo.get(i).getDeviceToken().equals(oldDeviceToken)&&setTimeInfo.get(i).getNum()>oldNum)
    					{
			        		setTimeInfo.get(i).setNum(setTimeInfo.get(i).getNum()-1);
    					}
			        }
		        }
		        // The new device's buffer is always cached, even when both tokens are the same,
		        // since both were removed above.
		        TimeTaskInfo newInfo=new TimeTaskInfo();
		        newInfo.setDeviceToken(newDeviceToken);
		        newInfo.setTimeInfo(newByte);
		        timeTaskInfo.add(newInfo);
		        adapter.notifyDataSetChanged();
	        }
			super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Draws one row per setTimeInfo entry. getItem and getItemId just return the position.
	 */
	class ListViewAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return setTimeInfo.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new holder is filled on every call, even for a recycled view, so views and
			// listeners always match the current position.
			ViewHolder holder=new ViewHolder();
			if(convertView==null){
				convertView=LayoutInflater.from(TimeListActivity.this).inflate(R.layout.time_list_item, null);
			}
			final View showView = convertView.findViewById(R.id.show_item);
			final View hideView = convertView.findViewById(R.id.hide_item);
			// Both layers are moved back to their resting X so a recycled row that was slid open
			// shows closed.
			ViewHelper.setTranslationX(showView, 0);
			ViewHelper.setTranslationX(hideView, 0);
			holder.tv1=(TextView) convertView.findViewById(R.id.time_list_text_time);
			holder.tv2=(TextView) convertView.findViewById(R.id.time_list_text_delay);
			holder.tv3=(TextView) convertView.findViewById(R.id.time_list_text_repeat);
			holder.tv4=(TextView) convertView.findViewById(R.id.time_list_text_action);
			holder.tv5=(TextView) convertView.findViewById(R.id.time_list_text_name);
			holder.cb=(ImageView) convertView.findViewById(R.id.time_list_checkbox_checked);
			holder.delete_image=(ImageView) convertView.findViewById(R.id.time_list_imageview_delete);
			holder.delete_slide=(TextView) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
			//获取时区信息，包括是否实行夏令时
			Calendar cal = Calendar.getInstance();
		    // Reads the current zone and daylight offsets in milliseconds for today's date.
		    int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		    int dstOffset = cal.get(Calendar.DST_OFFSET);
		    cal.set(Calendar.HOUR_OF_DAY, setTimeInfo.get(position).getHour());
			cal.set(Calendar.MINUTE, setTimeInfo.get(position).getMinute());
			//时区转换前时间
			int before_change=cal.get(Calendar.DAY_OF_WEEK);
			// The stored hour and minute are treated as UTC and shifted to local time. Example at
			// UTC+8 (28,800,000 ms): a stored 20:30 becomes 04:30 on the next day.
			cal.add(Calendar.MILLISECOND,zoneOffset+dstOffset);
			//时区转换后时间
			int after_change=cal.get(Calendar.DAY_OF_WEEK);
			// The change in DAY_OF_WEEK is folded into the range -1 to +1. Saturday (7) to Sunday
			// (1) gives -6, which becomes +1; Sunday to Saturday gives +6, which becomes -1.
			int offset=after_change-before_change;
			if(offset>1)offset-=7;else if(offset<-1)offset+=7;//星期六与星期日之间跨周时修正偏移方向
			// Shows the converted local hour and minute, padded to two digits by df.
			holder.tv1.setText(df.format(cal.get(Calendar.HOUR_OF_DAY))+":"+df.format(cal.get(Calendar.MINUTE)));
			int the_time=setTimeInfo.get(position).getDelay();
			String show_delay="";
			if(the_time>0)
			{
				// Splits the delay minutes into hours and minutes with singular and plural labels,
				// and leaves out a part that is zero. Example: 61 gives "1 hour 1 minute", and 120
				// gives "2 hours" with no minute part.
				int delay_hour=the_time/60;
				int delay_minute=the_time%60;
				if(delay_hour>1)
				{
					show_delay=show_delay+delay_hour+" "+getString(R.string.time_list_hours);
				}
				else if(delay_hour==1)
				{
					show_delay=show_delay+delay_hour+" "+getString(R.string.time_list_hour);
				}
				if(delay_minute>1)
				{
					if(show_delay.length()>0)
						show_delay=show_delay+" "+delay_minute+" "+getString(R.string.time_list_minutes);
					else
						show_delay=show_delay+delay_minute+" "+getString(R.string.time_list_minutes);
				}
				else if(delay_minute==1)
				{
					if(show_delay.length()>0)
						show_delay=show_delay+" "+delay_minute+" "+getString(R.string.time_list_minute);
					else
						show_delay=show_delay+delay_minute+" "+getString(R.string.time_list_minute);
				}
			}
			// The delay text only appears for a positive delay. Otherwise the field is cleared,
			// because the view may be recycled.
			if(the_time>0)
			{
				   if(setTimeInfo.get(position).isAction())
				   {
					   holder.tv2.setText(getString(R.string.time_list_timing_on)+" "+show_delay+" "+getString(R.string.time_list_minutes_off));
				   }
				   else if(!setTimeInfo.get(position).isAction())
				   {
					   holder.tv2.setText(getString(R.string.time_list_timing_off)+" "+show_delay+" "+getString(R.string.time_list_minutes_on));
				   }
				
			}
			else
			{
				holder.tv2.setText("");
			}
			// Week values are matched as signed bytes: all seven day bits, with or without the
			// enable bit, count as every day. No day bits count as no repeat.
			int day=setTimeInfo.get(position).getWeek();
			String str3="";
			if(day==(byte)0xff||day==(byte)0x7f){
				str3=getString(R.string.time_setting_every_day);
			}
			else if(day==(byte)0x80||day==(byte)0x00)
			{
				str3=getString(R.string.time_list_no_rep);
			}
			else
			{   
				// When local time lands on the next day, each stored day bit is shown as the
				// following weekday; for example, the Sunday bit is shown as Monday.
				if(offset>0)//向未来一天偏移
				{
					if((sunday_val&day)==sunday_val)
	                {
						str3=str3+getString(R.string.time_list_monday);
	                }
					if((monday_val&day)==monday_val)
	                {
						str3=str3+getString(R.string.time_list_tuesday);
	                }
					if((tuesday_val&day)==tuesday_val)
	                {
						str3=str3+getString(R.string.time_list_wednesday);
	                }
					if((wednesday_val&day)==wednesday_val)
	                {
						str3=str3+getString(R.string.time_list_thursday);
	                }
					if((thursday_val&day)==thursday_val)
	                {
						str3=str3+getString(R.string.time_list_friday);
	                }
					if((friday_val&day)==friday_val)
	                {
						str3=str3+getString(R.string.time_list_saturday);
	                }
					if((saturday_val&day)==saturday_val)
	                {
						str3=str3+getString(R.string.time_list_sunday);
	                }
				}
				else if(offset==0)
				{
					if((monday_val&day)==monday_val)
	                {
						str3=str3+getString(R.string.time_list_monday);
	                }
					if((tuesday_val&day)==tuesday_val)
	                {
						str3=str3+getString(R.string.time_list_tuesday);
	                }
					if((wednesday_val&day)==wednesday_val)
	                {
						str3=str3+getString(R.string.time_list_wednesday);
	                }
					if((thursday_val&day)==thursday_val)
	                {
						str3=str3+getString(R.string.time_list_thursday);
	                }
					if((friday_val&day)==friday_val)
	                {
						str3=str3+getString(R.string.time_list_friday);
	                }
					if((saturday_val&day)==saturday_val)
	                {
						str3=str3+getString(R.string.time_list_saturday);
	                }
					if((sunday_val&day)==sunday_val)
	                {
						str3=str3+getString(R.string.time_list_sunday);
	                }
				}
				else if(offset<0)//向过去一天偏移
				{
					// When local time lands on the previous day, each stored day bit is shown as
					// the weekday before it; for example, the Monday bit is shown as Sunday.
					if((tuesday_val&day)==tuesday_val)
	                {
						str3=str3+getString(R.string.time_list_monday);
	                }
					if((wednesday_val&day)==wednesday_val)
	                {
						str3=str3+getString(R.string.time_list_tuesday);
	                }
					if((thursday_val&day)==thursday_val)
	                {
						str3=str3+getString(R.string.time_list_wednesday);
	                }
					if((friday_val&day)==friday_val)
	                {
						str3=str3+getString(R.string.time_list_thursday);
	                }
					if((saturday_val&day)==saturday_val)
	                {
						str3=str3+getString(R.string.time_list_friday);
	                }
					if((sunday_val&day)==sunday_val)
	                {
						str3=str3+getString(R.string.time_list_saturday);
	                }
					if((monday_val&day)==monday_val)
	                {
						str3=str3+getString(R.string.time_list_sunday);
	                }
				}
				// The last character of the joined day labels is dropped. A string with no
				// matching bits is left empty.
				if(str3.length()>0)
					str3=str3.substring(0, str3.length()-1);
			}
			holder.tv3.setText(str3);
			//定时开关
			if(setTimeInfo.get(position).isOpen()==true){
				// The switch image follows the row's enable state, which is decoded from bit 0x80
				// of byte 0.
				holder.cb.setBackgroundResource(R.drawable.flip_open);
			}else{
				holder.cb.setBackgroundResource(R.drawable.flip_chose);
			}
			//执行动作分为开和关
			if(setTimeInfo.get(position).isAction()==true)
			{
				holder.tv4.setText(getString(R.string.time_list_on));
			}
			else
			{
				holder.tv4.setText(getString(R.string.time_list_off));
			}
			//定时任务对应设备的名字
			holder.tv5.setText(setTimeInfo.get(position).getName());
			// Visibility is set on every call because recycled views keep the previous row's
			// state.
			if(isedit==true){
				holder.delete_image.setVisibility(View.VISIBLE);
			}else{
				holder.delete_image.setVisibility(View.GONE);
			}
			holder.delete_image.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Removes the row's 16-byte record from a copy of its device buffer and sends
					// the shorter buffer to the device. The row itself is only dropped when
					// MyHandler gets 2.04.
					if(delete_flag==true)
					{
					if(setTimeInfo!=null&&setTimeInfo.size()>0){
						delete_flag=false;
					String deviceToken=setTimeInfo.get(position).getDeviceToken();
					byte[] strbyte=null;
					int n=0;
					//循环指令表，判断这个设备是否有指令
					for(int m=0;m<timeTaskInfo.size();m++)
		            {
	            		// n ends as the index of the last buffer whose token matches. MyHandler
	            		// uses n to update or remove that buffer.
	            		if(timeTaskInfo.get(m).getDeviceToken().equals(deviceToken))
	            		{
	            			strbyte=timeTaskInfo.get(m).getTimeInfo();
	            			n=m;
	            		}
	            	}
	                int theNum=setTimeInfo.get(position).getNum();
	                // Example: a 48-byte buffer with theNum 1 cuts bytes 16–31, joining 0–15 and
	                // 32–47 into 32 bytes. The first and last records each need only one copy.
	                if(strbyte!=null&&strbyte.length>16)
	                {
	                	int starti=theNum*16;
	 	                int endi=(theNum+1)*16-1;
	 	                byte[] submitbyte=new byte[strbyte.length-16];
	                	if(starti==0)
	                	{
	                	   System.arraycopy(strbyte, endi+1, submitbyte, 0, submitbyte.length);
	                	}
	                	else if(endi==strbyte.length-1)
	                	{
	                		System.arraycopy(strbyte, 0, submitbyte, 0, submitbyte.length);
	                	}
						else
						{
							System.arraycopy(strbyte, 0, submitbyte, 0, starti);
							System.arraycopy(strbyte, endi+1, submitbyte, starti, strbyte.length-endi-1);
						}
	                	strbyte=new byte[submitbyte.length];
		                System.arraycopy(submitbyte, 0, strbyte, 0, submitbyte.length);
	                }
	                else if(strbyte!=null&&strbyte.length==16)
	                {
	                	// Deleting a device's only record sends a null buffer. MyHandler then
	                	// removes the device's cached entry instead of replacing it.
	                	strbyte=null;
	                }
	                // The delete starts only when HttpMethod.hasInternet reports a connection and
	                // the row has an address. Without a connection, the flag is restored and a
	                // toast is shown.
	                if(HttpMethod.hasInternet(TimeListActivity.this)){
	                	if(setTimeInfo.get(position).getIPAddress()!=null&&setTimeInfo.get(position).getIPAddress().length()>0){
	                	MyHandler handler=new MyHandler();
	                	DeleteTimeThread myThread = new DeleteTimeThread(TimeListActivity.this, handler,setTimeInfo.get(position).getPassword(),strbyte,n,position,theNum);
						myThread.doStart(setTimeInfo.get(position).getIPAddress());
	                	}
	                }else{
	                	delete_flag=true;
	                	Toast.makeText(TimeListActivity.this, getString(R.string.device_connect_to_network),Toast.LENGTH_SHORT).show();
	                }
			    }
				}
				}
			});
			// The slide-out delete button runs the same delete steps as the edit-mode icon.
			holder.delete_slide.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(delete_flag==true)
					{
					if(setTimeInfo!=null&&setTimeInfo.size()>0){
						delete_flag=false;
					String deviceToken=setTimeInfo.get(position).getDeviceToken();
					byte[] strbyte=null;
					int n=0;
					//循环指令表，判断这个设备是否有指令
					for(int m=0;m<timeTaskInfo.size();m++)
		            {
	            		if(timeTaskInfo.get(m).getDeviceToken().equals(deviceToken))
	            		{
	            			strbyte=timeTaskInfo.get(m).getTimeInfo();
	            			n=m;
	            		}
	            	}
	                int theNum=setTimeInfo.get(position).getNum();
	                if(strbyte!=null&&strbyte.length>16)
	                {
	                	int starti=theNum*16;
	 	                int endi=(theNum+1)*16-1;
	 	                byte[] submitbyte=new byte[strbyte.length-16];
	                	if(starti==0)
	                	{
	                	   System.arraycopy(strbyte, endi+1, submitbyte, 0, submitbyte.length);
	                	}
	                	else if(endi==strbyte.length-1)
	                	{
	                		System.arraycopy(strbyte, 0, submitbyte, 0, submitbyte.length);
	                	}
						else
						{
							System.arraycopy(strbyte, 0, submitbyte, 0, starti);
							System.arraycopy(strbyte, endi+1, submitbyte, starti, strbyte.length-endi-1);
						}
	                	strbyte=new byte[submitbyte.length];
		                System.arraycopy(submitbyte, 0, strbyte, 0, submitbyte.length);
	                }
	                else if(strbyte!=null&&strbyte.length==16)
	                {
	                	strbyte=null;
	                }
	                if(HttpMethod.hasInternet(TimeListActivity.this)){
	                	if(setTimeInfo.get(position).getIPAddress()!=null&&setTimeInfo.get(position).getIPAddress().length()>0){
	                	MyHandler handler=new MyHandler();
	                	DeleteTimeThread myThread = new DeleteTimeThread(TimeListActivity.this, handler,setTimeInfo.get(position).getPassword(),strbyte,n,position,theNum);
						myThread.doStart(setTimeInfo.get(position).getIPAddress());
	                	}
	                }else{
	                	delete_flag=true;
	                	Toast.makeText(TimeListActivity.this, getString(R.string.device_connect_to_network),Toast.LENGTH_SHORT).show();
	                }
			    }
				}
				}
			});
			// Toggles the row's enable bit and sends the whole buffer through SetTimeThread.
			// MyHandler case 1 flips the stored state only after 2.04.
			holder.cb.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String deviceToken=setTimeInfo.get(position).getDeviceToken();
					byte[] strbyte=null;
					int n=0;
					for(int m=0;m<timeTaskInfo.size();m++)
		            {
	            		if(timeTaskInfo.get(m).getDeviceToken().equals(deviceToken))
	            		{
	            			strbyte=timeTaskInfo.get(m).getTimeInfo();
	            			n=m;
	            		}
	            	}
	                int theNum=setTimeInfo.get(position).getNum();
					Log.i("===outer===", "状态1："+(setTimeInfo.get(position).isOpen()));
					// Works on a clone so the cached buffer stays unchanged if the device rejects
					// the change or never answers.
					strbyte=strbyte.clone();
					if(setTimeInfo.get(position).isOpen()==false){
						// Sets bit 0x80 when the task is off and clears it when it is on; the
						// other bits of byte 0 are kept.
						strbyte[theNum*16]=(byte)(strbyte[theNum*16]|(byte)0x80);
					}
					else
					{
						strbyte[theNum*16]=(byte)(strbyte[theNum*16]&(byte)0x7f);
					}
					if(HttpMethod.hasInternet(TimeListActivity.this)){
	                	if(setTimeInfo.get(position).getIPAddress()!=null&&setTimeInfo.get(position).getIPAddress().length()>0){
	                		MyHandler handler=new MyHandler();
	                		SetTimeThread myThread = new SetTimeThread(TimeListActivity.this, handler,setTimeInfo.get(position).getPassword(),strbyte,n,position,0);
							myThread.doStart(setTimeInfo.get(position).getIPAddress());
	                	}
	                }else{
	                	Toast.makeText(TimeListActivity.this, getString(R.string.device_connect_to_network),Toast.LENGTH_SHORT).show();
	                }
				}
			});
			
			return convertView;
		}
	}
	/**
	 * Holds the views of one row. getView refills it on every call.
	 */
	private final class ViewHolder{
    	public TextView tv1;
    	public TextView tv2;
    	public TextView tv3;
    	public TextView tv4;
    	public TextView tv5;
    	public ImageView cb;
    	public ImageView delete_image;
    	public TextView delete_slide;
	}
	/**
	 * Receives the results of the toggle (what 1) and delete (what 2) requests on the UI thread;
	 * what 0 is a timeout.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// A timeout also sets delete_flag again, so a stuck delete does not block later
			// deletes.
			switch(msg.what) {
            case 0://连接超时
				Toast.makeText(TimeListActivity.this,getString(R.string.device_no_response),Toast.LENGTH_SHORT).show();
				delete_flag=true;
                break;
			case 1:
				Bundle bundle=msg.getData();
				String result=bundle.getString("result");
				byte[] strbyte1=bundle.getByteArray("inBuff");
				int position_in_device_list=bundle.getInt("position_in_device_list");
                int position_in_list=bundle.getInt("position_in_list");	
    			// Characters 4–7 of the result text are read as the CoAP response code. Shorter or
    			// null results change nothing, but still trigger a redraw.
    			if(result!=null&&result.length()>7)
    			{
    	            String subStr=result.substring(4,8);
    	            if(subStr.equals("4.04"))//4.04无响应
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.device_offline),Toast.LENGTH_SHORT).show();
			        	Log.i("ACK", "4.04无响应");
    	            }
    	            else if(subStr.equals("4.01"))//4.01未授权
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.delete_tab_oldpassworderror),Toast.LENGTH_SHORT).show();
    	            }
    	            else if(subStr.equals("4.03"))//4.03禁止外网访问
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.device_locked),Toast.LENGTH_SHORT).show();
			        	Log.i("ACK", "4.03禁止外网访问");
    	            }
                    else if(subStr.equals("2.04"))
    	            {
    	            	// Takes the new week byte from the returned buffer, caches that buffer for
    	            	// the device and flips the row's enable state.
    	            	setTimeInfo.get(position_in_list).setWeek(strbyte1[setTimeInfo.get(position_in_list).getNum()*16]);
    	            	timeTaskInfo.get(position_in_device_list).setTimeInfo(strbyte1);
    	            	if(setTimeInfo.get(position_in_list).isOpen()==true)
    	            	{
 	            		setTimeInfo.get(position_in_list).setOpen(false);
    	            	}
    	            	else
    	            	{
    	            	setTimeInfo.get(position_in_list).setOpen(true);
    	            	}
    	            }
    			}
    			adapter.notifyDataSetChanged();
		        break;
			case 2://删除定时任务
				Bundle bundle2=msg.getData();
				String delete_result=bundle2.getString("result");
				byte[] strbyte=bundle2.getByteArray("inBuff");
				int n=bundle2.getInt("n");
				int which=bundle2.getInt("which");
				int position_in_device=bundle2.getInt("position_in_device");
    			if(delete_result!=null&&delete_result.length()>7)
    			{
    	            String subStr=delete_result.substring(4,8);
    	            if(subStr.equals("4.04"))//4.04无响应
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.device_offline),Toast.LENGTH_SHORT).show();
			        	Log.i("ACK", "4.04无响应");
    	            }
    	            else if(subStr.equals("4.01"))//4.01未授权
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.delete_tab_oldpassworderror),Toast.LENGTH_SHORT).show();
    	            }
    	            else if(subStr.equals("4.03"))//4.03禁止外网访问
    	            {
    	            	Toast.makeText(TimeListActivity.this, getString(R.string.device_locked),Toast.LENGTH_SHORT).show();
			        	Log.i("ACK", "4.03禁止外网访问");
    	            }
                    else if(subStr.equals("2.04"))
    	            {
                    	// On success the row is removed first. Later rows then shift down, and
                    	// which no longer points to the deleted row.
                    	setTimeInfo.remove(which);
                    	if(strbyte!=null)
                    	{
                        	timeTaskInfo.get(n).setTimeInfo(strbyte);
                      	    // Records after the deleted one now sit 16 bytes earlier. So every row
                      	    // of the same device with a higher num moves down by one.
                      	    for(int i=0;i<setTimeInfo.size();i++)
                            {
                      		  if(setTimeInfo.get(i).getDeviceToken().equals(timeTaskInfo.get(n).getDeviceToken())&&setTimeInfo.get(i).getNum()>position_in_device)
                      		  {
                      			int m=setTimeInfo.get(i).getNum()-1;
                      			  setTimeInfo.get(i).setNum(m);	
                      		  }
                            }
                    	}
                    	else
                    	{
                    		// No buffer is left for the device, so its cache entry is removed. Any
                    		// later n indexes are shifted by this removal.
                    		timeTaskInfo.remove(n);
                    	}
                    	adapter.notifyDataSetChanged();
    	            }
    			}
    			// Set again on every delete reply, whatever the code, so the next delete can
    			// start.
    			delete_flag=true;
				break;
            }
			super.handleMessage(msg);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press only shows a toast and opens a 2-second window. A second press
		// inside the window finishes the activity and ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{ 
			if(isExist==false)
			{
				isExist=true;
				Toast.makeText(this, getString(R.string.device_list_exist), Toast.LENGTH_SHORT).show();
				if(tExit != null){
					if(exitTimerTask != null){
						exitTimerTask.cancel();
					}
					exitTimerTask = new ExitTimerTask();
					// Any earlier pending task is cancelled first, so the window always counts
					// from the latest first press.
					tExit.schedule(exitTimerTask, 2000);
				}	
			}
			else
			{
				isExist=false;
				finish();
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs one device query off the UI thread and posts the outcome to myHandler with the device's
	 * details attached.
	 */
	class getTimeBegin implements Runnable{
    	Entitys.DeviceInfo itemInfo;
    	public getTimeBegin(Entitys.DeviceInfo itemInfo) {
    		this.itemInfo = itemInfo;
    		
        }
    	
		@Override
		public void run() {
	        // Blocks for up to 5 seconds inside getTime.
	        Response result=getTime(itemInfo.getDeviceIpAddress(),itemInfo.getDevicePassword());
	        byte[] ack_info_byte=null;
	        Message msg1=new Message();
	        if(result==null)
	        {
	        	msg1.what=0;//连接超时
	        }
	        else
	        {
	        	msg1.what=1;
	        	String ack_str=result.toString();
	        	// The payload is kept only for a 2.05 reply. Any other code still posts what 1,
	        	// but with a null result.
	        	if(ack_str!=null&&ack_str.length()>7)
                {
                	String subStr=ack_str.substring(4,8);
                	if(subStr.equals("2.05"))//2.05有返回内容
                	{
                		ack_info_byte=result.getPayload();
                	}
                }
	        }
	        Bundle bundle=new Bundle();
			// The payload travels under "result" alongside the device's token, name, address and
			// password, which myHandler copies into each row.
			bundle.putByteArray("result", ack_info_byte);
			bundle.putString("DeviceToken",itemInfo.getDeviceToken());
			bundle.putString("DeviceName",itemInfo.getDeviceName());
			bundle.putString("ipAddress",itemInfo.getDeviceIpAddress());
			bundle.putString("password", itemInfo.getDevicePassword());
			msg1.setData(bundle);
			TimeListActivity.this.myHandler.sendMessage(msg1);
		}
	}
	
	/**
	 * Created as a field initializer, so it exists before onCreate starts the worker threads that
	 * post to it. Messages with what 0 are ignored here.
	 */
	private Handler myHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1://定时信息
				Bundle bundle=msg.getData();
				byte[] result=bundle.getByteArray("result");
				String DeviceName=bundle.getString("DeviceName");
				String DeviceToken=bundle.getString("DeviceToken");
				String ipAddress=bundle.getString("ipAddress");
				String password=bundle.getString("password");
				// Caches the whole payload for the device, then decodes each full 16-byte block as
				// one row. Example: 40 bytes give records 0 and 1, and the trailing 8 bytes are
				// ignored.
				if(result!=null&&result.length>0)
				{
	                int j=result.length;
	                Entitys.TimeTaskInfo info=new Entitys.TimeTaskInfo();
	                info.setDeviceToken(DeviceToken);
	                info.setTimeInfo(result);
	                timeTaskInfo.add(info);
	                for(int i=0;i<j/16;i++)
	                {
	                	byte[] substr=new byte[16];
	                	System.arraycopy(result, i*16, substr, 0, 16);
	                    addTimeInfo(substr,DeviceName,DeviceToken,ipAddress,password,i);
	                }
	                adapter.notifyDataSetChanged();
				}
				break;
            }
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Created in init and cancelled in onDestroy. It only runs the exit-window reset.
	 */
	private Timer tExit = null;
	/**
	 * Volatile because the timer thread clears it while onKeyDown reads and sets it on the UI
	 * thread.
	 */
	private volatile Boolean isExist = false;
	private ExitTimerTask exitTimerTask = null;
	
	/**
	 * Ends the double-back window by clearing isExist on the timer thread 2 seconds after a first
	 * press.
	 */
	private class ExitTimerTask extends TimerTask{
		public ExitTimerTask(){}
		@Override
		public void run() {
			isExist = false;
		}
		
	}

}
