/*
 * Relays two broadcasts without data to an UpdateChatMsgTotalListener: a change in the chat
 * message total and a new-visitor notice for the home page. Other actions are ignored; setListener
 * must come before registration.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateChatMsgTotalReceiver extends BroadcastReceiver {

	// 聊天界面更改 聊天的总的消息数目;
	public static final String UPDATE_CHAT_MSG_TOTAL = "com.welvivel.jiesihuo.update.chatmsg.total.msg";

	// 通知首页显示访问数
	public static final String SHOW_NEW_VISTOR = "com.welvivel.jiesihuo.new.vistor";

	private UpdateChatMsgTotalListener listener;

	public void setListener(UpdateChatMsgTotalListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(UPDATE_CHAT_MSG_TOTAL)) {
			listener.onUpdateChatMsgTotal();

		} else if (intent.getAction().equals(SHOW_NEW_VISTOR)) {
			listener.onShowVisotr();
		}
	}

	/**
	 * Implemented by whoever registers the receiver; each method maps to one action.
	 */
	public interface UpdateChatMsgTotalListener {
		void onUpdateChatMsgTotal();

		void onShowVisotr();
	}
}
