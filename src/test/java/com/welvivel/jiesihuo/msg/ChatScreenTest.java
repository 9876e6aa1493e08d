/*
 * Exercises the private chat screen ChatMsgActivity with rows seeded through ChatTestCase helpers
 * and live frames from a Peer. Covers history display, unread reset and read frames, sending and
 * resending, copying and server errors. Two tests skip the screen and check MsgDetailDBManager and
 * GroupMsgDBManger directly: pages of ten in time order, and sending rows that fail once they are
 * 60 s old. The open chat and its list are shared ChatTestCase state that row, rows, textOf and
 * shown read.
 */
package com.welvivel.jiesihuo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.dbhelper.ChatFriendDBManager;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.entity.FriendEntity;
import com.welvivel.jiesihuo.msg.receiver.UpdateChatMsgTotalReceiver;
import com.welvivel.jiesihuo.views.CustomDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The private chat: history, sending, read marks, copying and server errors, and the paging and send-state rules under it. */
public class ChatScreenTest extends ChatTestCase {

	/**
	 * Stores 14 rows, four at 9:xx and ten at 10:xx, so the first page shows the ten newest and a
	 * pull loads the four older ones: 10 rows, then 14, then 15 after a live frame.
	 */
	@Test
	public void chatShowsItsHistoryResetsUnreadSendsReadAndLoadsOlderOnPull() throws Exception {
		signIn("xiaoming");
		connectChat();
		Peer hong = new Peer("xiaohong");
		for (int i = 0; i < 4; i++) {
			store(MID, HONG, 0, text("旧消息" + i), at(9, i));
		}
		store(MID, HONG, 0, text("你好[微笑]"), at(10, 0));
		store(MID, ME, 0, text("在吗"), at(10, 1));
		String small = FACE + GANG + ".png";
		store(MID, HONG, 1, "{\"url\":\"" + small + "\",\"small\":\"" + small + "\"}", at(10, 20));
		store(MID, HONG, 2, "{\"lat\":\"39.9\",\"lon\":\"116.4\",\"address\":\"天安门\"}", at(10, 21));
		store(MID, HONG, 3, "{\"url\":\"http://phone.example/files/v.spx\",\"time\":\"2\"}", at(10, 22));
		store(MID, HONG, 6, "{\"img\":\"" + small + "\",\"title\":\"周末活动\",\"url\":\"http://example.com/a\",\"memo\":\"来玩\"}",
				at(10, 23));
		store(MID, HONG, 100, text("请文明聊天"), at(10, 24));
		store(MID, HONG, 101, "{}", at(10, 25));
		store(MID, ME, 0, text("好的"), at(10, 26));
		store(MID, HONG, 0, text("再见"), at(10, 40));
		// The conversation entry starts with 3 unread, so the check that opening the chat sets it
		// to 0 is not trivially true.
		DBChatLstEntity conversation = new DBChatLstEntity();
		conversation.setMid(MID);
		conversation.setOwnerUid(10000001);
		conversation.setSendUid(10000002);
		conversation.setMsg("再见");
		conversation.setLstTime(at(10, 40) + "");
		conversation.setNewMsgTotal(3);
		DBChatLstManager.getInstance().insertDBLstEntity(conversation);

		FriendEntity friend = new FriendEntity();
		friend.setUid(10000002);
		friend.setNickname("小红");
		friend.setFace(FACE + HONG + ".png");
		ChatFriendDBManager.getInstance().insertChatFriendToDb(friend, MID);

		open(ChatMsgActivity.class, MID, "小红", null);
		assertEquals(0, DBChatLstManager.getInstance().getChatRoomNewMsgTotal(MID, 10000001));
		assertTrue(lastBroadcast(UpdateChatMsgTotalReceiver.UPDATE_CHAT_MSG_TOTAL) != null);
		// Opening the chat sends xiaohong a read frame from uid 10000001 to 10000002.
		JSONObject read = hong.expect("read");
		assertEquals(10000001, read.getInt("uid"));
		assertEquals(10000002, read.getInt("recv"));

		assertEquals(10, rows());
		CharSequence first = ((TextView) row(0).findViewById(R.id.tv_chatcontent)).getText();
		assertEquals("你好[微笑]", first.toString());
		assertEquals(1, ((Spanned) first).getSpans(0, first.length(), ImageSpan.class).length);
		// The time label shows on row 0, is hidden on row 1 a minute later, shows on row 2 after a
		// 19-minute gap, is hidden on row 3 a minute later, and shows again on row 9 after 14
		// minutes.
		assertEquals("2024-05-01 10:00", textOf(0, R.id.tv_sendtime));
		assertTrue(shown(0, R.id.tv_sendtime));
		assertFalse(shown(1, R.id.tv_sendtime));
		assertEquals("送达", textOf(1, R.id.readStateTv));
		assertEquals("2024-05-01 10:20", textOf(2, R.id.tv_sendtime));
		assertTrue(shown(2, R.id.tv_sendtime));
		waitUntil("the picture", () -> showsImage((ImageView) row(2).findViewById(R.id.chatting_content_mask_iv), small));
		assertFalse(shown(3, R.id.tv_sendtime));
		assertEquals("天安门", textOf(3, R.id.locationAdressTV));
		// The voice row shows the stored time "2" as 2s".
		assertEquals("2s\"", textOf(4, R.id.audioTimeTv));
		assertTrue(shown(4, R.id.chatAudioImg));
		assertEquals("周末活动", textOf(5, R.id.webTitleTv));
		assertEquals("来玩", textOf(5, R.id.webMemoTv));
		// Type 100 shows its own text; type 101 with an empty body shows the fixed followed text.
		assertEquals("请文明聊天", textOf(6, R.id.attentPromptTv));
		assertEquals("对方已关注了你", textOf(7, R.id.attentPromptTv));
		assertTrue(shown(9, R.id.tv_sendtime));
		waitUntil("the friend's face", () -> showsImage((ImageView) row(9).findViewById(R.id.iv_userhead),
				FACE + HONG + ".png"));

		// Scrolls to the top and drags 100 px down from y 20 to trigger the pull, which loads the
		// four 9:xx rows above row 4.
		row(0);
		list.scrollListBy(-1000);
		assertEquals(0, list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 120, 0));
		assertEquals(14, rows());
		assertEquals("旧消息0", textOf(0, R.id.tv_chatcontent));
		assertEquals("旧消息3", textOf(3, R.id.tv_chatcontent));
		assertEquals("你好[微笑]", textOf(4, R.id.tv_chatcontent));
		assertFalse(list.findViewById(R.id.pullFooterView).getVisibility() == View.VISIBLE);

		// A live frame appears as row 15 and is answered with another read frame; the unread count
		// stays 0 because the chat is open.
		hong.send("{\"type\":\"priv\",\"uid\":10000002,\"recv\":10000001,\"lid\":\"9\",\"msg_type\":0,\"data\":{\"msg\":\"在呢\"}}");
		waitUntil("the new message", () -> rows() == 15);
		assertEquals("在呢", textOf(14, R.id.tv_chatcontent));
		assertEquals(10000001, hong.expect("read").getInt("uid"));
		assertEquals(0, DBChatLstManager.getInstance().getChatRoomNewMsgTotal(MID, 10000001));
		hong.close();
	}

	/**
	 * The first send happens before connectChat, so it is stored as SEND_FAIL; tapping the fail
	 * mark after connecting sends it again.
	 */
	@Test
	public void textGoesSendingThenDeliveredAndAnUnsendableOneFailsUntilTappedAgain() throws Exception {
		signIn("xiaoming");
		Peer hong = new Peer("xiaohong");
		openChat();
		click(R.id.emotionBtn);
		tapEmoticon(0, 0);
		type("你好");
		click(R.id.sendBtn);
		assertEquals("", ((TextView) chat.findViewById(R.id.chatInputEt)).getText().toString());
		ArrayList<DBChatMsgEntity> stored = MsgDetailDBManager.getInstance().getChatList(MID, 1);
		assertEquals(MsgDetailDBManager.SEND_FAIL, stored.get(0).getSendState());
		assertTrue(shown(0, R.id.sendFailImg));
		assertFalse(shown(0, R.id.readStateTv));

		connectChat();
		row(0).findViewById(R.id.sendFailLayout).performClick();
		JSONObject priv = hong.expect("priv");
		// The emoticon tapped first comes before the typed text, so the frame carries the code
		// [微笑] and not an image.
		assertEquals("[微笑]你好", priv.getJSONObject("data").getString("msg"));
		assertEquals(10000001, priv.getInt("uid"));
		// The resent frame has no lid.
		assertFalse(priv.has("lid"));
		waitUntil("送达 after sending again", () -> "送达".equals(textOf(0, R.id.readStateTv)) && shown(0, R.id.readStateTv));
		assertFalse(shown(0, R.id.sendFailImg));

		// Sent while connected, the row starts SEND_ING, and the conversation broadcast carries
		// the same text and state before the server's answer turns it SEND_SUCC.
		type("在吗");
		click(R.id.sendBtn);
		stored = MsgDetailDBManager.getInstance().getChatList(MID, 1);
		assertEquals(2, stored.size());
		String lid = stored.get(1).getLid();
		assertEquals(MsgDetailDBManager.SEND_ING, stored.get(1).getSendState());
		DBChatLstEntity conversation = (DBChatLstEntity) lastBroadcast("com.welvivel.jiesihuo.update.fragment_ui")
				.getSerializableExtra("RECEIVER_CHAT_ROOM_ENTITY");
		assertEquals("在吗", conversation.getMsg());
		assertEquals(MsgDetailDBManager.SEND_ING, conversation.getSendState());
		assertEquals("在吗", hong.expect("priv").getJSONObject("data").getString("msg"));
		waitUntil("送达", () -> "送达".equals(textOf(1, R.id.readStateTv)) && shown(1, R.id.readStateTv));
		assertEquals(MsgDetailDBManager.SEND_SUCC, MsgDetailDBManager.getInstance().getCurrChatEntity(lid, MID).getSendState());
		assertFalse(shown(1, R.id.sendingProgress));
		hong.close();
	}

	@Test
	public void readFrameTurnsSentMessagesRead() throws Exception {
		signIn("xiaoming");
		connectChat();
		Peer hong = new Peer("xiaohong");
		openChat();
		type("看到了吗");
		click(R.id.sendBtn);
		hong.expect("priv");
		waitUntil("送达", () -> "送达".equals(textOf(0, R.id.readStateTv)));
		// A read frame from xiaohong turns sent rows from 送达 to 已读 on screen and to ALREADY_READ
		// in the table.
		hong.send("{\"type\":\"read\",\"uid\":10000002,\"recv\":10000001}");
		waitUntil("已读", () -> "已读".equals(textOf(0, R.id.readStateTv)));
		assertEquals(MsgDetailDBManager.ALREADY_READ, MsgDetailDBManager.getInstance().getChatList(MID, 1).get(0).getReadState());
		hong.close();
	}

	@Test
	public void longPressOnATextCopiesIt() throws Exception {
		signIn("xiaoming");
		store(MID, HONG, 0, text("复制我[微笑]"), at(10, 0));
		openChat();
		// The long press opens a popup; its button copies the raw text with the emoticon code,
		// closes the popup and toasts.
		row(0).findViewById(R.id.tv_chatcontent).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.popbtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制我[微笑]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertFalse(dialog.isShowing());
		assertEquals("已经复制成功！！！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverErrorShowsADialogInTheOpenChat() throws Exception {
		signIn("xiaoming");
		connectChat();
		// Chat with uid 19999999: the server's error for the send shows a CustomDialog with its
		// text inside the open chat.
		open(ChatMsgActivity.class, "10000001_19999999", "无名", null);
		type("你好");
		click(R.id.sendBtn);
		waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals("用户不存在",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMsgTv)).getText().toString());
	}

	/**
	 * 25 rows go into MID, with rows in another private chat and in GROUP as noise; page 1 is m15
	 * to m24, page 2 is m5 to m14, page 3 is m0 to m4 and page 4 is empty.
	 */
	@Test
	public void pagesOfTenDoNotOverlapAndComeInTimeOrder() throws Exception {
		signIn("xiaoming");
		List<String> all = new ArrayList<String>(), groupAll = new ArrayList<String>();
		for (int i = 0; i < 25; i++) {
			all.add(store(MID, i % 2 == 0 ? HONG : ME, 0, text("m" + i), at(8, 0) + i).getLid());
			store("10000001_10000003", GANG, 0, text("other" + i), at(8, 0) + i);
			groupAll.add(store(GROUP, GANG, 0, text("g" + i), at(8, 0) + i).getLid());
		}
		List<String> paged = new ArrayList<String>(), groupPaged = new ArrayList<String>();
		int[] sizes = { 10, 10, 5, 0 };
		for (int page = 1; page <= 4; page++) {
			List<String> lids = new ArrayList<String>(), groupLids = new ArrayList<String>();
			long last = 0;
			for (DBChatMsgEntity e : MsgDetailDBManager.getInstance().getChatList(MID, page)) {
				assertTrue(Long.parseLong(e.getAdd_time()) > last);
				last = Long.parseLong(e.getAdd_time());
				lids.add(e.getLid());
			}
			for (DBChatMsgEntity e : GroupMsgDBManger.getInstance().getChatList(GROUP, page)) {
				groupLids.add(e.getLid());
			}
			assertEquals(sizes[page - 1], lids.size());
			assertEquals(sizes[page - 1], groupLids.size());
			// Prepending each older page rebuilds insertion order, so equality proves the pages
			// neither overlap nor skip rows.
			paged.addAll(0, lids);
			groupPaged.addAll(0, groupLids);
		}
		assertEquals(all, paged);
		assertEquals(groupAll, groupPaged);
	}

	/**
	 * Reading the list turns the 61 s old sending row SEND_FAIL, both in the returned list and in
	 * the table, while the 1 s and 2 s old ones stay SEND_ING.
	 */
	@Test
	public void sendingMessagesFailAfterSixtySecondsAndOnlySendingOnesTurnFailed() throws Exception {
		signIn("xiaoming");
		long now = System.currentTimeMillis();
		String old = sending(now - 61000), fresh = sending(now - 1000), other = sending(now - 2000);
		String delivered = store(MID, ME, 0, text("送达的"), now / 1000).getLid();
		ArrayList<DBChatMsgEntity> shown = MsgDetailDBManager.getInstance().getChatList(MID, 1);
		assertEquals(MsgDetailDBManager.SEND_FAIL, shown.get(0).getSendState());
		assertEquals(MsgDetailDBManager.SEND_ING, shown.get(2).getSendState());
		assertEquals(4, shown.size());
		assertEquals(MsgDetailDBManager.SEND_FAIL, state(old));

		// Each update call touches only the row with that lid; other, never named, stays SEND_ING.
		MsgDetailDBManager.getInstance().updateSendMsgState(delivered, MID);
		MsgDetailDBManager.getInstance().updateSendMsgState(fresh, MID);
		assertEquals(MsgDetailDBManager.SEND_SUCC, state(delivered));
		assertEquals(MsgDetailDBManager.SEND_FAIL, state(fresh));
		assertEquals(MsgDetailDBManager.SEND_ING, state(other));
	}

	/**
	 * Walks the sent broadcasts backwards so the newest one with that action wins; null if none
	 * was sent.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * Uses a millisecond time as the lid and the same time in seconds as add_time, so lid 61000
	 * gives add_time 61.
	 */
	private static String sending(long lid) throws Exception {
		DBChatMsgEntity e = new DBChatMsgEntity();
		e.setLid(lid + "");
		e.setSend_uid(ME);
		e.setMsg(text("发送中的"));
		e.setAdd_time(lid / 1000 + "");
		e.setSendState(MsgDetailDBManager.SEND_ING);
		MsgDetailDBManager.getInstance().insertChatMsgToDb(e, MID);
		return e.getLid();
	}

	/**
	 * Reads the stored send state of one MID row by its lid.
	 */
	private static int state(String lid) {
		return MsgDetailDBManager.getInstance().getCurrChatEntity(lid, MID).getSendState();
	}
}
