/*
 * A ViewPager of emoticon grids. When built, it asks EmoticonManager for the emoticon count and
 * makes one six-column GridView for each 24 entries. Each cell's drawable id is emo_000's id plus
 * the cell's overall index. Taps report that id and page changes report the page index to one
 * OnEmoticonTapListener. Both handlers read the listener at event time, so it can be set after
 * construction.
 */
package com.welvivel.jiesihuo.msg.customview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.tool.EmoticonManager;
import com.welvivel.jiesihuo.msg.tool.Utils;

import java.util.ArrayList;

/**
 * 表情面板：每页24个表情(6列)，共4页
 */
public class EmoticonView extends ViewPager {

	/** 第一个表情的资源id(public.xml固定为连续的id)，与EmoticonManager的表情顺序一致 */
	private static final int FIRST_EMOTICON_ID = R.drawable.emo_000;
	/** 每页的表情数 */
	private static final int PAGE_SIZE = 24;
	/** 每行的表情数 */
	private static final int COLUMNS = 6;

	/**
	 * Null until set; taps and page changes before then are dropped.
	 */
	private OnEmoticonTapListener listener;
	/**
	 * Built once in init; the pager adapter attaches and detaches these same grids.
	 */
	private ArrayList<GridView> pages = new ArrayList<GridView>();

	public EmoticonView(Context context) {
		super(context);
		init(context);
	}

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setOnEmoticonTapListener(OnEmoticonTapListener listener) {
		this.listener = listener;
	}

	private void init(Context context) {
		int total = EmoticonManager.getInstance(context).getEmoticons().size();
		// Rounds up. For example, 90 emoticons give (90 + 23) / 24 = 4 pages, and the last has 90
		// - 72 = 18 cells. A count of 0 gives no pages.
		int pageCount = (total + PAGE_SIZE - 1) / PAGE_SIZE;
		for (int i = 0; i < pageCount; i++) {
			int start = i * PAGE_SIZE;
			int count = Math.min(PAGE_SIZE, total - start);
			pages.add(createPage(context, start, count));
		}
		Trace.d("EmoticonView emoticons:" + total + " pages:" + pageCount);
		setAdapter(new EmoticonPagerAdapter());
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				if (listener != null) {
					listener.onPageNum(pos);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private GridView createPage(Context context, final int start, final int count) {
		GridView gridView = new GridView(context);
		gridView.setNumColumns(COLUMNS);
		gridView.setGravity(Gravity.CENTER);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// Cell height 40dp and padding 6dp are converted to pixels once for each page.
		final int itemHeight = Utils.dip2px(context, 40);
		final int padding = Utils.dip2px(context, 6);
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return count;
			}

			@Override
			public Object getItem(int position) {
				// The id is offset by the cell's overall index. For example, page 2 (start 48),
				// position 5 gives FIRST_EMOTICON_ID + 53.
				return Integer.valueOf(FIRST_EMOTICON_ID + start + position);
			}

			@Override
			public long getItemId(int position) {
				return FIRST_EMOTICON_ID + start + position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView;
				// A recycled ImageView keeps its size and padding; only the image is replaced.
				if (convertView instanceof ImageView) {
					imageView = (ImageView) convertView;
				} else {
					imageView = new ImageView(parent.getContext());
					imageView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setPadding(padding, padding, padding, padding);
				}
				imageView.setImageResource(FIRST_EMOTICON_ID + start + position);
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					listener.onEmoticonTap(FIRST_EMOTICON_ID + start + position);
				}
			}
		});
		return gridView;
	}

	private class EmoticonPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is also its own key object, so identity is the match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView page = pages.get(position);
			// A grid that is already attached is not added twice. destroyItem detaches it, so the
			// same grid can be attached again later.
			if (page.getParent() == null) {
				container.addView(page);
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 表情点击及翻页的回调
	 */
	public interface OnEmoticonTapListener {

		/** 点击的表情资源id */
		void onEmoticonTap(int drawableId);

		/** 当前的页号(0..3) */
		void onPageNum(int pos);
	}
}
