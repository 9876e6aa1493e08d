/*
 * Creates the chat list database. Its single table has one row per conversation, keyed by
 * chat_mid, holding the latest message's sender, content, type, times, read and send state, the
 * unread total and the other person's profile fields.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBChatLstHelper extends  SQLiteOpenHelper{
	public static final String DB_INDEX_NAME="jiesihuo_chat_index_name";//db的索引的名称
	public static final String  DB_NAME="jiesihuo_chatroom_list";//数据库的名字
	public static final int  DB_VERSION=1;//数据库版本号 
	public static final String DB_CHAT_TABLE ="jiesihuo_chatroom_list_table";//聊天列表所对应的表

	public DBChatLstHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//聊天室信息数据表
		String CREATE_CHAT_LST_TABLE="CREATE TABLE IF NOT EXISTS "+
				DB_CHAT_TABLE+" (chat_mid TEXT primary key, "
				+"owner_uid integer, " //聊天ID
				+"send_uid integer, "//最近一条信息的发送者
				+"msg TEXT, " //最近消息
				+"type integer, "//最近一条消息的类型
				+"last_time TEXT, "//最近消息的发送时间
				+"server_time TEXT, "//服务器同步对象
				+"is_read integer, "//对于最新的一条消息1是已读  否则  未读
				+"msg_type integer, "//最近消息的 发送类型
				+"send_state integer, "//0失败  1 成功
				+"new_msg_total integer," //历史未读消息
				+" face TEXT, "
				+"nickname TEXT, "
				+"distance TEXT,"
				+" age TEXT,"
				+" sex TEXT,"
				+" height TEXT,"
				+" good TEXT,"
				+" one_extend_filed TEXT,"
				+" two_extend_field TEXT)"; //预留扩展
		db.execSQL(CREATE_CHAT_LST_TABLE);
		// The composite index leads with chat_mid, so it serves lookups by chat_mid alone or by
		// its leading columns together. IF NOT EXISTS lets onCreate run again from onUpgrade
		// without an error.
		db.execSQL("create index if not exists "+ 
				DB_INDEX_NAME+" on "+ 
				DB_CHAT_TABLE+"("+ 
				DBChatLstField.CHAT_MID+","+ 
				DBChatLstField.OWNER_UID+","+ 
				DBChatLstField.LST_TIEM+","+ 
				DBChatLstField.SYNC_SERVER_TIME+")");
	}

	/**
	 * Leaves the existing table and index as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本升级的时候使用的
		onCreate(db);
	}
}
