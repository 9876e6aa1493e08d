/*
 * Opens the group message SQLite database and creates its single detail table, whose columns
 * GroupDetailField names. SQLiteOpenHelper runs onCreate on first open and onUpgrade when the
 * stored version is below DB_VERSION.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GroupMsgDBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes existing databases go through onUpgrade.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "jiesihuo_group_msg_list_db";
	public static final String DB_MSG_DETAIL_TABLE = "jiesihuo_group_msg_detail_table";

	public GroupMsgDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		String msgDetailSQL = "CREATE TABLE IF NOT EXISTS "
				+ DB_MSG_DETAIL_TABLE
				+ " ("
				+ "group_msg_detail_id integer primary key AUTOINCREMENT, "
				+ " group_mid TEXT, "
				+ "group_send_uid TEXT, "
				+ "group_msg TEXT, "
				+ "group_add_time TEXT, "
				+ "group_type integer, "
				+ "group_distance TEXT, "
				+ "group_send_state integer, "
				+ "group_lid TEXT,"
				+ "group_send_nickname TEXT, "
				+ "group_send_face TEXT, "
				+ "is_read integer, "
				+ "group_extend_field_one TEXT ,"
				+ "group_extend_field_two TEXT,"
				+ "group_extend_field_three TEXT)";

		db.execSQL(msgDetailSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF NOT EXISTS makes this a no-op on an existing table, so its rows and columns are kept.
		onCreate(db);
	}
}
