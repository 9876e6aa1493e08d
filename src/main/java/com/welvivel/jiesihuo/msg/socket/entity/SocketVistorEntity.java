/*
 * Socket reply with unread counts that include visitors; it carries one int, recv, which is 0
 * until set.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 获取极信活聊天室未读消息的socket返回，
 * 包括访客的
 * 
 */

public class SocketVistorEntity extends BaseSocketEntity {
	private int recv;

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}
	
}
