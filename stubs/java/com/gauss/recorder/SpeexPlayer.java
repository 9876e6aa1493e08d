/* Stand-in for the com.gauss Speex player (native decoder and device audio output, not available here): reads the file, "plays" for a while that grows with its length, then reports completion unless stopped. */
package com.gauss.recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.gauss.speex.encode.SpeexDecoder;
import com.jack.utils.Trace;

public class SpeexPlayer {

	private static final long BASE_MS = 200;
	private static final long MAX_MS = 3000;

	private final String filePath;
	private volatile boolean stopped;
	private volatile SpeexDecoder.SpeexCompletionListener completionListener;
	private Thread playThread;

	public SpeexPlayer(String filePath) {
		this.filePath = filePath;
	}

	public void setSpeexCompletionListener(SpeexDecoder.SpeexCompletionListener listener) {
		this.completionListener = listener;
	}

	public synchronized void startPlay() {
		if (playThread != null) {
			return;
		}
		stopped = false;
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				play();
			}
		}, "SpeexPlayer");
		playThread.start();
	}

	public synchronized void stopPlay() {
		stopped = true;
		if (playThread != null) {
			playThread.interrupt();
			playThread = null;
		}
		Trace.d("SpeexPlayer: stop " + filePath);
	}

	private void play() {
		long length;
		try {
			length = readAll();
		} catch (IOException e) {
			Trace.e("SpeexPlayer: cannot read " + filePath + ": " + e);
			length = 0;
		}
		long duration = Math.min(MAX_MS, BASE_MS + length / 100);
		Trace.d("SpeexPlayer: play " + filePath + " (" + length + " bytes, " + duration + " ms)");
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			return;
		}
		SpeexDecoder.SpeexCompletionListener listener;
		synchronized (this) {
			if (stopped) {
				return;
			}
			// read now: the caller sets the listener after startPlay
			listener = completionListener;
		}
		Trace.d("SpeexPlayer: done " + filePath);
		if (listener != null) {
			listener.onCompletion();
		}
	}

	private long readAll() throws IOException {
		if (filePath == null) {
			throw new IOException("no file");
		}
		InputStream in = new FileInputStream(new File(filePath));
		try {
			byte[] buf = new byte[8192];
			long total = 0;
			int n;
			while (!stopped && (n = in.read(buf)) != -1) {
				total += n;
			}
			return total;
		} finally {
			in.close();
		}
	}
}
