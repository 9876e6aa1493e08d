/*
 * One row of the conversation list. It holds the key mid, int uids for owner and sender, and the
 * latest message with its type, times, read flag and send state. It also holds a newMsgTotal count
 * and profile strings such as face, nickname, age and sex. It is Serializable because
 * JieSiHuoHomeActivity reads it from the INTENT_FRIEND_USERINFO_KEY extra and hands it to the chat
 * screens, choosing GroupChatMsgActivity when chatType is 1.
 */
package com.welvivel.jiesihuo.msg.entity;

import java.io.Serializable;

/**
 * 会话列表的一条记录
 * chatType: 0单聊，1群聊；sendState: 0失败，1发送中，2成功
 */
public class DBChatLstEntity implements Serializable {

	/**
	 * Kept fixed so that an instance serialized into an Intent extra still deserializes after
	 * fields are added; removing a field or changing its type can still break this.
	 */
	private static final long serialVersionUID = 1L;

	private String mid;
	/**
	 * These uids are ints, while DBChatMsgEntity and LoginUserEntity hold uids as Strings, so
	 * comparing them needs a conversion.
	 */
	private int ownerUid;
	private int sendUid;
	private String msg;
	/**
	 * Read by JieSiHuoHomeActivity, and reported as 1 by GroupChatMsgActivity.getChatType.
	 */
	private int chatType;
	private String lstTime;
	private String syncNetTime;
	private int is_read;
	private int msgType;
	private int sendState;
	private int newMsgTotal;
	private String face;
	private String nickname;
	/**
	 * All profile values are Strings, even number-like ones such as age and height, and the
	 * setters do not validate them.
	 */
	private String userName;
	private String distance;
	private String age;
	private String sex;
	private String height;
	private String good;
	private String vip;
	private String credit;

	public DBChatLstEntity() {
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public int getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(int ownerUid) {
		this.ownerUid = ownerUid;
	}

	public int getSendUid() {
		return sendUid;
	}

	public void setSendUid(int sendUid) {
		this.sendUid = sendUid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public String getLstTime() {
		return lstTime;
	}

	public void setLstTime(String lstTime) {
		this.lstTime = lstTime;
	}

	public String getSyncNetTime() {
		return syncNetTime;
	}

	public void setSyncNetTime(String syncNetTime) {
		this.syncNetTime = syncNetTime;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getNewMsgTotal() {
		return newMsgTotal;
	}

	public void setNewMsgTotal(int newMsgTotal) {
		this.newMsgTotal = newMsgTotal;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getGood() {
		return good;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String vip) {
		this.vip = vip;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}
}
