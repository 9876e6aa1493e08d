/*
 * Adds a write-only time String to the inherited type and uid.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 同步时间的socket消息(告诉服务器已同步到的时间)
 */
public class SocketSyncTimeEntity extends BaseSocketEntity {
	private String time;

	public SocketSyncTimeEntity() {
	}

	public void setTime(String time) {
		this.time = time;
	}
}
