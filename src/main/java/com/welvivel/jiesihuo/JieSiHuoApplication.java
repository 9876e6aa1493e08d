/*
 * Sets up process-wide state at start: it stores getApplicationContext() in the static mContext,
 * moves FileUtil.RECORD_PATH under the files directory, initialises the image loader and two
 * display option sets, then calls copyOldChatMsgData and logs the result. The signed-in user is
 * kept as JSON under USER_INFO_KEY. saveUserInfo writes it, and getUserInfo reads it back and
 * returns null when the stored text is blank. The option getters return null until onCreate has
 * run.
 */
package com.welvivel.jiesihuo;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.jack.utils.JsonParser;
import com.jack.utils.Trace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.msg.dbhelper.CopyChatMsgManager;
import com.welvivel.jiesihuo.msg.tool.FileUtil;
import com.welvivel.jiesihuo.msg.tool.SharedPreferenceTool;

/**
 * 极信活 Application：全局上下文、登录用户、图片加载配置
 */
public class JieSiHuoApplication extends Application {
	/** 登录用户信息保存的key，清空即退出登录 */
	public static final String USER_INFO_KEY = "JIESIHUO_phone.app100646015.twsapp.com";
	public static Context mContext;
	/** 当前打开的聊天会话id */
	public static String currChatMid;
	public static boolean isRequestConverationNetData = false;
	public static boolean isCurrConversaUI = false;
	private static DisplayImageOptions globalImgOptions;
	private static DisplayImageOptions noDefaultImgOptions;
	/** 最近一次解析的登录用户及其JSON，JSON未变时不再重复解析 */
	private static String userInfoJson;
	private static LoginUserEntity userInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Replaces the java.io.tmpdir default that FileUtil holds until this line runs.
		FileUtil.RECORD_PATH = getFilesDir().getAbsolutePath() + "/record/";
		// Destroying a loader that is already initialised lets init apply this configuration
		// instead of keeping the old one.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Shows the launcher icon while loading and on failure; noDefaultImgOptions below shows
		// nothing in either case.
		globalImgOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true).cacheOnDisk(true).build();
		noDefaultImgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		Trace.d("copy old chat msg:" + new CopyChatMsgManager().copyOldChatMsgData());
	}

	/**
	 * 获取登录用户，未登录返回null
	 */
	public static LoginUserEntity getUserInfo() {
		String json = SharedPreferenceTool.getInstance().getString(USER_INFO_KEY, "");
		if (json == null || json.trim().length() <= 0) {
			return null;
		}
		// Two calls with the same stored JSON parse it only once and return the same object. After
		// saveUserInfo stores new JSON, the next call parses again.
		if (!json.equals(userInfoJson)) {
			userInfo = JsonParser.deserializeByJson(json, LoginUserEntity.class);
			userInfoJson = json;
		}
		return userInfo;
	}

	public static void saveUserInfo(LoginUserEntity entity) {
		SharedPreferenceTool.getInstance().saveString(USER_INFO_KEY, JsonParser.serializeToJson(entity));
	}

	public static void removeAllCookie() {
		CookieManager.getInstance().removeAllCookie();
	}

	public static DisplayImageOptions getGlobalImgOptions() {
		return globalImgOptions;
	}

	public static DisplayImageOptions getNoDefaultImgOptions() {
		return noDefaultImgOptions;
	}
}
