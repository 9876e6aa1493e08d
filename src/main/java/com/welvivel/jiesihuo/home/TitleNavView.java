/*
 * Binds three views inside a title bar layout. One shared click handler reports the left button as
 * onBack and the right button as onTopRightEvent to the given TitleListener.
 */
package com.welvivel.jiesihuo.home;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.jiesihuo.R;

/**
 * 页面顶部的标题栏：左边返回，中间标题，右边按钮
 */
public class TitleNavView implements View.OnClickListener {
	private Button leftBtn;
	private TextView titleTv;
	private Button rightBtn;
	private TitleListener listener;

	public interface TitleListener {
		void onBack();

		void onTopRightEvent();
	}

	public TitleNavView(View titleBar, String title, TitleListener listener, boolean isShowLeft) {
		this.listener = listener;
		leftBtn = (Button) titleBar.findViewById(R.id.titleLeftBtn);
		titleTv = (TextView) titleBar.findViewById(R.id.titleTv);
		rightBtn = (Button) titleBar.findViewById(R.id.titleRightBtn);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		setTitle(title);
		setShowLeft(isShowLeft);
		// Empty text hides the right button until a caller sets some text.
		setRightBtnText("");
	}

	public void setShowLeft(boolean isShowLeft) {
		// INVISIBLE, unlike GONE, keeps the button's space in the layout.
		leftBtn.setVisibility(isShowLeft ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRightBtnText(String text) {
		rightBtn.setText(text);
		rightBtn.setVisibility(text == null || text.length() <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}

	@Override
	public void onClick(View v) {
		// The listener is called without a null check, so it must be non-null once either button
		// can be clicked.
		if (v == leftBtn) {
			listener.onBack();
		} else if (v == rightBtn) {
			listener.onTopRightEvent();
		}
	}
}
