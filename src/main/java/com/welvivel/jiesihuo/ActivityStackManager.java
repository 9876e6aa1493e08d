/*
 * Keeps one shared stack of activities. Base activities push themselves on create and remove
 * themselves on destroy. getCurrentActivity discards finishing entries from the top, and
 * exitActivity pops and finishes every tracked activity.
 */
package com.welvivel.jiesihuo;

import android.app.Activity;

import java.util.Stack;

/**
 * 管理打开的Activity
 */
public class ActivityStackManager {
	private static ActivityStackManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Created lazily on first call, then the same instance is returned every time.
	 */
	public static ActivityStackManager getInstance() {
		if (instance == null) {
			instance = new ActivityStackManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		if (activity != null) {
			// Removing before pushing keeps an activity that is pushed twice to one entry, at the
			// top.
			activityStack.remove(activity);
			activityStack.push(activity);
		}
	}

	/**
	 * 销毁的Activity出栈
	 */
	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 当前(最上层)的Activity，没有则返回null
	 */
	public Activity getCurrentActivity() {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.peek();
			if (!activity.isFinishing()) {
				return activity;
			}
			// A finishing top entry is dropped for good, so later calls skip it without checking
			// it again.
			activityStack.pop();
		}
		return null;
	}

	/**
	 * 关闭所有Activity
	 */
	public void exitActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
