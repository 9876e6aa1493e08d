/*
 * Wraps one user's UserInfoEntity under the userinfo field, alongside the common BaseEntity
 * fields.
 */
package com.welvivel.jiesihuo.msg.entity;

import com.welvivel.jiesihuo.BaseEntity;

public class MsgAllUserInfoEntity extends BaseEntity {

	private UserInfoEntity userinfo;

	public UserInfoEntity getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserInfoEntity user_info) {
		this.userinfo = user_info;
	}

}
