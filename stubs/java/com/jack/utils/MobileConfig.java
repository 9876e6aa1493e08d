/* Stand-in for the app maker's com.jack library (not served by any registry): the device's package name and screen metrics. */
package com.jack.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class MobileConfig {

	private final Context context;

	private MobileConfig(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static MobileConfig getMobileConfig(Context context) {
		return new MobileConfig(context);
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/** Screen width in pixels, as it is now (it changes with rotation). */
	public int getWidth() {
		return metrics().widthPixels;
	}

	public float getDensity() {
		return metrics().density;
	}

	private DisplayMetrics metrics() {
		return context.getResources().getDisplayMetrics();
	}
}
