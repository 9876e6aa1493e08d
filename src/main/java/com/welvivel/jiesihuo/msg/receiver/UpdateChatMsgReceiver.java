/*
 * Forwards two chat broadcasts to an UpdateChatMsgListener: a send-state change, passing the
 * serialized DBChatMsgEntity stored under chat_entity, and a read-receipt refresh with no data.
 * Other actions are ignored; setListener must come before registration.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.listener.UpdateChatMsgListener;

/**
 * 更新聊天页面的广播信息接收器;
 */
public class UpdateChatMsgReceiver extends BroadcastReceiver {

    // 更改消息状态的接收器 发送状态;
    public static final String UPDATE_CHAT_MSG = "com.welvivel.jiesihuo.update.chatmsg";
    // 刷新消息页面的已读回执的接收器;
    public static final String UPDATE_READ_STATE = "com.welvivel.jiesihuo.update.read_state";

    // 聊天页面的实体对象
    public static final String RECEIVER_CHAT_ENTITY = "chat_entity";

    private UpdateChatMsgListener listener;

    public void setListener(UpdateChatMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(UPDATE_CHAT_MSG)) {
            // The extra must be a DBChatMsgEntity or the cast throws ClassCastException; a missing
            // extra passes null to the listener.
            DBChatMsgEntity mdb_entity = (DBChatMsgEntity) intent
                    .getSerializableExtra(RECEIVER_CHAT_ENTITY);
            listener.onUpdateChatSendState(mdb_entity);
        } else if (intent.getAction().equals(UPDATE_READ_STATE)) {
            listener.onUpdateChatReadState();
        }
    }
}
