/*
 * One chat message as the chat screens store and show it. It holds the sender's uid, name and
 * face, the JSON body, the time, the type, the send and read states, and the showTime, compareTime
 * and temp_play_state values that travel with the object. isComMsg decides which side a message
 * belongs to by comparing send_uid with the signed-in user's uid.
 */
package com.welvivel.jiesihuo.msg.entity;

import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.entity.LoginUserEntity;

import java.io.Serializable;

/**
 * 聊天详情的一条消息
 * type: 0文字，1图片，2位置，3语音，6网页，100/101提示
 * msg: ChatContentEntity的JSON；add_time: 秒；lid: 发送时的毫秒数
 */
public class DBChatMsgEntity implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable after compatible fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String send_uid;
	private String msg;
	private String add_time;
	private int type;
	private String distance;
	private int sendState;
	private int readState;
	private String lid;
	private String send_nickname;
	private String send_face;
	private boolean showTime;
	private boolean compareTime;
	private int temp_play_state;

	public DBChatMsgEntity() {
	}

	/**
	 * 是否是收到的消息：发送人不是当前登录的用户
	 */
	public boolean isComMsg() {
		// A message with no sender counts as the user's own, not as received.
		if (send_uid == null) {
			return false;
		}
		LoginUserEntity user = JieSiHuoApplication.getUserInfo();
		// Example: signed in as uid "7", a message from "7" gives false and one from "9" gives
		// true. When signed out, myUid is null and String.equals(null) is false, so every message
		// that has a sender counts as received.
		String myUid = user == null ? null : user.getUid();
		return !send_uid.equals(myUid);
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSend_uid() {
		return send_uid;
	}

	public void setSend_uid(String send_uid) {
		this.send_uid = send_uid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public int getReadState() {
		return readState;
	}

	public void setReadState(int readState) {
		this.readState = readState;
	}

	public String getLid() {
		return lid;
	}

	public void setLid(String lid) {
		this.lid = lid;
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

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public boolean isCompareTime() {
		return compareTime;
	}

	public int getTemp_play_state() {
		return temp_play_state;
	}

	public void setTemp_play_state(int temp_play_state) {
		this.temp_play_state = temp_play_state;
	}
}
