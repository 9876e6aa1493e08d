/*
 * Heartbeat socket message with no fields or logic beyond those inherited from BaseSocketEntity.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 心跳接口
 *
 */

public class SocketHeartEntity extends BaseSocketEntity {

	public SocketHeartEntity() {
	}
	
}
