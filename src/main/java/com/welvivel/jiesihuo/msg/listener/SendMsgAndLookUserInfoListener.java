/*
 * Callbacks from chat content: resend a failed message, open an ad's web page, or show the
 * friend's profile.
 */
package com.welvivel.jiesihuo.msg.listener;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.web.AdEntity;

public interface SendMsgAndLookUserInfoListener {

	// 点击消息重新发送
	void onSendMsgFailAgainSend(DBChatMsgEntity mdb_chat_entity);

	// 打开网页
	void onOpenWebUrl(AdEntity ad);
	
	// 查看好友信息
	void onLookFriendInfo();

}
