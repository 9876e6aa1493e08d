/* Stand-in for the app maker's com.jack library (not served by any registry): logging through android.util.Log under the tag "JieSiHuo". */
package com.jack.utils;

import android.util.Log;

public class Trace {

	private static final String TAG = "JieSiHuo";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
