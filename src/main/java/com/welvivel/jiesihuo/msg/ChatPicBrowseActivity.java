/*
 * Shows chat images full-screen in a swipeable pager, starting at a chosen image. initializeData
 * reads the image path list, the start index and a top-bar flag from the launching Intent and
 * hands them to ChatBrowseAdapter. It uses the views bound in initializeViews, so views must be
 * bound first. Each page selection rewrites the one-based position label next to the total count.
 */
package com.welvivel.jiesihuo.msg;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welvivel.jiesihuo.BaseFragmentActivity;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.adapter.ChatBrowseAdapter;
import com.welvivel.jiesihuo.msg.customview.ScrollViewPager;

import java.util.ArrayList;

/**
 * @description: 浏览图片(聊天页的大图)
 */
public class ChatPicBrowseActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

	/** 要显示的图片路径集合 */
	public static final String INTENT_BROWSE_LST_KEY = "INTENT_BROWSE_LST_KEY";
	/** 要显示图片开始的位置 */
	public static final String INTENT_BROWSE_POS_KEY = "INTENT_BROWSE_POS_KEY";
	/**
	 * When false, the top layout is hidden and the same flag is passed to the adapter; a missing
	 * extra defaults to true.
	 */
	public static final String INTENT_SHOW_TOP_KEY = "INTENT_SHOW_TOP_KEY";

	/** 内容的滚动对象 */
	private ScrollViewPager mSvpPager;
	private TextView posBrowseTv;// 图片当前需要显示的位置
	private TextView countBrowseTv;// 每次要显示图片的总数
	private boolean isShowTop = true;

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.citylove_chat_pic_browse_layout);
	}


	@Override
	protected void initializeViews() {
		mSvpPager = (ScrollViewPager)this.findViewById(R.id.imagebrowser_svp_pager);
		mSvpPager.setOnPageChangeListener(this);
		
		posBrowseTv = (TextView) findViewById(R.id.posBrowseTv);
		countBrowseTv = (TextView) findViewById(R.id.countBrowseTv);
	}

	@Override
	protected void initializeData() {

		int pos = getIntent().getIntExtra(INTENT_BROWSE_POS_KEY, 0);
		ArrayList<String> imageUrls = getIntent().getStringArrayListExtra(INTENT_BROWSE_LST_KEY);
		isShowTop = getIntent().getBooleanExtra(INTENT_SHOW_TOP_KEY, true);
		if (!isShowTop) {
			findViewById(R.id.topLayout).setVisibility(View.GONE);
		}
		if (posBrowseTv != null) {
			// Shown one-based: the addition runs before the string concatenation, so pos 2 gives
			// 2+1+"" = "3", not "21".
			posBrowseTv.setText(pos+1+"");
		}
		if (imageUrls != null && countBrowseTv != null) {
			countBrowseTv.setText(imageUrls.size()+"");
		}

		ChatBrowseAdapter adapter = new ChatBrowseAdapter(this, imageUrls,isShowTop);
		mSvpPager.setAdapter(adapter);
		// Passing false jumps straight to the start page, so opening at index 3 does not scroll
		// visibly through pages 0 to 2.
		mSvpPager.setCurrentItem(pos, false);
	}




	@Override
	public void onPageScrollStateChanged(int state) {
	 
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	 
	}

	@Override
	public void onPageSelected(int pos) {
		// Unlike initializeData, this has no null check, so the layout must contain posBrowseTv.
		posBrowseTv.setText(pos+1+"");
	}
}
