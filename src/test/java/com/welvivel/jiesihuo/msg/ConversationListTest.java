/*
 * Checks how incoming messages, sync and deletions reach the home screen's conversation list, with
 * a server the test reaches over http and through Peer connections. Before each test it signs in
 * as xiaoming and clears what the server keeps. Some tests seed database rows with row() before
 * launching home, others use connectedHome() so later frames arrive live rather than by sync. Rows
 * are read three ways: shown() reads laid-out children only when visible, render() has the adapter
 * draw a row afresh, and rows() counts the wrapped adapter without header or footer.
 */
package com.welvivel.jiesihuo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.home.JieSiHuoHomeActivity;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.tool.SharedPreferenceTool;
import com.welvivel.jiesihuo.msg.tool.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Messages in, sync and the conversation list, against the stand-in server. */
public class ConversationListTest extends AppTestCase {
	/**
	 * MID joins ME and the peer 10000002 with an underscore, the form the stored private chats
	 * use.
	 */
	private static final String ME = "10000001", MID = "10000001_10000002", GROUP = "20000001";

	@Before
	public void signInWithNothingKept() throws Exception {
		signIn("xiaoming");
		// Cleaning comes after sign-in and names the uid, so only my kept messages go.
		http("/msg/clean?uid=" + ME);
	}

	@Test
	public void offlineMessagesArriveBySyncWithoutNotificationRefreshTheListAndSendSynctime() throws Exception {
		String earlier = server.getSyncTime(ME); // so the synctime checked below can only come from this sync
		// Waiting for a new wall-clock second keeps the message's time from equalling the earlier
		// synctime.
		waitUntil("a later second", () -> !String.valueOf(System.currentTimeMillis() / 1000).equals(earlier));
		Peer hong = new Peer("xiaohong");
		hong.send(priv(ME, "离线消息"));
		// The server's echo gives the time the later synctime must equal.
		String time = hong.expect("priv").getString("time");
		ListView list = list(launch(JieSiHuoHomeActivity.class, null));
		// Home starts empty; the row comes only when the sync is answered.
		assertEquals(0, rows(list));

		waitUntil("synced row listed", () -> "离线消息".equals(shown(list, 0, R.id.lstContentTv)));
		assertEquals(1, MsgDetailDBManager.getInstance().getChatAllList(MID).size());
		// Messages that arrive by sync raise no notification.
		assertTrue(notifications().isEmpty());
		waitUntil("synctime kept by the server", () -> time.equals(server.getSyncTime(ME)));
	}

	@Test
	public void privateMessageIsStoredListedWithUnreadCountAndNotified() throws Exception {
		ListView list = list(connectedHome());
		new Peer("xiaohong").send(priv(ME, "你好"));
		// The unread badge counts this one message.
		waitUntil("row with unread count", () -> "1".equals(shown(list, 0, R.id.newMstTotalTv)));
		assertEquals("小红", shown(list, 0, R.id.nicknameTv));
		assertEquals("你好", shown(list, 0, R.id.lstContentTv));
		assertEquals(1, DBChatLstManager.getInstance().getCacheEntity(MID, ME).getNewMsgTotal());
		assertTrue(MsgDetailDBManager.getInstance().getChatAllList(MID).get(0).getMsg().contains("你好"));
		assertEquals("小红发来消息：你好", notifications().get(0).tickerText.toString());

		// Rewriting msg_type 0 to 100 turns the frame into a system message, stored under "10000_"
		// plus my uid.
		new Peer("system").send(priv(ME, "系统通知").replace("\"msg_type\":0", "\"msg_type\":100"));
		waitUntil("system message stored", () -> MsgDetailDBManager.getInstance().getChatAllList("10000_" + ME) != null);
		// The system message's notification uses the custom content layout.
		assertEquals(R.layout.city_love_nofication, notifications().get(0).contentView.getLayoutId());
	}

	@Test
	public void groupMessageIsStoredAsGroupConversation() throws Exception {
		ListView list = list(connectedHome());
		Peer hong = new Peer("xiaohong");
		hong.send("{\"type\":\"group\",\"mid\":\"" + GROUP + "\",\"lid\":\"1\",\"msg_type\":0,\"data\":{\"msg\":\"大家好\"}}");
		// The server's id for the group message is what checkIsChatMsg looks up.
		String id = hong.expect("group").getString("id");
		waitUntil("group row", () -> "同城交友群".equals(shown(list, 0, R.id.nicknameTv)));
		assertEquals("大家好", shown(list, 0, R.id.lstContentTv));
		assertTrue(GroupMsgDBManger.getInstance().checkIsChatMsg(id, GROUP));
		// Chat type 1 marks a group conversation, as ChatTestCase.open sets it.
		assertEquals(1, DBChatLstManager.getInstance().getCacheEntity(GROUP, ME).getChatType());
	}

	@Test
	public void groupRowWithoutNameOrFaceGetsThemFromGroupInfo() throws Exception {
		DBChatLstEntity old = row(GROUP, 1600000000L);
		old.setChatType(1);
		// Name and face are cleared so opening the row must fetch them.
		old.setNickname(null);
		old.setFace(null);
		DBChatLstManager.getInstance().insertDBLstEntity(old);
		ListView list = list(launch(JieSiHuoHomeActivity.class, null));
		waitUntil("row shown", () -> shown(list, 0, R.id.lstContentTv) != null);
		// Position 1 is the first row under the header.
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitUntil("group info stored", () -> "同城交友群".equals(DBChatLstManager.getInstance().getCacheEntity(GROUP, ME).getNickname()));
		assertTrue(DBChatLstManager.getInstance().getCacheEntity(GROUP, ME).getFace().endsWith("group_" + GROUP + ".png"));
	}

	@Test
	public void listSaysSignInFirstWhenSignedOutAndNoMessagesWhenEmpty() throws Exception {
		SharedPreferenceTool.getInstance().saveString(JieSiHuoApplication.USER_INFO_KEY, ""); // signed out
		assertEquals("您还未登陆，请先登陆!", shown(launch(JieSiHuoHomeActivity.class, null), R.id.msgInfoTv));
		signIn("xiaoming");
		assertEquals("暂无聊天消息", shown(launch(JieSiHuoHomeActivity.class, null), R.id.msgInfoTv));
	}

	@Test
	public void listShowsNewestFirstInPagesOf25WithStateLabelsAndEmoticons() throws Exception {
		for (int k = 0; k < 26; k++) {
			// Since 7 and 26 share no factor, k*7 % 26 visits each i from 0 to 25 once: k = 0..3
			// gives 0, 7, 14, 21.
			int i = k * 7 % 26; // stored out of order
			DBChatLstEntity e = row("10000001_" + (10000100 + i), 1700000000L + i * 60);
			e.setNickname("u" + i);
			// Rows 22 to 25 are last sent by me: 25 is state 2 unread, 24 state 2 read, 23 state
			// 1, 22 state 0, matching labels' order.
			if (i >= 22) {
				e.setSendUid(Integer.parseInt(ME));
				e.setSendState(i == 25 || i == 24 ? 2 : i == 23 ? 1 : 0);
				e.setIs_read(i == 24 ? 1 : 0);
			}
			e.setMsg(i == 21 ? "好的[微笑]" : "m" + i);
			DBChatLstManager.getInstance().insertDBLstEntity(e);
		}
		ListView list = list(launch(JieSiHuoHomeActivity.class, null));
		// The first page holds 25 of the 26 rows.
		assertEquals(25, rows(list));
		String[] labels = { "送达", "已读", "发送中", "发送失败" };
		for (int n = 0; n < 4; n++) {
			// Newest first: row n is u(25-n), as times grow by 60 s with i.
			assertEquals("u" + (25 - n), text(render(list, n), R.id.nicknameTv));
			assertEquals(labels[n], text(render(list, n), R.id.readStateTv));
		}
		// Row 4 is u21, whose "[微笑]" must render as one ImageSpan.
		CharSequence emoticon = ((TextView) render(list, 4).findViewById(R.id.lstContentTv)).getText();
		assertTrue(emoticon instanceof Spanned);
		assertEquals(1, ((Spanned) emoticon).getSpans(0, emoticon.length(), ImageSpan.class).length);
		// The last row of the first page is u1; u0 waits for the footer.
		assertEquals("u1", text(render(list, 24), R.id.nicknameTv));

		View footer = list.findViewById(R.id.pullFooterView);
		// The footer loads the next page, bringing u0 in at row 25.
		footer.performClick();
		assertEquals(26, rows(list));
		assertEquals("u0", text(render(list, 25), R.id.nicknameTv));
		// With nothing left to load, the footer is hidden.
		footer.performClick();
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void longPressDeletesTheConversationAndARefusalShowsTheServerMessage() throws Exception {
		DBChatLstManager.getInstance().insertDBLstEntity(row("", 1600000000L)); // no mid: the server refuses it
		Activity home = connectedHome();
		ListView list = list(home);
		new Peer("xiaohong").send(priv(ME, "删我"));
		TextView badge = (TextView) home.findViewById(R.id.msgTotalTv);
		waitUntil("two rows and badge 1", () -> rows(list) == 2 && "1".equals(badge.getText().toString()));

		// Newest first puts the live message at 0, so row 1 is the seeded empty-mid one.
		longPressAndConfirm(list, 1);
		waitUntil("server refusal shown", () -> "缺少 mid".equals(ShadowToast.getTextOfLatestToast()));
		// A refused delete keeps the row.
		assertEquals(2, rows(list));

		longPressAndConfirm(list, 0);
		// Deleting the last unread chat also hides the home badge.
		waitUntil("row gone", () -> rows(list) == 1 && badge.getVisibility() == View.GONE);
		assertNull(DBChatLstManager.getInstance().getCacheEntity(MID, ME));
		assertNull(MsgDetailDBManager.getInstance().getChatAllList(MID));
		assertEquals(0, kept());
	}

	@Test
	public void clearAllEmptiesServerDbAndList() throws Exception {
		Activity home = connectedHome();
		ListView list = list(home);
		Peer hong = new Peer("xiaohong");
		hong.send(priv(ME, "一"));
		hong.send("{\"type\":\"group\",\"mid\":\"" + GROUP + "\",\"lid\":\"1\",\"msg_type\":0,\"data\":{\"msg\":\"二\"}}");
		waitUntil("two rows", () -> rows(list) == 2);

		home.findViewById(R.id.titleRightBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkBtn).performClick();
		waitUntil("empty text", () -> "暂无聊天消息".equals(shown(home, R.id.msgInfoTv)));
		assertEquals(0, rows(list));
		// After clearing, the cache returns null, not an empty list.
		assertNull(DBChatLstManager.getInstance().getCacheAllLst());
		assertNull(MsgDetailDBManager.getInstance().getChatAllList(MID));
		assertNull(GroupMsgDBManger.getInstance().getChatAllList(GROUP));
		assertEquals(0, kept());
	}

	@Test
	public void readFrameTurnsMyLastMessageToRead() throws Exception {
		DBChatLstEntity mine = row(MID, 1700000000L);
		mine.setSendUid(Integer.parseInt(ME));
		DBChatLstManager.getInstance().insertDBLstEntity(mine);
		ListView list = list(connectedHome());
		// My last message with send state 2 and no read flag shows as delivered.
		waitUntil("delivered label", () -> "送达".equals(shown(list, 0, R.id.readStateTv)));

		// A read frame from 10000002 to me marks my last message to them as read.
		new Peer("xiaohong").send("{\"type\":\"read\",\"uid\":10000002,\"recv\":10000001}");
		waitUntil("read label", () -> "已读".equals(shown(list, 0, R.id.readStateTv)));
		assertEquals(1, DBChatLstManager.getInstance().getCacheEntity(MID, ME).getIs_read());
	}

	// ---- helpers ----

	private static String priv(String recv, String text) {
		// recv goes in unquoted as a number, and the text unescaped, so it must hold no quote or
		// backslash.
		return "{\"type\":\"priv\",\"recv\":" + recv + ",\"lid\":\"1\",\"msg_type\":0,\"data\":{\"msg\":\"" + text + "\"}}";
	}

	/** Home with the chat signed in and its first sync answered, so later messages come live. */
	private static Activity connectedHome() throws Exception {
		Activity home = launch(JieSiHuoHomeActivity.class, null);
		// The socket login flag plus the "同步的消息" log line under tag JieSiHuo mark the first sync
		// as answered.
		waitUntil("socket login and sync", () -> Utils.isSocketLogin && ShadowLog.getLogsForTag("JieSiHuo").stream()
				.anyMatch(log -> log.msg.startsWith("同步的消息")));
		return home;
	}

	/** A conversation row of mine with 小红 as its last sender, as the DB keeps it. */
	private static DBChatLstEntity row(String mid, long time) {
		DBChatLstEntity e = new DBChatLstEntity();
		e.setMid(mid);
		e.setOwnerUid(Integer.parseInt(ME));
		// The last sender is 10000002 with send state 2 unless a test overrides it.
		e.setSendUid(10000002);
		e.setNickname("小红");
		e.setFace("http://phone.example/files/face_10000002.png");
		e.setMsg("旧消息");
		e.setSendState(2);
		e.setLstTime(time + "");
		e.setSyncNetTime(time + "");
		return e;
	}

	private static ListView list(Activity home) {
		return (ListView) home.findViewById(R.id.mConversationMsgLst);
	}

	private static int rows(ListView list) {
		// The wrapped adapter's count leaves out header and footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Row i (0 = first under the header) as the adapter draws it. */
	private static View render(ListView list, int i) {
		// i + 1 skips the header; a null convertView makes the adapter build the row whether or
		// not it is on screen.
		return list.getAdapter().getView(i + 1, null, list);
	}

	/** A visible text of row i as it is on screen, or null. */
	private static String shown(ListView list, int i, int id) {
		// Children are indexed from the first visible position; null comes back when the row is
		// not laid out or i is past the count.
		View row = list.getChildAt(i + 1 - list.getFirstVisiblePosition());
		return row == null || i >= rows(list) ? null : shownText(row.findViewById(id));
	}

	private static String shown(Activity activity, int id) {
		return shownText(activity.findViewById(id));
	}

	private static String shownText(View view) {
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void longPressAndConfirm(ListView list, int i) throws Exception {
		// The listener is called directly with the header-shifted position, then the dialog's OK
		// confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i + 1), i + 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkBtn).performClick();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** How many messages the server still keeps for me. */
	private static int kept() throws Exception {
		// Syncing from time 0 lists everything the server still keeps.
		return new JSONObject(http("/msg/sync?uid=" + ME + "&time=0")).getJSONArray("list").length();
	}
}
