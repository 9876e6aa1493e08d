package com.welvivel.jiesihuo.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ImageView;

import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;

import org.json.JSONObject;
import org.junit.Test;

/** The group chat screen. */
public class GroupChatTest extends ChatTestCase {

	@Test
	public void groupChatShowsSendersSendsGroupFramesAndTakesInNewMessages() throws Exception {
		signIn("xiaoming");
		connectChat();
		Peer hong = new Peer("xiaohong"), gang = new Peer("xiaogang");
		store(GROUP, HONG, 0, text("大家好"), at(10, 0));
		store(GROUP, GANG, 0, text("你好[微笑]"), at(10, 1));
		DBChatLstEntity conversation = new DBChatLstEntity();
		conversation.setMid(GROUP);
		conversation.setOwnerUid(10000001);
		conversation.setChatType(1);
		// Two unread, so opening the chat can be seen to clear them.
		conversation.setNewMsgTotal(2);
		DBChatLstManager.getInstance().insertDBLstEntity(conversation);

		open(GroupChatMsgActivity.class, GROUP, "同城交友群", "http://phone.example/files/group_20000001.png");
		// Opening the group must reset its unread count to 0.
		assertEquals(0, DBChatLstManager.getInstance().getChatRoomNewMsgTotal(GROUP, 10000001));
		assertEquals(2, rows());
		assertEquals("小红", textOf(0, R.id.userNameTv));
		assertEquals("大家好", textOf(0, R.id.tv_chatcontent));
		assertEquals("小刚", textOf(1, R.id.userNameTv));
		waitUntil("the senders' faces", () -> showsImage((ImageView) row(0).findViewById(R.id.iv_userhead), FACE + HONG + ".png")
				&& showsImage((ImageView) row(1).findViewById(R.id.iv_userhead), FACE + GANG + ".png"));

		type("晚上好");
		click(R.id.sendBtn);
		// Every member receives the group frame with my nickname and the text.
		for (Peer member : new Peer[] { hong, gang }) {
			JSONObject frame = member.expect("group");
			assertEquals(GROUP, frame.getString("mid"));
			assertEquals("小明", frame.getString("send_nickname"));
			assertEquals("晚上好", frame.getJSONObject("data").getString("msg"));
		}
		// My message is row 2. State 2 is delivered, with no progress and no failure mark.
		waitUntil("送达", () -> GroupMsgDBManger.getInstance().getChatList(GROUP, 1).get(2).getSendState() == 2
				&& !shown(2, R.id.sendingProgress));
		assertFalse(shown(2, R.id.sendFailImg));

		// A frame from uid 10000003 while the chat is open must be appended as row 3 and stored.
		gang.send("{\"type\":\"group\",\"mid\":\"20000001\",\"uid\":10000003,\"lid\":\"1\",\"msg_type\":0,\"data\":{\"msg\":\"晚安\"}}");
		waitUntil("the new message", () -> rows() == 4);
		assertEquals("晚安", textOf(3, R.id.tv_chatcontent));
		assertEquals("小刚", textOf(3, R.id.userNameTv));
		waitUntil("its sender's face", () -> showsImage((ImageView) row(3).findViewById(R.id.iv_userhead), FACE + GANG + ".png"));
		assertEquals(4, GroupMsgDBManger.getInstance().getChatList(GROUP, 1).size());
		hong.close();
		gang.close();
	}
}
