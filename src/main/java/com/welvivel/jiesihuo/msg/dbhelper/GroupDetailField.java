/*
 * Column names of the group message detail table, kept as constants so queries and inserts do not
 * repeat the literals; each value equals a column name in the CREATE TABLE statement of
 * GroupMsgDBHelper, so the two must be changed together.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

public class GroupDetailField {

	/**
	 * Integer primary key with AUTOINCREMENT, filled in by SQLite on insert.
	 */
	public static final String ID = "group_msg_detail_id";
	// 消息id
	public static final String MID_FIELD = "group_mid";
	// 发送者的uid
	public static final String SEND_UID_FIELD = "group_send_uid";
	// 信息内容
	public static final String MSG_FIELD = "group_msg";
	// 信息发送时间
	public static final String ADD_TIME_FIELD = "group_add_time";
	// 信息类型
	public static final String TYPE_FIELD = "group_type";
	// 距离
	public static final String DISTANCE_FIELD = "group_distance";

	// 发送状态
	public static final String SEND_STATE = "group_send_state";
	public static final String LID = "group_lid";
	// 聊天的 对象昵称
	public static final String SEND_NICKNAME_FIELD = "group_send_nickname";
	// 聊天 对象的头像
	public static final String SEND_FACE_FIELD = "group_send_face";
	// 记录是否已读
	public static final String IS_READ = "is_read";

	// 扩展字段
	public static final String EXTEND_FIELD_ONE = "group_extend_field_one";
	public static final String EXTEND_FIELD_TWO = "group_extend_field_two";
	public static final String EXTEND_FIELD_THREE = "group_extend_field_three";

}
