/*
 * Socket reply with unread counts for one-to-one and group chats; it carries one int, recv, which
 * is 0 until set.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 获取极信活聊天室未读消息的socket返回，
 * 包括一对一的和聊天室的
 * 
 */

public class SocketUpReadEntity extends BaseSocketEntity {
	private int recv;

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}
	
}
