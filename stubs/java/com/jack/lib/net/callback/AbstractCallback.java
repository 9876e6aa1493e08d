/* Stand-in for the app maker's com.jack library (not served by any registry): the common base of the request callbacks that RequestInformation.setCallback accepts. */
package com.jack.lib.net.callback;

import java.io.IOException;

import com.jack.lib.AppException;

public abstract class AbstractCallback<T> {

	/** Main thread: the value made from a 2xx response body. */
	public abstract void onCallback(T result);

	/** Main thread: the request failed (I/O error, non-2xx answer, or the body could not be stored). */
	public abstract void onFailure(AppException e);

	/** Worker thread: turns the response body into the callback value. */
	protected abstract T convert(byte[] body) throws IOException;

	/**
	 * Worker thread: converts the body now and returns the task that hands the value to
	 * onCallback; RequestInformation runs that task on the main thread. Throws if the body
	 * cannot be converted (then RequestInformation reports onFailure instead).
	 */
	public final Runnable prepareDelivery(byte[] body) throws IOException {
		final T result = convert(body);
		return new Runnable() {
			@Override
			public void run() {
				onCallback(result);
			}
		};
	}
}
