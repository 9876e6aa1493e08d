/*
 * Holds the signed-in user's fields. It has getters only; JsonParser fills it in
 * JieSiHuoApplication.getUserInfo, and saveUserInfo writes it back as JSON.
 */
package com.welvivel.jiesihuo.entity;

/**
 * 登录用户信息
 * 以JSON保存，并原样作为socket的登录包发送(uid、nickname、face、sip、sport)
 */
public class LoginUserEntity {
	private String uid;
	private String nickname;
	private String face;
	private String sip;
	private String sport;

	public LoginUserEntity() {
	}

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getFace() {
		return face;
	}

	public String getSip() {
		return sip;
	}

	public String getSport() {
		return sport;
	}
}
