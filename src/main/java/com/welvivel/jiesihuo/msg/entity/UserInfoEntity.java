/*
 * Holds a user's uid, nickname and face; only nickname and face have getters.
 */
package com.welvivel.jiesihuo.msg.entity;

/**
 * 用户信息(/user/info 返回的 userinfo)
 */
public class UserInfoEntity {
	private String uid;
	private String nickname;
	private String face;

	public UserInfoEntity() {
	}

	public String getNickname() {
		return nickname;
	}

	public String getFace() {
		return face;
	}
}
