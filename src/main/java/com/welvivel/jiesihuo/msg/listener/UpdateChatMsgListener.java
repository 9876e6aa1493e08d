/*
 * Callbacks the chat receivers invoke to update a message's send state, resend it, refresh read
 * receipts or show an error.
 */
package com.welvivel.jiesihuo.msg.listener;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

public interface UpdateChatMsgListener {

	void onUpdateChatSendState(DBChatMsgEntity mdb_chat_entity);

	// 重新发送消息;
	void onAgainSendMsg(DBChatMsgEntity mdb_chat_entity);

	// 刷新聊天页面 已读回执;
	void onUpdateChatReadState();

	// 聊天的错误信息的对话框;
	void onChatErrorMsg(String error_msg);

}
