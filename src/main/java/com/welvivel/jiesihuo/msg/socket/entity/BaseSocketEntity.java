/*
 * Socket message classes extend this to inherit the EnumMsgType type and the int uid, together
 * with their getters and setters.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

import com.welvivel.jiesihuo.msg.socket.EnumMsgType;

/**
 * socket消息的基类，只声明 type 和 uid(子类各自声明其余字段)
 */
public class BaseSocketEntity {
	private EnumMsgType type;
	private int uid;

	public BaseSocketEntity() {
	}

	public EnumMsgType getType() {
		return type;
	}

	public void setType(EnumMsgType type) {
		this.type = type;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
}
