package com.welvivel.jiesihuo.msg.dbhelper;

/**
 * Description: 好友表字段名
 */
public class FriendField {

	public static final String MID_FIELD = "mid";

	public static final String FRIEND_UID_FIELD = "friend_uid";

	public static final String FRIEND_NICKNAME_FIELD = "nickname";

	// 头像地址
	public static final String FRIEND_FACE_URL_FIELD = "face_url";

}
