/*
 * Routes message-list broadcasts to an UpdateMsgFragmentListener by action. Three actions carry a
 * serialized DBChatLstEntity, each under its own extra key, and the refresh action carries none.
 * setListener must be called before the receiver is registered; actions it does not know are
 * ignored.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.listener.UpdateMsgFragmentListener;

public class UpdateMsgFragmentReciever extends BroadcastReceiver {

	public static final String UPDATE_MSG_FRAGMENT_UI = "com.welvivel.jiesihuo.update.fragment_ui";
	public static final String RECEIVER_CHAT_ROOM_ENTITY = "RECEIVER_CHAT_ROOM_ENTITY";

	/**
	 * Despite its name, this action drives onUpdateSendState, and its entity is read from
	 * RECEIVER_UPDATE_READ_ENTITY.
	 */
	public static final String UPDATE_FRAGMENT_SEND_STATE = "com.welvivel.jiesihuo.update.read_state_fragment";

	public static final String UPDATE_FRAGMENT_REFRESH_UI = "com.welvivel.jiesihuo.refresh_ui";

	public static final String RECEIVER_UPDATE_READ_ENTITY = "RECEIVER_UPDATE_READ_ENTITY";

	public static final String UPDATE_NEW_MSG_TOTAL_UI = "com.welvivel.jiesihuo.msgfragment.newmsgtotal.ui";
	public static final String RECEIVER_UPDATE_NEW_MSG_TOTAL_ENTITY = "RECEIVER_UPDATE_NEW_MSG_TOTAL_ENTITY";

	private UpdateMsgFragmentListener listener;

	public void setListener(UpdateMsgFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(UPDATE_MSG_FRAGMENT_UI)) {
			// Each entity is read with the key paired with its action; reading another action's
			// key yields null, which is passed on to the listener as is.
			DBChatLstEntity entity = (DBChatLstEntity) intent
					.getSerializableExtra(RECEIVER_CHAT_ROOM_ENTITY);
			listener.onUpdateMsgFragment(entity);

		} else if (intent.getAction().equals(UPDATE_FRAGMENT_SEND_STATE)) {
			DBChatLstEntity entity = (DBChatLstEntity) intent
					.getSerializableExtra(RECEIVER_UPDATE_READ_ENTITY);
			listener.onUpdateSendState(entity);

		} else if (intent.getAction().equals(UPDATE_FRAGMENT_REFRESH_UI)) {
			listener.onRefreshFragmentUI();

		} else if (intent.getAction().equals(UPDATE_NEW_MSG_TOTAL_UI)) {
			DBChatLstEntity entity = (DBChatLstEntity) intent
					.getSerializableExtra(RECEIVER_UPDATE_NEW_MSG_TOTAL_ENTITY);
			if (intent.getAction().equals(UPDATE_NEW_MSG_TOTAL_UI)) {
				listener.onUpdateNewMsgTotalUI(entity);
			}
		}
	}
}
