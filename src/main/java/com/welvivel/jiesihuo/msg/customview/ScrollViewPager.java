/*
 * ViewPager subclass that changes no behaviour; its constructors pass through for use from code or
 * layout XML.
 */
package com.welvivel.jiesihuo.msg.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 浏览大图的ViewPager
 */
public class ScrollViewPager extends ViewPager {

	public ScrollViewPager(Context context) {
		super(context);
	}

	public ScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
