/*
 * Socket reply saying all messages were read; it carries one int, recv, which is 0 until set.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 极信活后台所有消息已读的socket消息返回
 * 
 */

public class SocketReadEntity extends BaseSocketEntity {
	private int recv;

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}
	
}
