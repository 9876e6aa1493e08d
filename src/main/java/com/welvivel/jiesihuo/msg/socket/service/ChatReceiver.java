/*
 * Broadcast receiver that defines the action names for starting the socket, a broken connection, a
 * successful connection, and the chat network going bad or normal. onReceive compares the incoming
 * intent's action with START_SOCKET and then with SOCKET_CONNECT_SUCC.
 */
package com.welvivel.jiesihuo.msg.socket.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChatReceiver extends BroadcastReceiver {
	
	/**
	 * Each action string equals its constant's name, so a sender must use these exact values in
	 * its Intent.
	 */
	public static final String START_SOCKET = "START_SOCKET";
	public static final String SOCKET_INTERRUPT_CONNECT = "SOCKET_INTERRUPT_CONNECT";
	public static final String SOCKET_CONNECT_SUCC = "SOCKET_CONNECT_SUCC";
	public static final String SOCKET_CHAT_NET_ERROR = "SOCKET_CHAT_NET_ERROR";
	public static final String SOCKET_CHAT_NET_NORMAL = "SOCKET_CHAT_NET_NORMAL";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(START_SOCKET)) {
		} else if (intent.getAction().equals(SOCKET_CONNECT_SUCC)) {
		}
	}
}
