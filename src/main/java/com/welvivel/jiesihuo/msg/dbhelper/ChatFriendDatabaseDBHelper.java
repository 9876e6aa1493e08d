/*
 * Defines the SQLite database that holds one friend table, in which each message id maps to a
 * single row of friend uid, avatar url and nickname, all stored as text.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatFriendDatabaseDBHelper extends SQLiteOpenHelper{
	public static final String  DB_NAME="jiesihuo_chat_friend_db";//数据库的名字
	public static final int  DB_VERSION=1;//数据库版本号 
	public static final String DB_CHAT_FRIEND_TABLE ="jiesihuo_chat_friend_table";//好友表
	public ChatFriendDatabaseDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建数据库的表结构
		String CREATE_FRIEND_TABLE="CREATE TABLE IF NOT EXISTS "+
				DB_CHAT_FRIEND_TABLE+" (mid TEXT primary key, "+" friend_uid TEXT, "
				+"face_url TEXT, nickname TEXT)";
		db.execSQL(CREATE_FRIEND_TABLE);
	}

	/**
	 * Reruns onCreate. Because that uses IF NOT EXISTS, an existing table is left unchanged and
	 * only a missing one is created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//版本升级的时候使用的
		onCreate(db);
	}

}
