/*
 * Connection-state callbacks, invoked by SocketConnectReceiver when the socket connects or is
 * interrupted.
 */
package com.welvivel.jiesihuo.msg.socket;

public interface SocketListener {
	public void onSocketConnected();
	public void onSocketInterruptConnected();
}
