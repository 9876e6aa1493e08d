/*
 * Adds a read-only msg text to the inherited type and uid.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 被踢下线的socket消息
 */
public class SocketKickoutEntity extends BaseSocketEntity {
	private String msg;

	public String getMsg() {
		return msg;
	}
}
