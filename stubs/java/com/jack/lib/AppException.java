/* Stand-in for the app maker's com.jack library (not served by any registry): the failure handed to a request callback's onFailure. */
package com.jack.lib;

public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}
}
