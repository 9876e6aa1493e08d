/*
 * Disconnect socket message that adds nothing to BaseSocketEntity; the constructor only calls
 * super.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 断开连接的接口
 *
 */

public class SocketQuitEntity extends BaseSocketEntity {
	
	public SocketQuitEntity() {
		super();
	}
}
