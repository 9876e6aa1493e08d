/*
 * Opens the chat message database. Its one created table holds a row per message with an
 * auto-incremented id, the conversation mid, sender, content, time, type, send and read state, and
 * three spare text fields.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatMsgDatabaseDBHelper extends  SQLiteOpenHelper{
	public static final String DB_NAME="jiesihuo_chat_msg_list_db";//数据库的名字
	public static final int DB_VERSION=3;//数据库版本号 
	
	/**
	 * onCreate never creates this table. CopyChatMsgManager looks for it in an existing database,
	 * copies its rows into the detail table and then drops it.
	 */
	public static final String DB_CHAT_TABLE ="jiesihuo_chat_msg_list_table";//旧的聊天记录表

	public static final String DB_MSG_DETAIL_TABLE ="jiesihuo_msg_detail_table";//聊天信息详情表
	
	public ChatMsgDatabaseDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//聊天室信息 详情表
		final String CREATE_MSG_DETAIL_TABLE="CREATE TABLE IF NOT EXISTS "+
				DB_MSG_DETAIL_TABLE+" (msg_detail_id integer primary key AUTOINCREMENT, "
				+" mid TEXT, "
				+"send_uid TEXT, "
				+"msg TEXT, "
				+"add_time TEXT, "
				+"type integer, "
				+"distance TEXT, "
				+"send_state integer, "
				+"is_read integer , "
				+"lid TEXT,"
				+"extend_field_one TEXT"
				+" ,extend_field_two TEXT" +
						",extend_field_three TEXT"
				+")"; 
		
		db.execSQL(CREATE_MSG_DETAIL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本升级的时候使用的
		onCreate(db);
	}

}
