/*
 * A private chat socket message. On top of the inherited type and uid, it holds the server and
 * client ids, the receiver uid, the message type, the body as a nested ChatContentEntity, the
 * time, and the sender's face and nickname.
 */
package com.welvivel.jiesihuo.msg.socket.entity;

import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;

/**
 * 私聊的socket消息
 * lid为空是别人发来的消息，不为空是自己发送的回执
 */
public class SocketPrivEntity extends BaseSocketEntity {
	private String id; /** 服务器消息id */
	private String lid; /** 客户端消息id */
	/**
	 * recv is an int uid, like the inherited uid.
	 */
	private int recv; /** 接收人uid */
	private int msg_type; /** 消息类型 */
	/**
	 * The body is an object here, while DBChatMsgEntity.msg holds it as a JSON string, so storing
	 * a message means serializing data.
	 */
	private ChatContentEntity data; /** 聊天内容 */
	private String time; /** 时间 */
	private String face; /** 发送人头像 */
	private String nickname; /** 发送人昵称 */

	public SocketPrivEntity() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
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

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
