/* Stand-in for the app maker's com.jack library (not served by any registry): text checks. */
package com.jack.utils;

public class TextUtil {

	/** True for a non-null string that is not blank. */
	public static boolean isValidate(String text) {
		return text != null && !text.trim().isEmpty();
	}
}
