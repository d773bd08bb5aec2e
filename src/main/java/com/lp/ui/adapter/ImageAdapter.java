/*
 * Feeds a list or grid of square thumbnails from the shared PublicInfo.imagesID resource array,
 * one ImageView per entry. getCount, getItem and getView all index that same static array, so its
 * length is the item count and every position must stay below it.
 */
package com.lp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lp.util.PublicInfo;

/**
 * 
 * @Description: 图片资源适配器
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private int itemWidth;

	//载入上下文，图片单位宽度
	public ImageAdapter(Context context, int itemWidth) {
		this.context = context;
		this.itemWidth = itemWidth;
	}

/**
 * 返回像列表项个数
 */
@Override
public int getCount() {
	return PublicInfo.imagesID.length;
}

/**
 *得到列表像项
 */
@Override
public Object getItem(int position) {
	return PublicInfo.imagesID[position];
}

/**
 * 返回列表项id
 */
@Override
public long getItemId(int position) {
	return position;
}

/**
 * @Description：为所有列表像项设定样式
 */
@Override
public View getView(int position, View convertView, ViewGroup parent) {
	// A recycled view keeps the size and scale type it was given when first built, so only the
	// image resource changes per position; for itemWidth 120 each new cell is 100 by 100 pixels.
	ImageView image;
	// 如果View对象未实例化
	if (convertView == null) {
		// 将图片作为图片列表项View
		image = new ImageView(context);
		// 指定该图片View对项的宽高
		image.setLayoutParams(new AbsListView.LayoutParams(itemWidth - 20,
				itemWidth - 20));
		// 设定伸缩模型
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);

	} else {
		// 直接使用原始对象
		image = (ImageView) convertView;
	}
	// 为图片项设定图像
	image.setImageResource(PublicInfo.imagesID[position]);

	return image;
}
}
