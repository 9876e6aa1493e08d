/*
 * Bottom panel of the chat screen, holding two alternative areas: an emoticon grid with four page
 * dots, and a quick menu for local photo, camera and location. Emoticon taps go to the
 * EmotionMenuListener, and menu clicks go to the SendMsgListener. Neither listener is
 * null-checked, so the host must set both before the user can tap. The host switches areas with
 * showEmtionView/showMenuView and the animation methods. These use views created in onCreateView,
 * and only setEmotionAnimationGone, setMenuGone and isToolMenuVisible tolerate a view that does
 * not exist yet.
 */
package com.welvivel.jiesihuo.msg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jack.utils.BtnClickUtils;
import com.welvivel.jiesihuo.BaseFragment;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.customview.EmoticonView;
import com.welvivel.jiesihuo.msg.listener.EmotionMenuListener;

public class EmtionMenuFragment extends BaseFragment implements
		EmoticonView.OnEmoticonTapListener, View.OnClickListener {

	private LinearLayout emotionLayout;
	private EmoticonView mChatToolEmoticonView;
	/**
	 * Indicator dots for the four emoticon pages; onPageNum gives exactly one of them the focused
	 * background.
	 */
	private ImageView page0, page1, page2, page3;
	// 菜单Layout
	private LinearLayout menuLayout;
	private LinearLayout nativePhotoLayout;
	private LinearLayout cameraLayout;
	private LinearLayout myLocationLayout;
	//表情菜单
	private EmotionMenuListener listener;
	//发送图片及地址
	private SendMsgListener sendMsgListener;



	public EmotionMenuListener getListener() {
		return listener;
	}

	public void setListener(EmotionMenuListener listener) {
		this.listener = listener;
	}



	public void setSendMsgListener(SendMsgListener sendMsgListener) {
		this.sendMsgListener = sendMsgListener;
	}

	public EmtionMenuFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.emotion_menu_layout, null);

		emotionLayout = (LinearLayout) mRootView.findViewById(R.id.emotionLayout);
		mChatToolEmoticonView = (EmoticonView) mRootView.findViewById(R.id.mChatToolEmoticonView);
		mChatToolEmoticonView.setOnEmoticonTapListener(this);
		
		page0 = (ImageView) mRootView.findViewById(R.id.page0_select);
		page1 = (ImageView) mRootView.findViewById(R.id.page1_select);
		page2 = (ImageView) mRootView.findViewById(R.id.page2_select);
		page3 = (ImageView) mRootView.findViewById(R.id.page3_select);


		menuLayout = (LinearLayout) mRootView.findViewById(R.id.menuLayout);
		nativePhotoLayout = (LinearLayout)mRootView.findViewById(R.id.nativePicLayout);
		nativePhotoLayout.setOnClickListener(this);
		
		cameraLayout = (LinearLayout)mRootView.findViewById(R.id.cameraLayout);
		cameraLayout.setOnClickListener(this);
		myLocationLayout = (LinearLayout)mRootView.findViewById(R.id.loactionLayout);
		// The location entry is forced visible here, whatever the layout file declares.
		myLocationLayout.setVisibility(View.VISIBLE);
		myLocationLayout.setOnClickListener(this);
		
		return mRootView;
	}

	//表情图片
	@Override
	public void onEmoticonTap(int drawableId) {
		// Forwards the tapped emoticon's drawable id unchanged; this fails if setListener was
		// never called.
		listener.onEmotionDrawableId(drawableId);
		
	}
	//表情页号
	@Override
	public void onPageNum(int pos) {
		// A null page0 means the view has not been created yet, so the page change is ignored. Any
		// pos other than 0, 1 or 2 (including negative or larger values) falls to the last branch;
		// pos 5 lights page3.
		if (page0 != null) {

			if (pos == 0) {
				page0.setBackgroundResource(R.drawable.page_focused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_unfocused);

			} else if (pos == 1) {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_focused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_unfocused);

			} else if (pos == 2) {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_focused);
				page3.setBackgroundResource(R.drawable.page_unfocused);

			} else {
				page0.setBackgroundResource(R.drawable.page_unfocused);
				page1.setBackgroundResource(R.drawable.page_unfocused);
				page2.setBackgroundResource(R.drawable.page_unfocused);
				page3.setBackgroundResource(R.drawable.page_focused);

			}

		}

	}

	/**
	 * Callbacks for the three quick-menu entries, each fired from onClick by the id of the clicked
	 * layout.
	 */
	public static interface SendMsgListener {

		/**
		 * @description:快捷菜单-原生上传图片
		 * @return void
		 */
		public void onUploadNativePhoto();

		/**
		 * @description:快捷菜单-拍照图片
		 * @return void
		 */
		public void onUploadCameraPhoto();

		public void onUploadPosition();

	}
	@Override
	public void onClick(View v) {
		
		// Clicks that BtnClickUtils reports as a fast double click are dropped, so one tap cannot
		// start two uploads.
		if(!BtnClickUtils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.nativePicLayout:
				sendMsgListener.onUploadNativePhoto();
				break;
			case R.id.cameraLayout:
				sendMsgListener.onUploadCameraPhoto();
				break;
			case R.id.loactionLayout:
				sendMsgListener.onUploadPosition();
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * @description:显示表情
	 */
	public void showEmtionView() {
		// showEmtionView and showMenuView keep the two areas mutually exclusive, because showing
		// one hides the other if it is visible.
		emotionLayout.setVisibility(View.VISIBLE);
		if (menuLayout.getVisibility() == View.VISIBLE) {
			menuLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * @description:显示表情菜单
	 */
	public void showMenuView() {
		menuLayout.setVisibility(View.VISIBLE);
		if (emotionLayout.getVisibility() == View.VISIBLE) {
			emotionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * @description:底部动画
	 * @return void
	 */
	public void setEmotionAnimationVisible() {
		emotionLayout.setVisibility(View.VISIBLE);

		// Clears any earlier in or out animation so that the new enter animation replaces it.
		emotionLayout.clearAnimation();

		emotionLayout.setAnimation(AnimationUtils.loadAnimation(
				JieSiHuoApplication.mContext, R.anim.room_pop_anim_in));

		emotionLayout.startLayoutAnimation();
	}

	/**
	 * Null-checked, so this can run before onCreateView without failing.
	 */
	public void setEmotionAnimationGone() {
		if (emotionLayout != null) {
			emotionLayout.clearAnimation();
			emotionLayout.setAnimation(AnimationUtils.loadAnimation(
					JieSiHuoApplication.mContext, R.anim.room_pop_anim_out));
			// 动画设置后再隐藏，隐藏时仍绘制退出动画
			emotionLayout.setVisibility(View.GONE);

			emotionLayout.startLayoutAnimation();

		}
	}

	/**
	 * Hides only the quick menu; the emoticon area keeps its current state.
	 */
	public void setMenuGone() {
		if (menuLayout != null
				&& menuLayout.getVisibility() == View.VISIBLE) {
			menuLayout.setVisibility(View.GONE);

		}
	}

	public boolean isEmotionVisible() {
		// Only GONE counts as hidden, so an INVISIBLE emoticon area still reports true; this also
		// fails before onCreateView.
		return emotionLayout.getVisibility() != View.GONE;
	}

	public boolean isToolMenuVisible() {
		// Reports false when the view has not been created yet.
		return menuLayout != null
				&& menuLayout.getVisibility() != View.GONE;
	}

}
