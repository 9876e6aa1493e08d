/* Stand-in for the app maker's com.jack library (not served by any registry): one HTTP request over HttpURLConnection, run on its own worker thread, answered on the main thread. */
package com.jack.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.Handler;
import android.os.Looper;

import com.jack.lib.AppException;
import com.jack.lib.net.callback.AbstractCallback;
import com.jack.lib.net.itf.IProgressListener;
import com.jack.utils.Trace;

public class RequestInformation {

	/** progressChanged status while the response body arrives (progress 0..99). */
	public static final int STATUS_DOWNLOADING = 1;
	/** progressChanged status with progress 100: the callback's value is complete (for PathCallback, the file). */
	public static final int STATUS_DONE = 2;

	private static final int TIMEOUT_MS = 15000;

	private final String url;
	private final String method;
	private AbstractCallback<?> callback;
	private IProgressListener progressListener;
	private String uploadFile;
	private String postParams;
	private Handler mainHandler;

	public RequestInformation(String url, String method) {
		this.url = url;
		this.method = method == null ? "GET" : method.toUpperCase();
	}

	public void setCallback(AbstractCallback<?> callback) {
		this.callback = callback;
	}

	public void setProgressChangeListener(IProgressListener listener) {
		this.progressListener = listener;
	}

	/** With method "POST": execute() sends these url-encoded params as the body (application/x-www-form-urlencoded). */
	public void setPostParams(String params) {
		this.postParams = params;
	}

	/** With method "POST": execute() sends this file's bytes as the body (application/octet-stream). */
	public void setUploadFile(String path) {
		this.uploadFile = path;
	}

	/** Asynchronous: the request runs on a new thread; callback and progress arrive on the main thread. */
	public void execute() {
		mainHandler = new Handler(Looper.getMainLooper());
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				perform();
			}
		}, "RequestInformation");
		worker.start();
	}

	private void perform() {
		Trace.d("http " + method + " " + url);
		final Runnable delivery;
		try {
			byte[] body = fetch();
			delivery = callback == null ? null : callback.prepareDelivery(body);
		} catch (IOException e) {
			fail(new AppException(method + " " + url + " failed: " + e));
			return;
		} catch (RuntimeException e) {
			fail(new AppException(e));
			return;
		} catch (AppException e) {
			fail(e);
			return;
		}
		final IProgressListener listener = progressListener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// 100 first: the caller acts on it (ChatMsgAudioManager plays the now complete file)
				if (listener != null) {
					listener.progressChanged(STATUS_DONE, 100, url);
				}
				if (delivery != null) {
					delivery.run();
				}
			}
		});
	}

	private byte[] fetch() throws IOException, AppException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			if ("POST".equals(method)) {
				sendBody(conn);
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				String detail = readError(conn);
				throw new AppException("HTTP " + code + " " + url + (detail.isEmpty() ? "" : ": " + detail));
			}
			InputStream in = conn.getInputStream();
			try {
				return readBody(in, conn.getContentLength());
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private void sendBody(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		if (postParams != null) {
			byte[] body = postParams.getBytes(StandardCharsets.UTF_8);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return;
		}
		if (uploadFile == null) {
			conn.setFixedLengthStreamingMode(0);
			conn.getOutputStream().close();
			return;
		}
		File file = new File(uploadFile);
		if (!file.isFile()) {
			throw new IOException("upload file missing: " + uploadFile);
		}
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setFixedLengthStreamingMode(file.length());
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		Trace.d("http uploaded " + file.length() + " bytes from " + uploadFile);
	}

	private byte[] readBody(InputStream in, long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : 8192);
		byte[] buf = new byte[8192];
		long read = 0;
		int lastPercent = -1;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			read += n;
			if (progressListener != null && length > 0) {
				int percent = (int) Math.min(99, read * 100 / length);
				if (percent != lastPercent) {
					lastPercent = percent;
					postProgress(percent);
				}
			}
		}
		return out.toByteArray();
	}

	private String readError(HttpURLConnection conn) {
		InputStream err = conn.getErrorStream();
		if (err == null) {
			return "";
		}
		try {
			try {
				byte[] body = readBody(err, -1);
				String text = new String(body, StandardCharsets.UTF_8).trim();
				return text.length() > 300 ? text.substring(0, 300) + "…" : text;
			} finally {
				err.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	private void postProgress(final int percent) {
		final IProgressListener listener = progressListener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.progressChanged(STATUS_DOWNLOADING, percent, url);
			}
		});
	}

	private void fail(final AppException e) {
		Trace.e("http " + method + " " + url + " -> " + e.getMessage());
		final AbstractCallback<?> cb = callback;
		if (cb == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				cb.onFailure(e);
			}
		});
	}
}
