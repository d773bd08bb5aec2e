/*
 * Grid of built-in images from which the user picks one as a device's local image. onCreate reads
 * device_token and value from the intent. initView sizes three equal columns to the screen width
 * and fills them through ImageAdapter. Tapping item n decodes PublicInfo.imagesID[n], stores it in
 * DeviceDataBase under the token and closes the screen.
 */
package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lp.ui.adapter.ImageAdapter;
import com.lp.util.DeviceDataBase;
import com.lp.util.PublicInfo;

/**
 * 
 *	本地图片集
 */
public class LocalImgActivity extends Activity {
	private RelativeLayout  backLayout;
	private GridView grid;
	private int numColums = 3;
	private int itemWidth;
	private String token;
	private int value = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_nativeimg);
		if(DeviceListActivity.languageChangeFlag){
			DeviceListActivity.languageChangeFlag = false;
			Intent i = getBaseContext().
	        getPackageManager().getLaunchIntentForPackage(
	        	getBaseContext().getPackageName());
	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		token = getIntent().getStringExtra("device_token");
		value = getIntent().getIntExtra("value", 0);
		initView();
	}
	
	private void initView(){
		backLayout = (RelativeLayout) findViewById(R.id.device_native_back);
		grid = (GridView) findViewById(R.id.device_native_grid);
		// Example: a display 1080 pixels wide gives columns of 360 pixels each.
		this.itemWidth = getWindowManager().getDefaultDisplay().getWidth()
				/ numColums;
		grid.setNumColumns(numColums);
		grid.setColumnWidth(itemWidth);
		grid.setAdapter(new ImageAdapter(this, itemWidth));
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Grid position n is taken to match imagesID[n], so the adapter's order must
				// follow that array.
				final Bitmap photo = BitmapFactory.decodeResource(getResources(),
		        		PublicInfo.imagesID[position]);
				DeviceDataBase dbAdapter = new DeviceDataBase(LocalImgActivity.this);
				dbAdapter.open();
				// The image is stored only if decoding worked and the token already has a row,
				// meaning the query returns a value other than 0. Otherwise the screen just
				// closes.
				if (photo != null && dbAdapter.query_devicetoken(token) != 0) {
					dbAdapter.update_localImage(photo, token);
				}
				// The database is closed in both cases, before the screen finishes.
				dbAdapter.close();
				finish();
			}
		});
	}
}
