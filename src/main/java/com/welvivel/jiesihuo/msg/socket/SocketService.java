/*
 * Keeps one TCP connection to a configured host and exchanges UTF-8 JSON frames, each prefixed by
 * a two-byte big-endian length. config must run before connect, because it sets the address, the
 * login string and the SocketMsgFilter that receives frames. A listener thread loops: it opens a
 * socket, sends the login string, starts the heartbeat thread and reads frames until an error. It
 * then waits up to mHeartDelay, or until conn notifies lockobj, before opening the next socket.
 * Most failures go through socketExceptionHanlder, which can start a timer that broadcasts the
 * interrupted state every minute until a connect or a shutdown cancels it.
 */
package com.welvivel.jiesihuo.msg.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.msg.tool.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class SocketService {
	/** Socket实例 */
	private volatile Socket socket;
	/** 服务器地址 */
	private String host;
	/** 服务器端口 */
	private int port;
	private SocketAddress socketAddress;
	private int mSocketConnectionTimeout = 60 * 1000;
	/**
	 * The 120 s value serves both as the heartbeat interval and as the listener thread's pause
	 * between connection attempts.
	 */
	public int mHeartDelay = 120 * 1000;

	Thread socketThread;
	Thread heartThread;
	public boolean isSocketRunning = false;
	private volatile boolean isSocketInterrupt = false;
	private volatile boolean isHeartInterrupt = false;

	// 每次连接登录的字符串
	private String mLoginString;
	private SocketMsgFilter mSocketMsgFilter;
	public boolean mPushInterval, mDisablePushSound;

	/**
	 * The length header has only two bytes, so a body must be under 65536 bytes; send returns -1
	 * for anything longer.
	 */
	private static final int MAX_PACKET_BODY_LENGTH = 0x10000; // 64K
	Object lockobj = new Object();
	Object heartlockobj = new Object();
	private Context mContext;
	/**
	 * Counts heartbeats sent since the last message 100; once it passes 3, the heartbeat thread
	 * closes the socket.
	 */
	private int heartCount = 0;

	/**
	 * True while no reconnect timer is scheduled, so startReconnectTask schedules at most one task
	 * at a time.
	 */
	private boolean isCancelTimer = true;

	public SocketService(Context mContext) {
		this.mContext = mContext;
	}

	public void config(OnMsgReceiveListener onMsgReceiveListener,
			String host, int port, String loginValidate) {
		this.host = host;
		this.port = port;
		mLoginString = loginValidate;
		mSocketMsgFilter = new SocketMsgFilter(handler, onMsgReceiveListener);
	}

	/***
	 * 連接
	 */
	public synchronized void connect() {
		conn();
	}

	private synchronized void conn() {

		// A missing or finished thread is replaced, because a Thread can only be started once.
		if (socketThread == null || !socketThread.isAlive()) {
			socketThread = new Thread(new SocketListenerThread());
		}
		isSocketInterrupt = false;
		if (!socketThread.isAlive()) {
			socketThread.start();
		} else if (socket != null && socket.isClosed()) {
			synchronized (lockobj) {
				lockobj.notifyAll();
			}
		}
	}

	public class HeartThread extends Thread {
		@Override
		public synchronized void run() {
			// Four heartbeats with no server reply in between take heartCount to 4 and close the
			// socket, about 4 × 120 s = 8 minutes after the last reset.
			while (!isHeartInterrupt && !Utils.isAgainLogin) {
				try {
					sleep(mHeartDelay);
					Trace.d("send heart");
					String heart = "{\"type\":\"" + EnumMsgType.heart + "\"}";
					send(heart);
					heartCount++;
					if (heartCount > 3) {
						Trace.d("heat time out close heartCount:" + heartCount);
						// close also sets isHeartInterrupt and clears heartThread, so this loop
						// ends and the next connection gets a fresh heartbeat thread.
						close();
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private synchronized void startHeartThread() {
		// Only one heartbeat thread exists at a time. Message 100 zeroes heartCount before the
		// first beat is sent.
		if (heartThread == null) {
			handler.sendEmptyMessage(100);
			isHeartInterrupt = false;
			heartThread = new Thread(new HeartThread());
			heartThread.start();
		}
	}

	/**
	 * Closing the socket also stops the heartbeat, so each listener pass begins with no socket and
	 * no heartbeat thread.
	 */
	private synchronized void close() {
		try {
			if (socket != null) {
				if (!socket.isClosed()) {
					socket.close();
				}
			}
			if (socketAddress != null) {
				socketAddress = null;
			}
			socket = null;
			shutdownheart();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private synchronized void shutdownheart() {
		if (heartThread != null) {
			isHeartInterrupt = true;
			heartThread.interrupt();
			heartThread = null;
		}
	}

	/**
	 * Closing the socket makes a blocked read throw, which reaches the reconnect timer. The
	 * handler then sees isSocketInterrupt set and cancels that timer after one broadcast.
	 */
	public synchronized void shutdown() {
		Trace.d("shutdown");
		if (socketThread != null) {
			isSocketInterrupt = true;
			socketThread.interrupt();
		}
		close();
		socketThread = null;
	}

	/**
	 * 处理异常
	 */
	private void socketExceptionHanlder(Exception e, String errorMsg) {
		// Matching is by substring. "Network is unreachable" is only logged; every other non-null
		// message is logged and then starts the reconnect timer. A null exception or null message
		// is just logged.
		if (e != null && e.getMessage() != null) {
			if (e.getMessage().indexOf("Network is unreachable") >= 0) {
				Trace.d("网络异常");
			} else {
				if (e.getMessage().indexOf("Connection timed out") >= 0) {
					Trace.d("链接超时");
				} else if (e.getMessage().indexOf("Connection refused") >= 0) {
					Trace.d("链接拒绝");
				} else if (e.getMessage().indexOf("socket is null") >= 0) {
					Trace.d("socket 为空");
				} else if (e.getMessage().indexOf("socket send msg execption") >= 0) {
					Trace.d("socket 发送消息异常");
				} else if (e.getMessage().indexOf("Socket closed") >= 0) {
					Trace.d("Socket closed");
				} else if (e.getMessage().indexOf("Socket is closed") >= 0) {
					Trace.d("Socket is closed");
				} else if (e.getMessage().indexOf("Broken pipe") >= 0) {
					Trace.d("Broken pipe");
				} else {
					if (e != null && e.getMessage() != null) {
						Trace.e("socketExceptionHanlder:" + errorMsg + ": "
								+ e.getMessage());
					} else {
						Trace.e("socketException is null  Hanlder:" + errorMsg);
					}

					if ("1".equals(errorMsg)) {
						Trace.d("exception is 1");
					} else if ("2".equals(errorMsg)) {
						Trace.d("exception is 2");
					} else if ("3".equals(errorMsg)) {
						Trace.d("exception is 3");
					} else if ("4".equals(errorMsg)) {
						Trace.d("exception is 4");
					} else if ("5".equals(errorMsg)) {
						Trace.d("exception is 5");
					} else {
						Trace.d("exception is other");
					}
				}
				startReconnectTask();
			}
		} else {
			Trace.d("exception is null errormsg:" + errorMsg);
		}
	}

	// 发送信息同步锁
	synchronized public int send(String msg) {
		// Returns 1 after a frame is written. Returns -1 for empty text, no socket, a closed
		// socket, a write failure, or a body of 65536 bytes or more.
		if (msg == null || msg.trim().length() <= 0) {
			return -1;
		}
		if (socket == null) {
			socketExceptionHanlder(new Exception("socket is null"), "3");
			return -1;
		}

		byte[] body;
		try {
			body = msg.getBytes("UTF-8");
			int len = body.length;
			if (len < MAX_PACKET_BODY_LENGTH) {
				// The header is the length's high byte followed by its low byte; for example, a
				// 300-byte body gives {1, 44}.
				byte head[] = { (byte) (len >> 8), (byte) (len & 0xFF) };
				byte data[] = new byte[len + head.length];
				data[0] = head[0];
				data[1] = head[1];
				for (int j = 0; j < len; j++) {
					data[j + head.length] = body[j];
				}
				try {
					OutputStream outStream;
					if (socket.isClosed()) {
						Trace.d("socket is closed");
						socketExceptionHanlder(
								new Exception("Socket is closed"), "6");
						return -1;
					} else {
						outStream = socket.getOutputStream();
						outStream.write(data, 0, body.length + head.length);
						outStream.flush();
						return 1;
					}
				} catch (IOException e) {
					socketExceptionHanlder(e, "4");
					return -1;
				}
			}
		} catch (UnsupportedEncodingException e) {
		}

		return -1;
	}

	// 发送信息同步锁
	synchronized public int sendConnect(String msg) {
		try {
			OutputStream outStream = socket.getOutputStream();
			// Unlike send, this writes the raw platform-default bytes with no length header.
			byte[] data = msg.getBytes();
			outStream.write(data, 0, data.length);
			outStream.flush();
			return 1;
		} catch (IOException e) {
			socketExceptionHanlder(e, "sendConnect data error");
			Trace.d("sendConnect data error");
			return -1;
		}
	}

	/**
	 * 消息线程,循环接收消息
	 */
	public class SocketListenerThread extends Thread {
		private InputStream inStream;

		// 接收线程
		public synchronized void run() {
			Trace.d("isSocketInterrupt:" + isSocketInterrupt);
			while (!isSocketInterrupt) {
				// Each pass starts with close(), so the previous socket and heartbeat are torn
				// down before the new socket is built.
				close();
				socketAddress = new InetSocketAddress(host, port);
				final Socket socket = new Socket();
				SocketService.this.socket = socket;
				try {
					// If setting an option fails, the error is reported, but the pass still goes
					// on to connect.
					if (socket != null) {
						socket.setKeepAlive(true);
					} else {
						socketExceptionHanlder(new Exception("socket is null"),
								"1");
					}
					// 2MB
					if (socket != null) {
						socket.setReceiveBufferSize(2 * 1024 * 1024 + 64);
					} else {
						socketExceptionHanlder(new Exception("socket is null"),
								"1");
					}

					// 256KB
					if (socket != null) {
						socket.setSendBufferSize(256 * 1024 + 8);
					} else {
						socketExceptionHanlder(new Exception("socket is null"),
								"1");
					}
				} catch (NullPointerException e) {
					// 异常处理
					socketExceptionHanlder(e, "1");
				} catch (SocketException e) {
					socketExceptionHanlder(e, "1");
				}
				Trace.d("socket is new succ");
				try {
					socket.connect(socketAddress, mSocketConnectionTimeout);
					Trace.d("socket is connect");

					// The login string is the first frame on every new connection, so each
					// reconnect logs in again without help from callers.
					send(mLoginString);
					Trace.d("mLoginString sent");
					startHeartThread();

					connectCount = 0;
					mContext.sendBroadcast(new Intent(SocketConnectReceiver.SUCC_CONNECT));
					// A successful connect resets connectCount and, through the handler, cancels
					// any running reconnect timer.
					handler.sendEmptyMessage(STOP_TIMER_TASK);
					byte[] head = new byte[2];
					try {
						while (!isSocketInterrupt) {
							if (socket.isClosed()) {
								socketExceptionHanlder(new Exception(
										"Socket is closed"), "7");
								break;
							}
							inStream = socket.getInputStream();
							int num = inStream.read(head, 0, head.length);
							// 服务器关闭连接
							if (num < 0) {
								throw new IOException("Stream closed by server");
							}
							// 长度头的第二个字节可能稍后到达
							if (num == 1 && inStream.read(head, 1, 1) == 1) {
								num++;
							}
							if (num >= head.length) {
								int len = 0;
								// Adding 256 to a negative byte gives its unsigned value; for
								// example, head {1, -56} gives (1 << 8) + 200 = 456.
								len += head[0];
								if (head[0] < 0) {
									len += 256;
								}
								len <<= 8;
								len += head[1];
								if (head[1] < 0) {
									len += 256;
								}
								byte[] daBytes = new byte[len];
								// 消息体可能分多次到达
								int offset = 0;
								// One read can return only part of the body, so this loops until
								// all len bytes arrive. End of stream aborts the connection.
								while (offset < len) {
									int count = inStream.read(daBytes, offset, len - offset);
									if (count < 0) {
										throw new IOException("Stream closed by server");
									}
									offset += count;
								}
								mSocketMsgFilter.filterMsg(new String(daBytes, "UTF-8"));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						socketExceptionHanlder(e, "5");
					}

				} catch (Exception e) {
					socketExceptionHanlder(e, "2");
				}

				// An InterruptedException here, as raised by shutdown's interrupt, ends the thread
				// instead of starting another pass.
				try {
					synchronized (lockobj) {
						lockobj.wait(mHeartDelay);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case 100:
				Trace.d("heart send succ");
				heartCount = 0;
				break;
			case START_RECONNECT:
				Trace.d("START_RECONNECT 开始重连 issocketConnected:"+Utils.isSocketConnected);
				mContext.sendBroadcast(new Intent(SocketConnectReceiver.INTERRUP_CONNECT));
				connectCount++;
				if (isSocketInterrupt) { // 已shutdown且未再连接，通知一次后停止重连定时器
					clearTask();
				}
				break;
			case STOP_TIMER_TASK:
				clearTask();
				break;
			}
		}
	};

	private static final int START_RECONNECT = 101;
	private static final int STOP_TIMER_TASK = 102;
	private int connectCount = 0;
	private int connectTime = 60 * 1000;
	private Timer reconnectTimer = new Timer();
	private TimerTask reconnectSchedule = null;

	/**
	 * The task fires at once and then every connectTime (60 s). Each firing only broadcasts and
	 * counts through START_RECONNECT; the listener thread's own loop opens the next connection.
	 */
	private void startReconnectTask() {
		if (isCancelTimer) {
			isCancelTimer = false;
			if (reconnectTimer == null) {
				reconnectTimer = new Timer();
			}
			Trace.d("打开定时器 startReconnectTask");
			reconnectSchedule = new TimerTask() {

				@Override
				public void run() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							handler.sendEmptyMessage(START_RECONNECT);
						}
					});
				}
			};
			reconnectTimer.schedule(reconnectSchedule, 0, connectTime);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is nulled and startReconnectTask
	 * builds a new Timer next time.
	 */
	private void clearTask() {
		isCancelTimer = true;
		if (reconnectTimer != null) {
			Trace.d("取消定时器");
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

}
