/*
 * A lazily created singleton that reads and writes boolean and string settings in one private
 * preferences file. It looks the file up through the application context on every call. Writes use
 * commit, so each save finishes writing before it returns.
 */
package com.welvivel.jiesihuo.msg.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvivel.jiesihuo.JieSiHuoApplication;

/**
 * 本地设置(SharedPreferences "jiesihuo")
 */
public class SharedPreferenceTool {

	private static final String PREFERENCE_NAME = "jiesihuo";

	/** 是否不接收消息 */
	public static final String NO_MSG_RECIEVED_KEY = "NO_MSG_RECIEVED_KEY";
	/** 是否有新消息通知 */
	public static final String NEW_MSG_NOTICE_KEY = "NEW_MSG_NOTICE_KEY";

	private static SharedPreferenceTool instance;

	private SharedPreferenceTool() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized SharedPreferenceTool getInstance() {
		if (instance == null) {
			instance = new SharedPreferenceTool();
		}
		return instance;
	}

	/** 每次从当前的Application取，不缓存 */
	private SharedPreferences getPreferences() {
		// JieSiHuoApplication.mContext must be set before any get or save call, since it is
		// dereferenced here.
		return JieSiHuoApplication.mContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public void saveBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public void saveString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}
}
