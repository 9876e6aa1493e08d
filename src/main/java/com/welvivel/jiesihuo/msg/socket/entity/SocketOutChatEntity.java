/*
 * Adds nothing to the inherited type and uid fields and their accessors.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 退出聊天的socket消息
 */
public class SocketOutChatEntity extends BaseSocketEntity {

	public SocketOutChatEntity() {
	}
}
