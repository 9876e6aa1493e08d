/*
 * Column names for the chat list table that DBChatLstHelper creates, with one row per conversation
 * keyed by chat_mid.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

public class DBChatLstField {
	/**
	 * The table's primary key and the first column of its index.
	 */
	public static  final String CHAT_MID="chat_mid";//用来唯一 标识聊天关系
	public static  final String OWNER_UID="owner_uid";//聊天对象
	public static  final String SEND_UID="send_uid";//发送者
	public static  final String MSG_CONTENT="msg";//消息内容
	public static  final String CHAT_TYPE="type";//该聊天类型
	public static  final String MSG_TYPE = "msg_type";//会话类型
	public static final String LST_TIEM="last_time";//最后一条信息时间
	public static final String SYNC_SERVER_TIME="server_time";//服务器同步标记
	public static final String IS_READ="is_read"; //0未读  １已读
	public static final String NEW_MSG_TOTAL="new_msg_total";//未读消息总量
	public static final String SEND_STATE ="send_state"; 	//发送的状态 1发送  0发送失败
	public static final String FACE="face";
	public static final String NICKANME="nickname";
	public static final String DISTANCE="distance";
	public static final String AGE="age";
	public static final String SEX="sex";
	public static final String HGIGHT="height";
	public static final String GOOD="good";
	
	/**
	 * These strings must stay exactly as written, because they match the spare columns
	 * one_extend_filed and two_extend_field in the table definition.
	 */
	public static final String ONE_EXTEND_FILED="one_extend_filed";
	public static final String TWO_EXTEND_FILED="two_extend_field";
	
}
