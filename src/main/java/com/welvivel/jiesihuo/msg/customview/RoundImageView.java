/*
 * ImageView subclass that changes no behaviour; its three constructors pass straight through, so
 * it can be made in code or inflated from layout XML.
 */
package com.welvivel.jiesihuo.msg.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 头像及聊天图片控件
 */
public class RoundImageView extends ImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
