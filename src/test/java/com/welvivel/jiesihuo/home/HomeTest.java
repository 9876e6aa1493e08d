/*
 * Drives the app under Robolectric through AppHost and the server from AppTestCase, and covers
 * sign-in, the home screen, opening a chat from a notification, kickout, sign-in elsewhere and
 * visits. Most tests sign in as xiaoming, launch home and wait for Utils.isSocketLogin before the
 * server or a Peer pushes an event. Each test then checks what the app shows, what it saved, and
 * the notifications, alarms and activities it left behind. Some tests need no server and instead
 * check the old-table move at start, the activity stack and the dialog callback. The server is
 * static and shared by all tests, so tests clean or target its state by uid.
 */
package com.welvivel.jiesihuo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivel.jiesihuo.ActivityStackManager;
import com.welvivel.jiesihuo.AppHost;
import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.login.LoginActivity;
import com.welvivel.jiesihuo.msg.ChatMsgActivity;
import com.welvivel.jiesihuo.msg.GroupChatMsgActivity;
import com.welvivel.jiesihuo.msg.MsgFragment;
import com.welvivel.jiesihuo.msg.dbhelper.ChatMsgDatabaseDBHelper;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.socket.service.ChatService;
import com.welvivel.jiesihuo.msg.tool.Utils;
import com.welvivel.jiesihuo.views.CustomDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Sign-in, home, opening a chat from a notification, kickout, sign-in elsewhere and visits, and the rules they rest on. */
public class HomeTest extends AppTestCase {
	/**
	 * Conversation id the app uses for the chat between uid 10000001 (xiaoming) and 10000002
	 * (xiaohong), the two uids joined by an underscore.
	 */
	private static final String MID = "10000001_10000002";

	/**
	 * Saves the server's user before launching home, then waits for the socket login, so frames a
	 * test triggers afterwards reach a logged-in connection; returns home so callers can find its
	 * views.
	 */
	private static Activity openHome() throws Exception {
		signIn("xiaoming");
		Activity home = launch(JieSiHuoHomeActivity.class, null);
		waitUntil("socket login", () -> Utils.isSocketLogin);
		return home;
	}

	/**
	 * Fills both fields and clicks at once without waiting; each caller waits for the result it
	 * expects.
	 */
	private static void submit(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.accountEt)).setText(account);
		((EditText) login.findViewById(R.id.passwordEt)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/**
	 * Polls through waitUntil, so a dialog that never shows fails after 10 s instead of returning
	 * a closed or null dialog.
	 */
	private static Dialog shownDialog() throws Exception {
		waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Only works on dialogs whose layout has dialogMsgTv; on any other dialog findViewById returns
	 * null and getText throws.
	 */
	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialogMsgTv)).getText().toString();
	}

	/**
	 * Three submits on one sign-in screen: a rejected empty field, an account the server rejects,
	 * then a valid one.
	 */
	@Test
	public void signInSavesServerUserAndOpensHome_emptyFieldOrUnknownAccountShowMessage() throws Exception {
		Activity login = launch(LoginActivity.class, null);
		submit(login, "xiaoming", "");
		assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());
		AppHost.runFor(300); // the server takes any password: a request sent would sign in
		// Still null after the looper ran, so the empty password was stopped before any POST.
		assertNull(JieSiHuoApplication.getUserInfo());

		// This time the toast text comes from the server's answer, so the test polls until it
		// appears.
		submit(login, "nobody", "1");
		waitUntil("server's msg", () -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(JieSiHuoApplication.getUserInfo());

		submit(login, "xiaoming", "1");
		waitUntil("home", () -> AppHost.top() instanceof JieSiHuoHomeActivity);
		LoginUserEntity user = JieSiHuoApplication.getUserInfo();
		assertEquals("10000001", user.getUid());
		assertEquals("小明", user.getNickname());
		// The saved socket port is the server's, so the app's chat socket connects to that same
		// server.
		assertEquals(server.getSocketPort() + "", user.getSport());
		// Signing in finishes the sign-in screen once home is on top.
		assertTrue(login.isFinishing());
	}

	@Test
	public void homeShowsMessagesStartsChatAndTitleAndBadgeFollowIt() throws Exception {
		http("/msg/clean?uid=10000001"); // nothing left to sync from earlier tests
		signIn("xiaoming");
		FragmentActivity home = (FragmentActivity) launch(JieSiHuoHomeActivity.class, null);
		assertEquals(ChatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
				.getComponent().getClassName()); // by StartSocketReceiver
		// The home content slot starts with the message list fragment.
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.homeContent);
		assertTrue(fragment instanceof MsgFragment);
		TextView title = (TextView) fragment.getView().findViewById(R.id.titleTv);
		// The title shows the receiving text while the socket is not yet logged in, and switches
		// to 消息 once it is.
		assertEquals("消息接收中...", title.getText().toString());

		waitUntil("socket login", () -> Utils.isSocketLogin);
		assertEquals("消息", title.getText().toString());

		TextView badge = (TextView) home.findViewById(R.id.msgTotalTv);
		// The badge stays hidden with no unread messages, then counts messages rather than
		// conversations: two frames in one chat show 2.
		assertEquals(View.GONE, badge.getVisibility());
		// Signs xiaohong in over HTTP and on the chat socket, and returns only after the server's
		// login frame.
		Peer peer = new Peer("xiaohong");
		peer.send("{\"type\":\"priv\",\"uid\":10000002,\"recv\":10000001,\"msg_type\":0,\"data\":{\"msg\":\"你好\"}}");
		peer.send("{\"type\":\"priv\",\"uid\":10000002,\"recv\":10000001,\"msg_type\":0,\"data\":{\"msg\":\"在吗\"}}");
		waitUntil("badge 2", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));
		// Closing the socket ends the peer's reader thread.
		peer.close();
	}

	/**
	 * With no screen open, an incoming private message posts notification 100, and its intent
	 * targets home rather than the chat.
	 */
	@Test
	public void homeOpenedFromNotificationOpensThatChat() throws Exception {
		signIn("xiaoming");
		connectChat(); // no screen open: the notification opens home
		Peer peer = new Peer("xiaohong");
		peer.send("{\"type\":\"priv\",\"uid\":10000002,\"recv\":10000001,\"msg_type\":0,\"data\":{\"msg\":\"你好\"}}");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("notification", () -> shadowOf(notifications).getNotification(100) != null);
		peer.close();
		// Launching that saved intent must leave ChatMsgActivity on top with MID as its id, so
		// home forwards to the chat named in its extras.
		Intent open = shadowOf(shadowOf(notifications).getNotification(100).contentIntent).getSavedIntent();
		assertEquals(JieSiHuoHomeActivity.class.getName(), open.getComponent().getClassName());
		AppHost.launch(open);
		AppHost.runFor(50);
		assertTrue(AppHost.top() instanceof ChatMsgActivity);
		assertEquals(MID, AppHost.top().getIntent().getStringExtra(ChatMsgActivity.INTENT_MSG_ID_KEY));

		// The second launch passes the extras under their literal key names, with a conversation
		// of chatType 1, and the asserts expect the group chat screen on top.
		DBChatLstEntity group = new DBChatLstEntity();
		group.setMid("20000001");
		group.setChatType(1);
		launch(JieSiHuoHomeActivity.class, new Intent().putExtra("INTENT_MSG_ID_KEY", "20000001")
				.putExtra("INTENT_FRIEND_USERINFO_KEY", group));
		AppHost.runFor(50);
		assertTrue(AppHost.top() instanceof GroupChatMsgActivity);
	}

	/**
	 * A kickout from the server's admin endpoint shows its text, and OK signs out, finishes home
	 * and schedules a restart at MainActivity.
	 */
	@Test
	public void kickoutShowsServerTextAndOkSignsOutAndRestartsAtLauncher() throws Exception {
		Activity home = openHome();
		// The message is URL-encoded so the Chinese text survives the query string.
		http("/admin/kickout?uid=10000001&msg=" + URLEncoder.encode("您的帐号已被停用", "UTF-8"));
		Dialog dialog = shownDialog();
		assertEquals("您的帐号已被停用", text(dialog));
		dialog.findViewById(R.id.dialogOkBtn).performClick();

		assertNull(JieSiHuoApplication.getUserInfo());
		assertTrue(home.isFinishing());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm is null if no alarm was set, so the chained call would throw and
		// fail the test.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// The restart lands on LoginActivity because the user was cleared, which is the launcher's
		// signed-out route.
		AppHost.launch(restart);
		AppHost.runFor(50);
		assertTrue(AppHost.top() instanceof LoginActivity);
	}

	/**
	 * A second socket login for the same account makes the first client show the sign-in-elsewhere
	 * dialog.
	 */
	@Test
	public void signInElsewhereShowsDialogAndOkSignsOutShutsChatAndOpensSignIn() throws Exception {
		openHome();
		Peer elsewhere = new Peer("xiaoming");
		Dialog dialog = shownDialog();
		assertEquals("您帐号在其它地方登录", text(dialog));
		dialog.findViewById(R.id.dialogOkBtn).performClick();

		assertNull(JieSiHuoApplication.getUserInfo());
		// isExitLogin stays true after OK; AppTestCase resets it to false for the next test.
		assertTrue(Utils.isExitLogin);
		AppHost.runFor(300);
		assertTrue(AppHost.top() instanceof LoginActivity);
		// the app did not come back: the other device still holds the account's connection
		http("/admin/visit?uid=10000001&from=10000002");
		// The visit for uid 10000001 reaches the other connection, so the server still routes that
		// account's frames there.
		elsewhere.expect("visit");
		elsewhere.close();
	}

	/**
	 * A visit pushed from the server turns the home visitor mark from GONE to VISIBLE; AppTestCase
	 * clears Utils.isShowNewVistor before each test.
	 */
	@Test
	public void visitShowsVisitorMarkOnHome() throws Exception {
		View mark = openHome().findViewById(R.id.newVistorTv);
		assertEquals(View.GONE, mark.getVisibility());
		http("/admin/visit?uid=10000001&from=10000002");
		waitUntil("visitor mark", () -> mark.getVisibility() == View.VISIBLE);
	}

	/**
	 * Builds the old chat table by hand with two rows of one conversation, then restarts the app.
	 */
	@Test
	public void startMovesOldChatTableIntoDetailTable() throws Exception {
		ChatMsgDatabaseDBHelper helper = new ChatMsgDatabaseDBHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("create table " + ChatMsgDatabaseDBHelper.DB_CHAT_TABLE + " (mid TEXT,"
				+ " send_uid TEXT, msg TEXT, add_time TEXT, type integer, distance TEXT, send_state integer,"
				+ " is_read integer, lid TEXT)");
		db.execSQL("insert into " + ChatMsgDatabaseDBHelper.DB_CHAT_TABLE + " values ('" + MID
				+ "', '10000002', '{\"msg\":\"旧的\"}', '1400000000', 0, '', 2, 1, '9001')");
		db.execSQL("insert into " + ChatMsgDatabaseDBHelper.DB_CHAT_TABLE + " values ('" + MID
				+ "', '10000001', '{\"msg\":\"回复\"}', '1400000060', 0, '', 2, 0, '9002')");
		helper.close();

		RuntimeEnvironment.getApplication().onCreate(); // the app's start

		// Page 1 comes back oldest first: the row at 1400000000 is first and the one at 1400000060
		// second, with sender, body and lid kept.
		List<DBChatMsgEntity> rows = MsgDetailDBManager.getInstance().getChatList(MID, 1);
		assertEquals(2, rows.size());
		assertEquals("{\"msg\":\"旧的\"}", rows.get(0).getMsg());
		assertEquals("10000002", rows.get(0).getSend_uid());
		assertEquals("9002", rows.get(1).getLid());
		// A count of 0 in sqlite_master means the old table was dropped after its rows were moved.
		Cursor c = helper.getReadableDatabase().rawQuery("select count(*) from sqlite_master where name=?",
				new String[] { ChatMsgDatabaseDBHelper.DB_CHAT_TABLE });
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		helper.close();
	}

	/**
	 * After second.finish() the stack still holds second, but getCurrentActivity skips it because
	 * it is finishing, and after exitActivity it returns null.
	 */
	@Test
	public void stackSkipsFinishingActivitiesAndExitFinishesAll() throws Exception {
		Activity first = launch(LoginActivity.class, null);
		Activity second = launch(LoginActivity.class, null);
		assertEquals(second, ActivityStackManager.getInstance().getCurrentActivity());
		second.finish();
		assertEquals(first, ActivityStackManager.getInstance().getCurrentActivity());
		ActivityStackManager.getInstance().exitActivity();
		assertTrue(first.isFinishing());
		assertNull(ActivityStackManager.getInstance().getCurrentActivity());
	}

	/**
	 * One dialog is shown twice: type 1 hides cancel, type 2 shows it, and each click closes the
	 * dialog and calls the listener once.
	 */
	@Test
	public void dialogTypeOneHasOnlyOkAndButtonsReportOkOneCancelZero() throws Exception {
		Activity activity = launch(LoginActivity.class, null);
		List<Integer> closed = new ArrayList<Integer>();
		CustomDialog dialog = new CustomDialog(activity, closed::add);
		dialog.setType(1);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.dialogCancelBtn).getVisibility());
		dialog.findViewById(R.id.dialogOkBtn).performClick();
		assertTrue(!dialog.isShowing());

		dialog.setType(2);
		dialog.show();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogCancelBtn).getVisibility());
		dialog.findViewById(R.id.dialogCancelBtn).performClick();
		assertTrue(!dialog.isShowing());
		// The listener got 1 for OK, then 0 for cancel, in click order.
		assertEquals(List.of(1, 0), closed);
	}
}
