/*
 * A ListView that attaches a SlideListViewTouchListener to itself on creation and passes it the
 * device's scaled paging touch slop; the only constructor takes an AttributeSet, the form used
 * when inflating from layout XML.
 */
package com.lp.ui.view;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.lp.ui.SlideListViewTouchListener;

/**
 * 
 * @Description: 可以添加左右滑动事件的listview
 */
public class SlideListView extends ListView {

	private SlideListViewTouchListener touchListener;

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		int touchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(configuration);
		touchListener = new SlideListViewTouchListener(this, touchSlop);
		setOnTouchListener(touchListener);
	}
}
