/*
 * Runs the app's chat connection against ChatServer, a test server with a socket port and an HTTP
 * port, and checks login, login again after a server restart and after the network returns, a
 * single interrupt notice on shutdown, a length header split across writes, and receiver cleanup
 * in ChatService. Whether the app is online is read from the server's side, through its visit
 * trigger. Tests using the inherited server sign in with signIn; the others start their own server
 * or socket and save a login user that points at it before connectChat.
 */
package com.welvivel.jiesihuo.msg.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jack.utils.JsonParser;
import com.welvivel.jiesihuo.AppHost;
import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.home.JieSiHuoHomeActivity;
import com.welvivel.jiesihuo.msg.socket.service.ChatService;
import com.welvivel.jiesihuo.msg.tool.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ChatServer;

/** The chat connection logs in, and logs in again after the server drops it or the network returns. */
public class ChatConnectionTest extends AppTestCase {

	/** A GET straight to a server's HTTP port (127.0.0.1 bypasses the proxy). */
	private static String get(int httpPort, String pathAndQuery) throws Exception {
		// openStream throws for a 4xx or 5xx answer, so a failing request fails the test instead
		// of reading as offline.
		InputStream in = new URL("http://127.0.0.1:" + httpPort + pathAndQuery).openStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return body;
	}

	/** Whether that server holds xiaoming's logged-in connection (its visit trigger answers 200 only then). */
	private static boolean online(int httpPort) throws Exception {
		// A plain substring check on the JSON body.
		return get(httpPort, "/admin/visit?uid=10000001&from=10000002").contains("\"stat\":200");
	}

	/** A server on the same ports, once the stopped one's accept thread has let the socket port go. */
	private static ChatServer restart(int socketPort, int httpPort) throws Exception {
		// Rebinding is retried for up to 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			ChatServer restarted = new ChatServer(socketPort, httpPort);
			try {
				restarted.start();
				return restarted;
			} catch (BindException e) {
				// Stopping the failed server releases whatever its start did bind before the next
				// try.
				restarted.stop();
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				// 20 ms between tries gives about 250 tries before the deadline.
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void chatLogsInAndLogsInAgainAfterServerDropsIt() throws Exception {
		// Port 0 lets the system pick free ports; they are read back so the restart can reuse the
		// same ones.
		ChatServer own = new ChatServer(0, 0);
		own.start();
		int socketPort = own.getSocketPort(), httpPort = own.getHttpPort();
		try {
			// The saved user carries the socket address the app connects to (the sip and sport
			// fields, as the header test shows), so the app talks to this server.
			JieSiHuoApplication.saveUserInfo(JsonParser.deserializeByJson(
					login(httpPort, "xiaoming"), LoginUserEntity.class));
			connectChat();
			assertTrue(online(httpPort));

			own.stop(); // every connection dropped; the app's looper does not run until the server is back
			// Same ports, because the app reconnects to the address it saved.
			own = restart(socketPort, httpPort);
			waitUntil("login on the restarted server", () -> online(httpPort));
		} finally {
			own.stop();
		}
	}

	@Test
	public void networkLossShutsChatDownAndTitleSaysSoAndItsReturnLogsInAgain() throws Exception {
		signIn("xiaoming");
		TextView title = (TextView) launch(JieSiHuoHomeActivity.class, null).findViewById(R.id.titleTv);
		// "消息" (messages) is the title once the chat is logged in.
		waitUntil("socket login", () -> Utils.isSocketLogin && "消息".equals(title.getText().toString()));
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later.
		NetworkInfo network = cm.getActiveNetworkInfo();

		// A null active network plus the connectivity broadcast make the app see the network as
		// lost.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Offline on both sides: the server no longer holds the connection and the title reads
		// "消息接收中..." (receiving messages).
		waitUntil("offline", () -> !online(server.getHttpPort()) && "消息接收中...".equals(title.getText().toString()));
		assertFalse(Utils.isSocketConnected);

		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil("online again", () -> online(server.getHttpPort()) && Utils.isSocketConnected
				&& "消息".equals(title.getText().toString()));
	}

	@Test
	public void shutDownSendsOneNoticeAndLeavesNoReconnectTimer() throws Exception {
		signIn("xiaoming");
		connectChat();
		// Set before shutdown so the interrupt notice does not start the connection again.
		Utils.isExitLogin = true; // signed out: the notice starts nothing again
		SocketManager manager = SocketManager.getInstance(RuntimeEnvironment.getApplication());
		manager.shutdown();
		waitUntil("interrupt notice", () -> notices() == 1);
		// Running 500 ms more and still counting one notice shows no second notice arrives late.
		AppHost.runFor(500);
		assertEquals(1, notices());
		assertNull(reconnectTimer(manager));
		assertFalse(online(server.getHttpPort()));
	}

	/**
	 * Counts every broadcast the application sent in this test whose action is the interrupt
	 * notice.
	 */
	private static long notices() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> SocketConnectReceiver.INTERRUP_CONNECT.equals(intent.getAction())).count();
	}

	@Test
	public void lengthHeaderArrivingOneByteAtATimeIsRead() throws Exception {
		// A raw server socket, so the test controls exactly which bytes the app receives and when.
		final ServerSocket own = new ServerSocket(0);
		JieSiHuoApplication.saveUserInfo(JsonParser.deserializeByJson("{\"uid\":\"10000001\",\"sip\":\"127.0.0.1\",\"sport\":\""
				+ own.getLocalPort() + "\"}", LoginUserEntity.class));
		new Thread() {
			public void run() {
				try (Socket app = own.accept()) {
					byte[] body = "{\"type\":\"login\",\"uid\":10000001}".getBytes(StandardCharsets.UTF_8);
					OutputStream out = app.getOutputStream();
					// The length header is written as two single bytes, 0 and then body.length (31
					// for this body), with 300 ms between them, so the app sees only part of the
					// header at first.
					out.write(0);
					out.flush();
					Thread.sleep(300);
					out.write(body.length);
					out.write(body);
					out.flush();
					// Drains input so the connection stays open until the app closes it.
					while (app.getInputStream().read() >= 0) {
						// until the app closes it
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
		try {
			// No assertion follows; the test passes if connectChat returns without throwing.
			connectChat();
		} finally {
			// Closing the server socket ends the accept thread even when the test fails.
			own.close();
		}
	}

	@Test
	public void serviceUnregistersItsReceiversOnceWhenDestroyed() throws Exception {
		Robolectric.buildService(ChatService.class).create().destroy(); // never bound
		// One service is destroyed without ever being bound, another after binding and unbinding
		// twice; after both, no receiver may remain for either action.
		Robolectric.buildService(ChatService.class).create().bind().unbind().bind().unbind().destroy();
		for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION, SocketConnectReceiver.INTERRUP_CONNECT }) {
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
		}
	}
}
