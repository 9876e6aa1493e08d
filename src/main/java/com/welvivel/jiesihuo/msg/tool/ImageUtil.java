/*
 * Decodes a local image file into a Drawable scaled down to roughly a requested size, returning
 * null instead of throwing on any failure. A first decode reads only the dimensions.
 * computeSampleSize turns them into a power-of-two sample size, and a second decode then produces
 * the reduced bitmap.
 */
package com.welvivel.jiesihuo.msg.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;

/**
 * 图片工具
 */
public class ImageUtil {

	/**
	 * 按需要的宽高压缩读取本地图片
	 * @return 读取失败返回null
	 */
	public static Drawable createDrawableOfSampleSize(String path, int w, int h) {
		if (path == null || path.trim().length() <= 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the bounds are read here. A missing or non-image file leaves outWidth/outHeight
			// at zero or below, and the check below then returns null.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = computeSampleSize(options.outWidth,
					options.outHeight, w, h);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			// With an application context the drawable takes its resources' display density;
			// without one it is built from the bitmap alone.
			if (JieSiHuoApplication.mContext != null) {
				return new BitmapDrawable(
						JieSiHuoApplication.mContext.getResources(), bitmap);
			}
			return new BitmapDrawable(bitmap);
		} catch (Throwable e) {
			Trace.d("createDrawableOfSampleSize fail:" + e.getMessage());
			return null;
		}
	}

	private static int computeSampleSize(int width, int height, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		// A non-positive requested width or height turns scaling off and yields 1.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Doubles only while both halved sides still reach the request, so the decoded image
			// stays at least reqWidth by reqHeight; e.g. 4000x3000 to 1000x750: halves 2000x1500
			// pass at 1 and 2, fail at 4, giving 4 (1000x750).
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
