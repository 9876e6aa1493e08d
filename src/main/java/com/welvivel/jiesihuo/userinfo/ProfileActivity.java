/*
 * A screen showing one user's nickname and avatar. The uid arrives as an intent extra under
 * PROFILE_UID, and initializeViews binds the title bar, whose back action finishes the activity.
 * initializeData issues a GET for that user's info. Its callback fills the views on status 200 and
 * otherwise shows a toast.
 */
package com.welvivel.jiesihuo.userinfo;

import android.widget.ImageView;
import android.widget.TextView;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.utils.UrlHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.jiesihuo.BaseFragmentActivity;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.home.TitleNavView;
import com.welvivel.jiesihuo.msg.entity.MsgAllUserInfoEntity;
import com.welvivel.jiesihuo.msg.tool.Utils;

/**
 * 用户资料页：显示用户的昵称和头像
 */
public class ProfileActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {
	/**
	 * Callers put the uid here as a decimal string, because initializeData parses it with
	 * Integer.parseInt.
	 */
	public static final String PROFILE_UID = "PROFILE_UID";
	private ImageView profileFaceImg;
	private TextView profileNicknameTv;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_profile);
	}

	@Override
	protected void initializeViews() {
		new TitleNavView(findViewById(R.id.topLayout), "个人资料", this, true);
		profileFaceImg = (ImageView) findViewById(R.id.profileFaceImg);
		profileNicknameTv = (TextView) findViewById(R.id.profileNicknameTv);
	}

	@Override
	protected void initializeData() {
		String uid = getIntent().getStringExtra(PROFILE_UID);
		RequestInformation request = new RequestInformation(UrlHelper.getUserInfo(Integer.parseInt(uid)), "GET");
		request.setCallback(new JsonCallback<MsgAllUserInfoEntity>() {

			@Override
			public void onCallback(MsgAllUserInfoEntity callback) {
				// Success needs a non-null response with stat 200 and user info. Otherwise the
				// toast shows the server's msg, or the generic failure text when the response is
				// null.
				if (callback != null && callback.getStat() == 200 && callback.getUserinfo() != null) {
					profileNicknameTv.setText(callback.getUserinfo().getNickname());
					// The avatar is loaded asynchronously by Universal Image Loader with the app's
					// shared display options.
					ImageLoader.getInstance().displayImage(callback.getUserinfo().getFace(), profileFaceImg,
							JieSiHuoApplication.getGlobalImgOptions());
				} else {
					Utils.showMessage(callback == null ? Utils.trans(R.string.get_info_fail) : callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException e) {
				// A transport or parse failure shows the same generic text as a null response.
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		}.setReturnType(MsgAllUserInfoEntity.class));
		request.execute();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}
}
