/*
 * Routes chat broadcasts to one UpdateChatMsgListener by action: a send-state change or a resend
 * request carries a serialized DBChatMsgEntity, an error carries a message string, and a
 * read-state refresh carries nothing. The listener must be set with setListener before the
 * receiver is registered, since onReceive calls it without a check. Actions it does not know are
 * ignored.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.listener.UpdateChatMsgListener;

public class ChatMsgPromptReceiver extends BroadcastReceiver {

    // 聊天错误信息提示的接收器;
    public static final String ERROR_MSG_PROMPT = "com.welvivel.jiesihuo.msg.prompt";
    // 更改消息状态的接收器 发送状态;
    public static final String UPDATE_CHAT_MSG = "com.welvivel.jiesihuo.update.chatmsg";
    // 刷新消息页面的已读回执的接收器;
    public static final String UPDATE_READ_STATE = "com.welvivel.jiesihuo.update.read_state";
    // 重新发送消息;
    public static final String AGAIN_SEND_MSG_PROMPT = "com.welvivel.jiesihuo.msg.again.send";

    // 聊天页面的实体对象
    public static final String RECEIVER_CHAT_ENTITY = "chat_entity";

    // 错误信息的key;
    public static final String INTENT_ERROR_MSG_KEY = "INTENT_ERROR_MSG_KEY";

    // 需要重发消息的实体
    public static final String AGAIN_SEND_ENTITY = "AGAIN_SEND_ENTITY";

    /**
     * Only one listener is kept; a later setListener replaces the earlier one.
     */
    private UpdateChatMsgListener listener;

    public void setListener(UpdateChatMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // UPDATE_CHAT_MSG and UPDATE_READ_STATE share their strings and entity key with
        // UpdateChatMsgReceiver, so a sender builds the same intent for either receiver.
        if (intent.getAction().equals(UPDATE_CHAT_MSG)) {
            DBChatMsgEntity entity = (DBChatMsgEntity) intent
                    .getSerializableExtra(RECEIVER_CHAT_ENTITY);
            listener.onUpdateChatSendState(entity);

        } else if (intent.getAction().equals(UPDATE_READ_STATE)) {
            listener.onUpdateChatReadState();

        } else if (intent.getAction().equals(ERROR_MSG_PROMPT)) {
            listener.onChatErrorMsg(intent.getStringExtra(INTENT_ERROR_MSG_KEY));
        } else if (intent.getAction().equals(AGAIN_SEND_MSG_PROMPT)) {
            DBChatMsgEntity entity = (DBChatMsgEntity) intent
                    .getSerializableExtra(AGAIN_SEND_ENTITY);
            listener.onAgainSendMsg(entity);
        }
    }
}
