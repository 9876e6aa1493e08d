/*
 * Group version of ChatMsgActivity that fills in the superclass hooks. Loading, storing,
 * failed-send updates and photo lists go through GroupMsgDBManger keyed by mid. Outgoing frames
 * are marked as type group with that mid. List updates, stopping playback and teardown go to a
 * GroupMsgAdapter. It reports chat type 1, the value for which JieSiHuoHomeActivity opens this
 * class.
 */
package com.welvivel.jiesihuo.msg;

import android.app.Activity;

import com.welvivel.jiesihuo.msg.adapter.GroupMsgAdapter;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 群聊页面：与单聊相同，消息存群聊表，以group消息发送
 */
public class GroupChatMsgActivity extends ChatMsgActivity {
	private GroupMsgAdapter groupAdapter;

	public static void startChatMsgActivity(Activity activity, String mid, DBChatLstEntity entity) {
		startChat(activity, GroupChatMsgActivity.class, mid, entity);
	}

	@Override
	protected void initAdapter() {
		// The adapter is built from the inherited entities and chatMsgLv, so both must be set
		// before this runs.
		groupAdapter = new GroupMsgAdapter(this, chatMsgLv);
		groupAdapter.setListener(this, this, this);
		groupAdapter.setEntities(entities);
		chatMsgLv.setAdapter(groupAdapter);
	}

	@Override
	protected void onChatOpened() {
	}

	@Override
	protected int getChatType() {
		return 1;
	}

	@Override
	protected ArrayList<DBChatMsgEntity> getChatList(int page) {
		return GroupMsgDBManger.getInstance().getChatList(mid, page);
	}

	@Override
	protected void insertChatMsg(DBChatMsgEntity entity) {
		GroupMsgDBManger.getInstance().insertChatMsgToDb(entity, mid);
	}

	@Override
	protected void updateSendFailState(String lid) {
		GroupMsgDBManger.getInstance().updateSendMsgState(lid, mid);
	}

	@Override
	protected ArrayList<String> getChatPhotoList() {
		return GroupMsgDBManger.getInstance().getChatPhotoList(mid);
	}

	@Override
	protected void putMsgTarget(JSONObject frame) throws JSONException {
		// JSONObject.put replaces any type or mid already present in the frame.
		frame.put("type", "group");
		frame.put("mid", mid);
	}

	@Override
	protected void updateMsgSendState(DBChatMsgEntity entity) {
		groupAdapter.updateMsgSendState(entity);
	}

	@Override
	protected void notifyChatList() {
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	protected void stopPlay() {
		groupAdapter.stopPlay();
	}

	@Override
	protected void destroyAdapter() {
		groupAdapter.ondestroy();
	}
}
