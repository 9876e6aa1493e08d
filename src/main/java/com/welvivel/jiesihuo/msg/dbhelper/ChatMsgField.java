package com.welvivel.jiesihuo.msg.dbhelper;

/**
 * These are column names for chat message rows; keep them equal to the names in
 * ChatMsgDatabaseDBHelper's CREATE statement.
 */
public class ChatMsgField {
	public static final String MID_FIELD = "mid";// 用户的信息id
	// msg_id 会话Id
	public static final String MSG_ID_FIELD = "msg_id";
	// send_uid 发送者id
	public static final String SEND_UID_FIELD = "send_uid";
	// msg 内容
	public static final String MSG_FIELD = "msg";
	// add_time 添加的时间
	public static final String ADD_TIME_FIELD = "add_time";

	// Type 发消息的类型
	public static final String TYPE_FIELD = "type";
	// Distance
	public static final String DISTANCE_FIELD = "distance";
	// send_state
	public static final String SEND_STATE = "send_state";// '发送的状态 1发送
															// 0发送失败
	// is_read
	public static final String IS_READ = "is_read"; // '0未读 1已读',
	public static final String LID = "lid";

}
