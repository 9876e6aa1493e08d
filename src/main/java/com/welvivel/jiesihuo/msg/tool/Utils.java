/*
 * Static helpers for the chat module, plus process-wide flags for the socket session. The helpers
 * build and split one-to-one conversation ids, render a one-line conversation preview by message
 * type and format timestamps relative to today. They also wrap a few Android calls: the foreground
 * check, string resources, toasts and dp conversion. Several depend on
 * JieSiHuoApplication.mContext or the logged-in user.
 */
package com.welvivel.jiesihuo.msg.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.Toast;

import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 聊天模块的工具方法及socket状态
 */
public class Utils {

	/** socket是否已连接 */
	public static volatile boolean isSocketConnected = false;
	/** socket是否已登录 */
	public static volatile boolean isSocketLogin = false;
	/** 是否被别处登录(重连)挤下线 */
	public static volatile boolean isAgainLogin = false;
	/** 是否已退出登录 */
	public static volatile boolean isExitLogin = false;
	/** 是否有新的访客 */
	public static volatile boolean isShowNewVistor = false;

	/**
	 * 单聊的会话id：两个uid按数值小的在前，以"_"连接
	 */
	public static String getChatMid(String uidA, String uidB) {
		boolean aFirst;
		try {
			// Numeric order makes the id independent of argument order, e.g. ("20","3") and
			// ("3","20") both give "3_20", where string order would put "20" first.
			aFirst = Long.parseLong(uidA.trim()) <= Long.parseLong(uidB.trim());
		} catch (Exception e) {
			// Non-numeric or null uids fall back to lexicographic order; String.valueOf turns a
			// null uid into the text "null", so this branch does not throw.
			aFirst = String.valueOf(uidA).compareTo(String.valueOf(uidB)) <= 0;
		}
		return aFirst ? uidA + "_" + uidB : uidB + "_" + uidA;
	}

	/**
	 * 从单聊的会话id中取出对方的uid
	 * @return 会话id不含"_"或没有登录用户时返回null
	 */
	public static String getFriendUid(String mid) {
		if (mid == null || mid.indexOf("_") < 0) {
			return null;
		}
		LoginUserEntity user = JieSiHuoApplication.getUserInfo();
		if (user == null || user.getUid() == null) {
			return null;
		}
		// Splits at the first underscore. Whichever half is not the logged-in uid is returned, so
		// when neither half matches, the first half comes back.
		int index = mid.indexOf("_");
		String first = mid.substring(0, index);
		String second = mid.substring(index + 1);
		if (user.getUid().equals(first)) {
			return second;
		}
		return first;
	}

	/**
	 * 会话列表中显示的一行内容
	 * @param isReceived 是否是收到的消息
	 */
	public static String getShowConversationMsg(int msgType,
			ChatContentEntity data, boolean isReceived) {
		if (data == null) {
			return "";
		}
		String show;
		// Text types 0 and 100 show the message body and type 6 shows the card title; unknown
		// types yield an empty string.
		switch (msgType) {
		case 0:
		case 100:
			show = data.getMsg();
			break;
		case 1:
			show = "[图片]";
			break;
		case 2:
			show = "[位置]";
			break;
		case 3:
			show = "[语音]";
			break;
		case 6:
			show = data.getTitle();
			break;
		case 101:
			show = isReceived ? "对方已关注了你" : "你已关注了对方";
			break;
		default:
			show = "";
			break;
		}
		// A null body or title becomes an empty string, so callers never get null.
		return show == null ? "" : show;
	}

	/**
	 * 显示的时间：今天"HH:mm"，今年"MM-dd HH:mm"，其它"yyyy-MM-dd HH:mm"
	 * @param seconds 秒
	 */
	public static String convertDate(long seconds) {
		// Seconds are scaled to milliseconds; both calendars use the default time zone.
		Date date = new Date(seconds * 1000L);
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		Calendar now = Calendar.getInstance();
		String pattern;
		// The year is compared first because DAY_OF_YEAR alone would match the same date in a
		// different year.
		if (target.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (target.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 程序是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
		if (context == null) {
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		String packageName = context.getPackageName();
		// Only a process named exactly like the package and marked foreground counts; the app's
		// other processes are ignored.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess != null
					&& appProcess.processName != null
					&& appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取字符串资源
	 */
	public static String trans(int resId) {
		return JieSiHuoApplication.mContext.getString(resId);
	}

	/**
	 * 显示提示信息
	 */
	public static void showMessage(String msg) {
		if (msg == null || msg.trim().length() <= 0
				|| JieSiHuoApplication.mContext == null) {
			return;
		}
		Toast.makeText(JieSiHuoApplication.mContext, msg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * dip转为px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 图片地址(服务器返回的是完整地址，原样返回)
	 */
	public static String getImgUrl(String url) {
		return url;
	}
}
