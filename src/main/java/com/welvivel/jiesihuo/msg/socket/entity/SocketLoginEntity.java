/*
 * Adds no fields, so it carries only the inherited type and uid.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 登录成功的socket消息
 */
public class SocketLoginEntity extends BaseSocketEntity {

	public SocketLoginEntity() {
	}
}
