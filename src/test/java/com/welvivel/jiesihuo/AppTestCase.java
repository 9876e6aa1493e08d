package com.welvivel.jiesihuo;

import android.app.Activity;
import android.content.Intent;

import com.jack.utils.JsonParser;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.msg.socket.SocketManager;
import com.welvivel.jiesihuo.msg.tool.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.ChatServer;

/**
 * Base of the app tests: one stand-in server for the whole run (the JVM's HTTP proxy points at it),
 * the app's singletons reset around each test, and the host's loop from AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static ChatServer server;

	@Before
	public void setUpServerAndState() throws Exception {
		// One server for the whole JVM run. It is started by the first test and never stopped
		// between tests.
		if (server == null) {
			server = new ChatServer(0, 0);
			server.start();
		}
		// HttpURLConnection honours these properties, so requests to other hosts, such as
		// phone.example in http(), reach the server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getHttpPort() + "");
		resetState();
	}

	@After
	public void shutDownSocket() throws Exception {
		Object socketManager = get("com.welvivel.jiesihuo.msg.socket.SocketManager", "instance");
		if (socketManager != null) {
			// The reader thread is taken before shutdown so that the test can wait for it to end.
			Object worker = field("com.welvivel.jiesihuo.msg.socket.SocketManager", "mSocketWorker").get(socketManager);
			Thread reader = (Thread) field("com.welvivel.jiesihuo.msg.socket.SocketService", "socketThread").get(worker);
			((SocketManager) socketManager).shutdown();
			if (reader != null) {
				// Waits up to 5 s so the reader does not run into the state reset below.
				reader.join(5000);
			}
			// a 60 s reconnect timer still running at shutdown would post into later tests
			Timer timer = reconnectTimer(socketManager);
			if (timer != null) {
				timer.cancel();
			}
		}
		// Reset again so that one test's state does not carry into the next.
		resetState();
	}

	private static void resetState() throws Exception {
		// Nulling each singleton's instance field makes the next getInstance build a fresh object.
		for (String cls : new String[] { "ActivityStackManager", "msg.audio.ChatMsgAudioManager",
				"msg.socket.SocketManager", "msg.dbhelper.MsgDetailDBManager", "msg.dbhelper.GroupMsgDBManger",
				"msg.dbhelper.DBChatLstManager", "msg.dbhelper.ChatFriendDBManager", "msg.tool.EmoticonManager" }) {
			set("com.welvivel.jiesihuo." + cls, "instance", null);
		}
		set("com.jack.utils.BtnClickUtils", "lastClickTime", 0L);
		Utils.isSocketConnected = Utils.isSocketLogin = Utils.isAgainLogin = Utils.isExitLogin = false;
		Utils.isShowNewVistor = false;
		JieSiHuoApplication.currChatMid = null;
		AppHost.reset();
	}

	/** The chat socket's reconnect timer; null once cancelled. */
	protected static Timer reconnectTimer(Object socketManager) throws Exception {
		Object worker = field("com.welvivel.jiesihuo.msg.socket.SocketManager", "mSocketWorker").get(socketManager);
		return (Timer) field("com.welvivel.jiesihuo.msg.socket.SocketService", "reconnectTimer").get(worker);
	}

	private static Field field(String cls, String name) throws Exception {
		Field field = Class.forName(cls).getDeclaredField(name);
		// setAccessible lets the tests read and write private static fields.
		field.setAccessible(true);
		return field;
	}

	private static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	private static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** Signs the account in with the server's sign-in answer, as LoginActivity saves it. */
	protected static LoginUserEntity signIn(String account) throws Exception {
		LoginUserEntity user = JsonParser.deserializeByJson(login(server.getHttpPort(), account), LoginUserEntity.class);
		JieSiHuoApplication.saveUserInfo(user);
		return user;
	}

	/** That server's sign-in answer: the form POSTed as LoginActivity sends it (127.0.0.1 bypasses the proxy). */
	protected static String login(int httpPort, String account) throws Exception {
		// Every account signs in with the fixed password 1.
		return post("http://127.0.0.1:" + httpPort + "/user/login", ("account=" + account + "&password=1").getBytes(StandardCharsets.UTF_8));
	}

	/** A POST of the body; the answer's text. */
	protected static String post(String url, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A GET on the stand-in server's HTTP side. */
	protected static String http(String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://phone.example" + pathAndQuery).openConnection();
		InputStream in = conn.getInputStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return body;
	}

	protected static Activity launch(Class<? extends Activity> cls, Intent intent) throws Exception {
		if (intent == null) {
			intent = new Intent();
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		return AppHost.launch(intent);
	}

	/** Runs the main looper and the host until the condition holds (or fails after 10 s). */
	protected static void waitUntil(String what, Condition condition) throws Exception {
		// 10 s deadline. It is checked between 50 ms runs of the host, so a timeout is reported
		// after at most one more run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			AppHost.runFor(50);
		}
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Signs in the app's own chat service for the signed-in user and waits for the server's login frame. */
	protected static void connectChat() throws Exception {
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
				com.welvivel.jiesihuo.msg.socket.service.ChatService.class));
		waitUntil("socket login", () -> Utils.isSocketLogin);
	}

	/** Another user's client on the stand-in server's chat socket. */
	protected static class Peer {
		private final Socket socket;
		private final DataOutputStream out;
		private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();

		public Peer(String account) throws Exception {
			JSONObject user = new JSONObject(login(server.getHttpPort(), account));
			socket = new Socket("127.0.0.1", server.getSocketPort());
			out = new DataOutputStream(socket.getOutputStream());
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			new Thread() {
				public void run() {
					try {
						while (true) {
							// Frame: a 2-byte unsigned big-endian length, then that many bytes of
							// UTF-8 JSON, so at most 65535 bytes.
							byte[] body = new byte[in.readUnsignedShort()];
							in.readFully(body);
							frames.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
						}
					} catch (Exception e) {
						// closed
					}
				}
			}.start();
			// The server's sign-in answer is sent unchanged as the login frame. The constructor
			// returns only after the server's login reply.
			send(user.toString());
			expect("login");
		}

		public void send(String json) throws Exception {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			// The body must stay under 65536 bytes to fit the 2-byte length.
			out.writeShort(body.length);
			out.write(body);
			out.flush();
		}

		/** The next frame of that type (others are skipped), while the app's looper runs. */
		public JSONObject expect(String type) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// Frames of other types are taken off the queue and dropped. Between polls the
				// app's looper runs for 10 ms so the app can answer.
				JSONObject frame = frames.poll(50, TimeUnit.MILLISECONDS);
				if (frame != null && type.equals(frame.optString("type"))) {
					return frame;
				}
				AppHost.runFor(10);
			}
			throw new AssertionError("no " + type + " frame");
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
