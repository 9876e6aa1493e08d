/*
 * A cached friend's uid, face and nickname. The uid is an int here but a String in
 * LoginUserEntity, so matching them needs a conversion.
 */
package com.welvivel.jiesihuo.msg.entity;

/**
 * 好友信息(好友缓存库)
 */
public class FriendEntity {
	private int uid;
	private String face;
	private String nickname;

	public FriendEntity() {
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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
