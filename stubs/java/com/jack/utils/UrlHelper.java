/* Stand-in for the app maker's com.jack library (not served by any registry): the app's API URLs on http://phone.example (paths per PROTOCOL.md). */
package com.jack.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.entity.LoginUserEntity;

public class UrlHelper {

	private static final String HOST = "http://phone.example";

	/** POST getLoginParams here (RequestInformation.setPostParams): the password stays out of the URL. */
	public static String getLoginUrl() {
		return HOST + "/user/login";
	}

	public static String getLoginParams(String account, String password) {
		return "account=" + encode(account) + "&password=" + encode(password);
	}

	public static String getSyncChatMsg(String serverTime) {
		return HOST + "/msg/sync?uid=" + uid() + "&time=" + encode(serverTime);
	}

	public static String getUserInfo(int uid) {
		return HOST + "/user/info?uid=" + uid;
	}

	public static String getDelConversationUrl(String mid) {
		return HOST + "/msg/del?uid=" + uid() + "&mid=" + encode(mid);
	}

	public static String getCleanMsgUrl() {
		return HOST + "/msg/clean?uid=" + uid();
	}

	/** POST the picture's bytes here (RequestInformation.setUploadFile). */
	public static String getUploadUrl() {
		return HOST + "/upload?uid=" + uid();
	}

	/** The signed-in user's uid, or "" when nobody is signed in. */
	private static String uid() {
		LoginUserEntity user = JieSiHuoApplication.getUserInfo();
		return user == null ? "" : encode(user.getUid());
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
