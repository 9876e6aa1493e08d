/*
 * A ListView with a text header for pull-to-refresh and a clickable text footer for load-more. A
 * press that starts with the list at its top is tracked, and the header text changes as the finger
 * moves. Releasing past PULL_DISTANCE fires mode 0, and a footer click fires mode 1. isLoading
 * blocks new triggers until the caller reports completion through onRefreshComplete.
 */
package com.welvivel.jiesihuo.pull.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.R;

/**
 * 下拉刷新、点击加载更多的列表
 * 列表有一个头部行(下拉刷新)和一个底部行(加载更多)，头部行占用position 0
 */
public class PullToRefreshView extends ListView {

	/** 下拉超过该距离(px)松开后刷新 */
	private static final int PULL_DISTANCE = 60;

	private static final String HEADER_NORMAL_TEXT = "下拉刷新";
	private static final String HEADER_RELEASE_TEXT = "松开刷新";
	private static final String HEADER_LOADING_TEXT = "正在刷新...";
	private static final String FOOTER_NORMAL_TEXT = "加载更多";
	private static final String FOOTER_LOADING_TEXT = "正在加载...";

	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener listener;
	private boolean isLoading = false;
	private boolean isFooterEnabled = true;
	/** 按下时的y，-1表示按下时不在列表顶部 */
	private float downY = -1;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 10dp converted to pixels and rounded, e.g. 15px at density 1.5.
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);

		headerView = new TextView(context);
		headerView.setId(R.id.pullHeaderView);
		headerView.setText(HEADER_NORMAL_TEXT);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(padding, padding, padding, padding);
		// The false flag keeps the header from being selectable as a list item.
		addHeaderView(headerView, null, false);

		// 底部行放在容器中，隐藏时不占高度
		LinearLayout footerLayout = new LinearLayout(context);
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerView = new TextView(context);
		footerView.setId(R.id.pullFooterView);
		footerView.setText(FOOTER_NORMAL_TEXT);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(padding, padding, padding, padding);
		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored while loading or disabled, so one load-more request cannot be
				// issued twice.
				if (isFooterEnabled && !isLoading) {
					startRefresh(1);
				}
			}
		});
		footerLayout.addView(footerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footerLayout, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始刷新(0)或加载更多(1)
	 */
	public void initRefresh(int mode) {
		// Lets callers start a refresh or load-more in code, with the same text and state changes
		// as a gesture.
		startRefresh(mode);
	}

	/**
	 * 刷新或加载完成
	 */
	public void onRefreshComplete(int mode) {
		// Resets both texts whatever mode is passed, and lets gestures and footer clicks trigger
		// again.
		isLoading = false;
		headerView.setText(HEADER_NORMAL_TEXT);
		footerView.setText(FOOTER_NORMAL_TEXT);
	}

	/**
	 * 底部的加载更多是否可用(显示并可点击)
	 */
	public void enableFooter(boolean enable) {
		isFooterEnabled = enable;
		// Hides only the TextView; its wrapper layout stays in the list with nothing to measure.
		footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerView.setClickable(enable);
		footerView.setEnabled(enable);
	}

	private void startRefresh(int mode) {
		Trace.d("PullToRefreshView onRefresh mode:" + mode);
		// Set before the listener runs, so a listener that calls onRefreshComplete synchronously
		// ends with the normal texts.
		isLoading = true;
		if (mode == 0) {
			// 刷新后重新从第一页开始，可以再加载更多
			enableFooter(true);
			headerView.setText(HEADER_LOADING_TEXT);
		} else {
			footerView.setText(FOOTER_LOADING_TEXT);
		}
		if (listener != null) {
			listener.onRefresh(mode);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 按下可能被子控件消费，在这里记录按下的位置
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// Recorded here because a child may consume ACTION_DOWN before onTouchEvent sees it;
			// -1 unless the header row at position 0 is the first visible one.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && !isLoading) {
				// E.g. down at y=100: moving to 170 (70 > 60) shows the release text, and moving
				// back to 150 restores the normal text.
				headerView.setText(ev.getY() - downY > PULL_DISTANCE
						? HEADER_RELEASE_TEXT : HEADER_NORMAL_TEXT);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && !isLoading) {
				// Same threshold as the move feedback; a shorter pull only restores the header
				// text.
				if (ev.getY() - downY > PULL_DISTANCE) {
					startRefresh(0);
				} else {
					headerView.setText(HEADER_NORMAL_TEXT);
				}
			}
			// Cleared so the next gesture cannot reuse a stale start point.
			downY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel restores the normal text only when no load is showing its loading text.
			if (!isLoading) {
				headerView.setText(HEADER_NORMAL_TEXT);
			}
			downY = -1;
			break;
		default:
			break;
		}
		// The superclass always gets the event, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * 刷新的回调
	 */
	public interface OnRefreshListener {

		/**
		 * @param mode 0: 刷新；1: 加载更多
		 */
		void onRefresh(int mode);
	}
}
