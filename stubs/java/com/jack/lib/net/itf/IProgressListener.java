/* Stand-in for the app maker's com.jack library (not served by any registry): progress of a RequestInformation, reported on the main thread. */
package com.jack.lib.net.itf;

public interface IProgressListener {

	/**
	 * @param status RequestInformation.STATUS_DOWNLOADING while the body arrives, STATUS_DONE with progress 100
	 * @param progress 0..99 while downloading; 100 once, after the callback's value (e.g. PathCallback's file) is complete
	 * @param operationName the request's URL
	 */
	void progressChanged(int status, int progress, String operationName);
}
