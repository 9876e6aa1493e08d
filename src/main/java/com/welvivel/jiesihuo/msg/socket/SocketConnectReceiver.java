/*
 * Turns the connect and shutdown broadcasts sent by SocketService into calls on a SocketListener.
 * setListener must run before a matching broadcast arrives, because onReceive calls the listener
 * directly.
 */
package com.welvivel.jiesihuo.msg.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SocketConnectReceiver extends BroadcastReceiver {
	public SocketListener listener;
	public static final String SUCC_CONNECT = "com.welvivel.jiesihuo.socket.connect";
	public static final String INTERRUP_CONNECT = "com.welvivel.jiesihuo.socket.shutdown";
	
	
	public void setListener(SocketListener listener){
		this.listener = listener;
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(INTERRUP_CONNECT)) {
			listener.onSocketInterruptConnected();
		} else if (intent.getAction().equals(SUCC_CONNECT)) {
			listener.onSocketConnected();
		}
	}

}
