/*
 * Checks under Robolectric the rules that the receive path and the conversation list keep: which
 * conversation rows are kept, that a repeated server message id is stored once, that my own
 * message's echo marks only its own row sent, what key a stored message gets, how times sort and
 * how a private chat mid is built. Each test signs in as xiaoming, whose uid the tests take to be
 * ME, and feeds raw server JSON through a SocketMsgFilter as the sync would.
 */
package com.welvivel.jiesihuo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.ChatMsgCompare;
import com.welvivel.jiesihuo.msg.entity.ConversaCompare;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.socket.SocketMsgFilter;
import com.welvivel.jiesihuo.msg.tool.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the receive path and the list rest on. */
public class ReceiveRulesTest extends AppTestCase {
	/**
	 * ME is the signed-in uid; MID is the private chat between ME and 10000002, smaller uid first,
	 * as the last test asserts.
	 */
	private static final String ME = "10000001", MID = "10000001_10000002";
	private SocketMsgFilter filter;

	@Before
	public void signInAndReceiveAsTheSyncDoes() throws Exception {
		signIn("xiaoming");
		DealSocketMsg deal = new DealSocketMsg();
		deal.setNotifyContext(RuntimeEnvironment.getApplication());
		// The filter gets null as its first argument and hands messages to the DealSocketMsg,
		// whose notify context is the Robolectric application.
		filter = new SocketMsgFilter(null, deal);
	}

	@Test
	public void conversationIsKeptOnlyForAnEightDigitOwnerAndAKnownMessageType() {
		// Columns are owner uid, message type, and 1 if the row is expected to be kept: types 0 to
		// 4, 6, 7, 100 and 101 are kept, 5 and 8 are dropped, and owners of 7 or 9 digits, or 0,
		// are dropped.
		int[][] ownerTypeKept = { { 10000001, 0, 1 }, { 10000001, 1, 1 }, { 10000001, 2, 1 }, { 10000001, 3, 1 },
				{ 10000001, 4, 1 }, { 10000001, 6, 1 }, { 10000001, 7, 1 }, { 10000001, 100, 1 }, { 10000001, 101, 1 },
				{ 10000001, 5, 0 }, { 10000001, 8, 0 }, { 1000000, 0, 0 }, { 100000000, 0, 0 }, { 0, 0, 0 } };
		for (int[] c : ownerTypeKept) {
			DBChatLstEntity e = new DBChatLstEntity();
			// The mid is unique per case, so one case's row can never answer another case's check.
			e.setMid("m" + c[0] + "_" + c[1]);
			e.setOwnerUid(c[0]);
			e.setMsgType(c[1]);
			DBChatLstManager.getInstance().insertDBLstEntity(e);
			// The message names the failing case, for example "[10000001, 5, 0]".
			assertEquals(Arrays.toString(c), c[2] == 1, DBChatLstManager.getInstance().checkDBChatLst(e.getMid()));
		}
	}

	@Test
	public void aRepeatedMessageIdIsStoredOnce() {
		// A private message from 10000002 to ME with server id 77; the group message below goes to
		// group 20000001 with id 78.
		String priv = "{\"type\":\"priv\",\"id\":\"77\",\"uid\":10000002,\"recv\":10000001,\"msg_type\":0,"
				+ "\"time\":\"1700000000\",\"nickname\":\"小红\",\"face\":\"f\",\"data\":{\"msg\":\"你好\"}}";
		String group = "{\"type\":\"group\",\"id\":\"78\",\"mid\":\"20000001\",\"uid\":10000002,\"msg_type\":0,"
				+ "\"time\":\"1700000000\",\"group_name\":\"群\",\"group_face\":\"f\",\"data\":{\"msg\":\"大家好\"}}";
		// Each message arrives twice; the asserts expect one stored row per chat.
		for (int i = 0; i < 2; i++) {
			filter.filterMsg(priv);
			filter.filterMsg(group);
		}
		assertEquals(1, MsgDetailDBManager.getInstance().getChatAllList(MID).size());
		// An unread total of 1 shows the duplicate did not raise the count either.
		assertEquals(1, DBChatLstManager.getInstance().getCacheEntity(MID, ME).getNewMsgTotal());
		assertEquals(1, GroupMsgDBManger.getInstance().getChatAllList("20000001").size());
		assertEquals(1, DBChatLstManager.getInstance().getCacheEntity("20000001", ME).getNewMsgTotal());
	}

	@Test
	public void theAckOfMyMessageMarksOnlyThatMessageSent() {
		// Two distinct local ids one millisecond apart, both for outgoing messages still marked
		// SEND_ING.
		String first = System.currentTimeMillis() + "", second = (System.currentTimeMillis() + 1) + "";
		for (String lid : new String[] { first, second }) {
			DBChatMsgEntity m = new DBChatMsgEntity();
			m.setLid(lid);
			m.setSend_uid(ME);
			m.setMsg("{\"msg\":\"在吗\"}");
			m.setAdd_time("1700000000");
			m.setSendState(MsgDetailDBManager.SEND_ING);
			MsgDetailDBManager.getInstance().insertChatMsgToDb(m, MID);
		}
		// The server's echo of my own message (uid ME, recv 10000002) carries only the first lid.
		filter.filterMsg("{\"type\":\"priv\",\"id\":\"79\",\"uid\":10000001,\"recv\":10000002,\"lid\":\"" + first
				+ "\",\"msg_type\":0,\"time\":\"1700000001\",\"data\":{\"msg\":\"在吗\"}}");
		// Still two rows: the echo updated the stored message instead of adding a third.
		assertEquals(2, MsgDetailDBManager.getInstance().getChatAllList(MID).size());
		assertEquals(MsgDetailDBManager.SEND_SUCC, MsgDetailDBManager.getInstance().getCurrChatEntity(first, MID).getSendState());
		assertEquals(MsgDetailDBManager.SEND_ING, MsgDetailDBManager.getInstance().getCurrChatEntity(second, MID).getSendState());
	}

	@Test
	public void theKeyOfAStoredMessageIsItsRowInThatChat() {
		// One entity is reused; only its lid changes between inserts.
		DBChatMsgEntity m = new DBChatMsgEntity();
		m.setSend_uid("10000002");
		m.setMsg("{\"msg\":\"你好\"}");
		m.setAdd_time("1700000000");
		for (String lid : new String[] { "k1", "k2" }) {
			m.setLid(lid);
			// k1 goes to another chat and another group first, so in each table the message in MID
			// or 20000001 is the second row inserted, and the test expects key 2 for it.
			MsgDetailDBManager.getInstance().insertChatMsgToDb(m, lid.equals("k1") ? "10000001_10000003" : MID);
			GroupMsgDBManger.getInstance().insertChatMsgToDb(m, lid.equals("k1") ? "20000002" : "20000001");
		}
		assertEquals(2, MsgDetailDBManager.getInstance().getChatMsgPrimaryKey(MID));
		assertEquals(2, GroupMsgDBManger.getInstance().getChatMsgPrimaryKey("20000001"));
	}

	@Test
	public void conversationsSortNewestFirstAndMessagesOldestFirstByNumber() {
		List<DBChatLstEntity> rows = new ArrayList<DBChatLstEntity>();
		List<DBChatMsgEntity> msgs = new ArrayList<DBChatMsgEntity>();
		// As text "999999999" sorts after "1700000000" because '9' > '1', so the expected orders
		// hold only if the comparators compare the times as numbers.
		for (String time : new String[] { "999999999", "1700000000", "1000000000" }) {
			DBChatLstEntity row = new DBChatLstEntity();
			row.setLstTime(time);
			rows.add(row);
			DBChatMsgEntity msg = new DBChatMsgEntity();
			msg.setAdd_time(time);
			msgs.add(msg);
		}
		Collections.sort(rows, new ConversaCompare());
		Collections.sort(msgs, new ChatMsgCompare());
		assertEquals(Arrays.asList("1700000000", "1000000000", "999999999"),
				Arrays.asList(rows.get(0).getLstTime(), rows.get(1).getLstTime(), rows.get(2).getLstTime()));
		assertEquals(Arrays.asList("999999999", "1000000000", "1700000000"),
				Arrays.asList(msgs.get(0).getAdd_time(), msgs.get(1).getAdd_time(), msgs.get(2).getAdd_time()));
	}

	@Test
	public void chatMidIsTheSameFromBothSidesAndGivesBackTheOtherUid() throws Exception {
		assertEquals(MID, Utils.getChatMid("10000002", ME));
		assertEquals(MID, Utils.getChatMid(ME, "10000002"));
		// Uid 10000 is placed first, ahead of ME.
		assertEquals("10000_10000001", Utils.getChatMid(ME, "10000"));
		assertEquals("10000002", Utils.getFriendUid(MID));
		assertEquals("10000", Utils.getFriendUid("10000_10000001"));
		// A group id has no underscore, and yields null.
		assertNull(Utils.getFriendUid("20000001"));
		// The friend uid depends on who is signed in: as xiaohong, the same MID gives back ME.
		signIn("xiaohong");
		assertEquals(ME, Utils.getFriendUid(MID));
	}
}
