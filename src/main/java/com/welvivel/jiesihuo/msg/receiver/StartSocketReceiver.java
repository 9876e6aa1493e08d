/*
 * Starts ChatService when it receives the start-socket action; other actions, including the
 * no-internet and normal-internet ones declared here, are ignored by this receiver.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvivel.jiesihuo.msg.socket.service.ChatService;

/**
 * 开启Socket服务的广播接收器;
 */
public class StartSocketReceiver extends BroadcastReceiver {

    public static final String INTENT_START_SOCKET_RECEIVER_ACTION = "com.welvivel.jiesihuo.start.socket";

    public static final String INTENT_NO_INTERNET_ACTION = "com.welvivel.jiesihuo.no_internet";

    public static final String INTENT_INTERNET_NORMAL_ACTION = "com.welvivel.jiesihuo.normal_internet";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant keeps an intent with no action from throwing.
        if (INTENT_START_SOCKET_RECEIVER_ACTION.equals(intent.getAction())) {
            context.startService(new Intent(context, ChatService.class));
        }
    }

}
