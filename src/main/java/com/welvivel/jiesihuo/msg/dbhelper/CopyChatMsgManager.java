/*
 * Moves chat messages from the old table into the message detail table once, then drops the old
 * table. The copy is skipped when a shared-preference flag says it is done, or when sqlite_master
 * shows no old table. Each step opens the database through the shared helper and closes it
 * afterwards.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.tool.SharedPreferenceTool;

public class CopyChatMsgManager {
	private final static byte[] LOCK_OBJECT = new byte[0];
	private ChatMsgDatabaseDBHelper chatMsgHelper=null;
	public CopyChatMsgManager() {
		chatMsgHelper=new ChatMsgDatabaseDBHelper(JieSiHuoApplication.mContext);
		// Looking up the detail table also opens the database, which first runs onCreate or
		// onUpgrade if needed, so the new table exists before any copy.
		Trace.d("new talbe is:"+tabIsExist(ChatMsgDatabaseDBHelper.DB_MSG_DETAIL_TABLE,chatMsgHelper));
	}
	
	/**
	 * 检测老数据表是否存在，存在则复制数据到新表中
	 */
	public boolean copyOldChatMsgData(){
		boolean tempResult=false;
		
			boolean isOldChatDataLoaded = SharedPreferenceTool.getInstance().getBoolean("JIESIHUO_OVER_MSG_DETAIL",
					false);
			if(!isOldChatDataLoaded){
				//判断老数据表是否存在
				if (tabIsExist(
						ChatMsgDatabaseDBHelper.DB_CHAT_TABLE, chatMsgHelper)) {
					Trace.d("存在旧数据表");
					//则复制旧的数据表中的数据到新的数据表中来
					String sql="insert into " + ChatMsgDatabaseDBHelper.DB_MSG_DETAIL_TABLE +" (mid,send_uid,msg,add_time,type,distance,send_state,is_read,lid " +
							") select mid,send_uid,msg,add_time,type,distance,send_state,is_read,lid  from " +
							ChatMsgDatabaseDBHelper.DB_CHAT_TABLE;
					chatMsgHelper.getWritableDatabase().execSQL(sql);
					chatMsgHelper.close();
					tempResult=true;
					Trace.d("复制成功！");
					//最后删除旧的表
					delTable(chatMsgHelper, ChatMsgDatabaseDBHelper.DB_CHAT_TABLE);
				}
			}
		return tempResult;
	}

	
	/**
	 * 判断表tabName是否存在
	 */
	private boolean tabIsExist(String tabName,SQLiteOpenHelper tempDbHelper) {
		boolean result = false;
		synchronized (LOCK_OBJECT) {
			if (tabName != null) {
				// sqlite_master lists every table, so a count above zero means tabName exists;
				// tabName is trimmed before it is matched.
				String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";

				Cursor cursor = tempDbHelper.getReadableDatabase()
						.rawQuery(sql, new String[] { tabName.trim() });
				if (cursor != null) {
					try {
						if (cursor.moveToNext()) {
							int count = cursor.getInt(0);
							if (count > 0) {
								result = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
						tempDbHelper.close();
					}
				}
			}
		}
		return result;
	}
	
	
	private void delTable(SQLiteOpenHelper tempHelper,String tableName) {
		String dropTableSql="drop table "+tableName;
		tempHelper.getWritableDatabase().execSQL(dropTableSql);
		tempHelper.close();
	}
}
