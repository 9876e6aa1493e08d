/*
 * Socket message for a failed normal-user login that requires logging in again; it adds no fields
 * to BaseSocketEntity.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 普通用户登录失败
 * 	需要重新登录
 *
 */

public class SocketReconnEntity extends BaseSocketEntity {
	public SocketReconnEntity() {
	}
}
