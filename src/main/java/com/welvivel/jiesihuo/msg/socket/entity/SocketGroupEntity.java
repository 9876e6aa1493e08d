/*
 * Holds one group chat message pushed over the socket. The message's content is held as a
 * ChatContentEntity object rather than as text. It also carries sender details (mid, nickname,
 * face), group details (group_face, group_name), the product id lid, the time and the row id.
 * Every field except msg_type is a String, and all of them are filled and read only through the
 * getters and setters below.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;

public class SocketGroupEntity extends BaseSocketEntity {
	private String id; /** 表的id */
	/**
	 * An int, so an entity whose type was never set reads 0 rather than null.
	 */
	private int msg_type;/** 消息类型 */
	private String lid; /** 产品id */
	/**
	 * A null value means no content was set; callers reading getData must handle it.
	 */
	private ChatContentEntity data; /** 聊天内容 */
	private String time; /** 时间 */
	private String send_nickname; /** 发送人姓名 */
	private String send_face; /** 发送人头像 */
	private String mid; /** 发送人id */
	private String group_face; /** 群聊天室头像 */
	 private String group_name; /** 群聊天室名称 */
	
	 
	
	public String getGroup_face() {
		return group_face;
	}

	public void setGroup_face(String group_face) {
		this.group_face = group_face;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public ChatContentEntity getData() {
		return data;
	}

	public void setData(ChatContentEntity data) {
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSend_nickname() {
		return send_nickname;
	}

	public void setSend_nickname(String send_nickname) {
		this.send_nickname = send_nickname;
	}

	public String getSend_face() {
		return send_face;
	}

	public void setSend_face(String send_face) {
		this.send_face = send_face;
	}
}
