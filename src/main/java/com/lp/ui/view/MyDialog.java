package com.lp.ui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 配置插座时显示的对话框，样式由主题决定
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}
}
