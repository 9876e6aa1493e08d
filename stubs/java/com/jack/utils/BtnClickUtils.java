/* Stand-in for the app maker's com.jack library (not served by any registry): guards buttons against double taps. */
package com.jack.utils;

public class BtnClickUtils {

	private static final long MIN_INTERVAL_MS = 500;
	private static long lastClickTime;

	/** True if the previous call was less than 500 ms ago. */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		long delta = now - lastClickTime;
		lastClickTime = now;
		return delta >= 0 && delta < MIN_INTERVAL_MS;
	}
}
