/*
 * Single callback for resending a chat message whose send failed.
 */
package com.welvivel.jiesihuo.msg.listener;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

public interface SendMsgListener {

	// 重新发送消息;
	void onSendMsgFailAgainSend(DBChatMsgEntity mdb_chat_entity);

}
