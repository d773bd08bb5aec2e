package com.lp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lp.util.DeviceDataBase;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从相机("changeicon"为1)或相册(为2)取一张图片，存为该设备的图标
 */
public class ChangeIconActivity extends Activity {

	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		token = getIntent().getStringExtra("device_token");
		int changeicon = getIntent().getIntExtra("changeicon", 0);
		if (changeicon == 1) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
		} else if (changeicon == 2) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, 2);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photo = null;
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == 1 && data.getExtras() != null) {
				// 相机返回的缩略图
				photo = (Bitmap) data.getExtras().get("data");
			} else if (requestCode == 2 && data.getData() != null) {
				try {
					InputStream in = getContentResolver().openInputStream(data.getData());
					photo = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		DeviceDataBase db = new DeviceDataBase(this);
		db.open();
		if (photo != null && db.query_devicetoken(token) != 0) {
			db.update_localImage(photo, token);
		}
		db.close();
		finish();
	}
}
