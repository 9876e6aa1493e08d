/*
 * Pager adapter for full-size chat images. Each page is a new ImageView that fills the container
 * and is loaded by ImageLoader from the URL at its position, using the global options that show
 * the launcher icon while loading. Tapping a page finishes the hosting activity. isViewFromObject
 * can compare by identity because instantiateItem returns the view itself as the page key.
 */
package com.welvivel.jiesihuo.msg.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;

import java.util.ArrayList;

/**
 * 浏览聊天大图的适配器，每张图一页，点击图片关闭浏览
 */
public class ChatBrowseAdapter extends PagerAdapter {

	private Context context;
	private ArrayList<String> imageUrls;
	private boolean isShowTop;

	public ChatBrowseAdapter(Context context, ArrayList<String> imageUrls,
			boolean isShowTop) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.isShowTop = isShowTop;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages instead of throwing an exception.
		return imageUrls == null ? 0 : imageUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setId(R.id.browseImg);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an Activity context can be finished; with any other context the tap does
				// nothing.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		container.addView(imageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		ImageLoader.getInstance().displayImage(imageUrls.get(position),
				imageView, JieSiHuoApplication.getGlobalImgOptions());
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes exactly the view that instantiateItem returned for that position.
		container.removeView((View) object);
	}
}
