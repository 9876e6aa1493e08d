/*
 * Holds the socket reply sent after entering a chat page: gid names the chat list whose unread
 * count is cleared, and new_total is kept as a string.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

/**
 * 用于进入聊天页面后台socket返回的数据
 *
 */

public class SocketEnterChatEntity extends BaseSocketEntity {
	/** 需要清空未读消息数的聊天列表id */
	private String gid;
	private String new_total;
	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getNew_total() {
		return new_total;
	}
	public void setNew_total(String new_total) {
		this.new_total = new_total;
	}
	
}
