package com.welvivel.jiesihuo.msg.dbhelper;

import android.database.Cursor;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;

import java.util.ArrayList;

/**
 * Description: 会话列表管理类
 */
public class DBChatLstManager {
	private static final int CHAT__PAGE_NUM = 25;
	private static final byte[] LOCK_OBJECT = new byte[0];
	private static DBChatLstManager instance = null;
	private DBChatLstHelper dbHelper = null;

	private DBChatLstManager() {
		this.dbHelper = new DBChatLstHelper(JieSiHuoApplication.mContext);
	}

	public static synchronized DBChatLstManager getInstance() {
		if (null == instance) {
			instance = new DBChatLstManager();
		}
		return instance;
	}

	/**
	 * 插入或更新会话列表表
	 * 
	 * @param chatLstEntity
	 */
	public void insertDBLstEntity(DBChatLstEntity chatLstEntity) {

		if (chatLstEntity == null || chatLstEntity.getMid() == null
				|| chatLstEntity.getOwnerUid() == 0
				|| String.valueOf(chatLstEntity.getOwnerUid()).length() != 8
				|| !(chatLstEntity.getMsgType() == 0
				|| chatLstEntity.getMsgType() == 1
				|| chatLstEntity.getMsgType() == 6
				|| chatLstEntity.getMsgType() == 101
				|| chatLstEntity.getMsgType() == 100
				|| chatLstEntity.getMsgType() == 3
				|| chatLstEntity.getMsgType() == 4
				|| chatLstEntity.getMsgType() == 2 || chatLstEntity.getMsgType() == 7)) {
			return;
		}
		if (!DBChatLstManager.getInstance().checkDBChatLst(
				chatLstEntity.getMid())) {
			Trace.d("插入会话列表 insert mid:" + chatLstEntity.getMid() + " owneruid:"
					+ chatLstEntity.getOwnerUid());
			synchronized (LOCK_OBJECT) {
				String sql = "INSERT INTO jiesihuo_chatroom_list_table"
						+ "(chat_mid, owner_uid, send_uid, msg, type, last_time, server_time, is_read, msg_type, send_state, new_msg_total, face, nickname"
						+ ", distance, age, sex, height, good,one_extend_filed,two_extend_field"
						+ ") "
						+ "VALUES (?, ?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				Object[] bingArgs = new Object[20];
				bingArgs[0] = chatLstEntity.getMid();
				bingArgs[1] = chatLstEntity.getOwnerUid();
				bingArgs[2] = chatLstEntity.getSendUid();
				bingArgs[3] = chatLstEntity.getMsg();
				bingArgs[4] = chatLstEntity.getChatType();
				bingArgs[5] = chatLstEntity.getLstTime();
				bingArgs[6] = chatLstEntity.getSyncNetTime();
				bingArgs[7] = chatLstEntity.getIs_read();
				bingArgs[8] = chatLstEntity.getMsgType();
				bingArgs[9] = chatLstEntity.getSendState();
				bingArgs[10] = chatLstEntity.getNewMsgTotal();
				bingArgs[11] = chatLstEntity.getFace() != null ? chatLstEntity
						.getFace() : "";
				bingArgs[12] = chatLstEntity.getNickname() != null ? chatLstEntity
						.getNickname() : "";

				bingArgs[13] = chatLstEntity.getDistance() != null ? chatLstEntity
						.getDistance() : "";
				bingArgs[14] = chatLstEntity.getAge() != null ? chatLstEntity
						.getAge() : "";
				bingArgs[15] = chatLstEntity.getSex() != null ? chatLstEntity
						.getSex() : "1";
				bingArgs[16] = chatLstEntity.getHeight() != null ? chatLstEntity
						.getHeight() : "";
				bingArgs[17] = chatLstEntity.getGood() != null ? chatLstEntity
						.getGood() : "";
				bingArgs[18] = chatLstEntity.getVip() != null ? chatLstEntity
						.getVip() : "";
						bingArgs[19] = chatLstEntity.getCredit() != null ? chatLstEntity
								.getCredit() : "";

				dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
				dbHelper.close();
			}
		} else {
			Trace.d("更新会话列表 mid：" + chatLstEntity.getMid() + " sendstate:"
					+ chatLstEntity.getSendState());
			updateChatLstContent(chatLstEntity);
			updateFriendUserInfo(chatLstEntity);
		}
	}

	/**
	 * 删除会话
	 */
	public void delCacheLstDB(String mid, int mySelfId) {
		synchronized (LOCK_OBJECT) {
			String sql = "DELETE FROM jiesihuo_chatroom_list_table"
					+ " WHERE chat_mid=? and "
					+ "owner_uid=?";
			Object[] bingArgs = { mid, mySelfId };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}

	}

	/**
	 * 方法说明: 获取会话列表数据
	 */
	public ArrayList<DBChatLstEntity> getCacheLst(String ownerUid, String lastTime) {
		if (lastTime == null) {
			lastTime = "";
		}
		synchronized (LOCK_OBJECT) {
			String sql = "select * from "
					+ "jiesihuo_chatroom_list_table where "
					+ "owner_uid=? and "
					+ "last_time"
					+ " < ? order by "
					+ "last_time desc limit "
					+ CHAT__PAGE_NUM;
			Trace.d("select lastTime:" + lastTime);
			String[] selectionArgs = { ownerUid, lastTime };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
					selectionArgs);
			ArrayList<DBChatLstEntity> chatLstEntityList = new ArrayList<DBChatLstEntity>();
			try {
				if (null == cursor || cursor.getCount() < 1) {
					return null;
				}
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					DBChatLstEntity chatLstEntity = new DBChatLstEntity();
					chatLstEntity
							.setMid(cursor.getString(0));
					chatLstEntity.setOwnerUid(cursor
							.getInt(1));
					chatLstEntity.setSendUid(cursor
							.getInt(2));
					chatLstEntity
							.setMsg(cursor.getString(3));
					chatLstEntity
							.setChatType(cursor
									.getInt(4));
					chatLstEntity.setLstTime(cursor
							.getString(5));
					chatLstEntity
							.setSyncNetTime(cursor
									.getString(6));
					chatLstEntity.setIs_read(cursor
							.getInt(7));
					chatLstEntity
							.setMsgType(cursor.getInt(8));
					chatLstEntity.setSendState(cursor
							.getInt(9));
					chatLstEntity.setNewMsgTotal(cursor.getInt(10));
					chatLstEntity.setFace(cursor
							.getString(11));
					chatLstEntity.setNickname(cursor
							.getString(12));
					chatLstEntity.setDistance(cursor
							.getString(13));
					chatLstEntity.setAge(cursor
							.getString(14));
					chatLstEntity.setSex(cursor
							.getString(15));
					chatLstEntity.setHeight(cursor
							.getString(16));
					chatLstEntity.setGood(cursor
							.getString(17));
					chatLstEntity.setVip(cursor
							.getString(18));
					chatLstEntity
							.setCredit(cursor
									.getString(19));
					chatLstEntityList.add(chatLstEntity);
					cursor.moveToNext();
				}
				return chatLstEntityList;
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
	}

	/**
	 * 方法说明:获取会话数据
	 */
	public ArrayList<DBChatLstEntity> getCacheAllLst() {
		synchronized (LOCK_OBJECT) {
			String sql = "select * from "
					+ "jiesihuo_chatroom_list_table";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
			ArrayList<DBChatLstEntity> chatLstEntityList = new ArrayList<DBChatLstEntity>();
			try {
				if (null == cursor || cursor.getCount() < 1) {
					return null;
				}
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					DBChatLstEntity chatLstEntity = new DBChatLstEntity();
					chatLstEntity
							.setMid(cursor.getString(0));
					chatLstEntity.setOwnerUid(cursor
							.getInt(1));
					chatLstEntity.setSendUid(cursor
							.getInt(2));
					chatLstEntity
							.setMsg(cursor.getString(3));
					chatLstEntity
							.setChatType(cursor
									.getInt(4));
					chatLstEntity.setLstTime(cursor
							.getString(5));
					chatLstEntity
							.setSyncNetTime(cursor
									.getString(6));
					chatLstEntity.setIs_read(cursor
							.getInt(7));
					chatLstEntity
							.setMsgType(cursor.getInt(8));
					chatLstEntity.setSendState(cursor
							.getInt(9));
					chatLstEntity.setNewMsgTotal(cursor
							.getInt(10));
					chatLstEntity.setFace(cursor
							.getString(11));
					chatLstEntity.setNickname(cursor
							.getString(12));
					chatLstEntity.setDistance(cursor
							.getString(13));
					chatLstEntity.setAge(cursor
							.getString(14));
					chatLstEntity.setSex(cursor
							.getString(15));
					chatLstEntity.setHeight(cursor
							.getString(16));
					chatLstEntity.setGood(cursor
							.getString(17));
					chatLstEntityList.add(chatLstEntity);
					cursor.moveToNext();
				}
				return chatLstEntityList;
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
	}

	/**
	 * 方法说明: 根据ID获取对话
	 */
	public DBChatLstEntity getCacheEntity(String mid, String owner_uid) {
		synchronized (LOCK_OBJECT) {
			String sql = "select * from "
					+ "jiesihuo_chatroom_list_table where "
					+ "chat_mid =? and "
					+ "owner_uid=?";
			String[] selectionArgs = { mid, owner_uid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
					selectionArgs);
			DBChatLstEntity chatLstEntity = null;
			try {
				if (null != cursor && cursor.getCount() >= 1) {
					if (cursor.moveToFirst()) {
						chatLstEntity = new DBChatLstEntity();
						chatLstEntity.setMid(cursor
								.getString(0));
						chatLstEntity.setOwnerUid(cursor
								.getInt(1));
						chatLstEntity.setSendUid(cursor
								.getInt(2));
						chatLstEntity.setMsg(cursor
								.getString(3));
						chatLstEntity
								.setChatType(cursor
										.getInt(4));
						chatLstEntity.setLstTime(cursor
								.getString(5));
						chatLstEntity
								.setSyncNetTime(cursor
										.getString(6));
						chatLstEntity.setIs_read(cursor
								.getInt(7));
						chatLstEntity
								.setMsgType(cursor.getInt(8));
						chatLstEntity.setSendState(cursor
								.getInt(9));
						chatLstEntity
								.setNewMsgTotal(cursor
										.getInt(10));
						chatLstEntity.setFace(cursor
								.getString(11));
						chatLstEntity.setNickname(cursor
								.getString(12));

						chatLstEntity.setDistance(cursor
								.getString(13));
						chatLstEntity
								.setAge(cursor
										.getString(14));
						chatLstEntity
								.setSex(cursor
										.getString(15));
						chatLstEntity
								.setHeight(cursor
										.getString(16));
						chatLstEntity
								.setGood(cursor
										.getString(17));

						chatLstEntity
								.setVip(cursor
										.getString(18));
						chatLstEntity
								.setCredit(cursor
										.getString(19));
					}
				}
				return chatLstEntity;
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
	}

	/**
	 * 获取服务器时间
	 * 
	 * @return
	 */
	public String getChatServerTime(int ownerUid) {
		synchronized (LOCK_OBJECT) {
			String serverTime = "0";
			String sql = "select "
					+ "server_time from "
					+ "jiesihuo_chatroom_list_table where "
					+ "owner_uid=? order by "
					+ "server_time desc";
			String[] args = { ownerUid + "" };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
			try {
				if (null == cursor || cursor.getCount() < 1) {
					return serverTime;
				}
				if (cursor.moveToFirst()) {
					serverTime = cursor.getString(0);
				}
			} catch (Exception e) {
				return serverTime;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return serverTime;
		}
	}

	/**
	 * 获取最后消息时间
	 */
	public String getRecentChatLstTime(int ownerUid) {
		synchronized (LOCK_OBJECT) {
			String chatTime = "";
			String sql = "select "
					+ "last_time from "
					+ "jiesihuo_chatroom_list_table where "
					+ "owner_uid=? order by "
					+ "server_time desc";
			String[] args = { ownerUid + "" };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
			try {
				if (null == cursor || cursor.getCount() < 1) {
					return chatTime;
				}
				if (cursor.moveToFirst()) {
					chatTime = cursor.getString(0);
				}
			} catch (Exception e) {
				return chatTime;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return chatTime;
		}
	}

	/**
	 * 改变正在发送的数据库状态
	 */
	public void updateSendingChangeSuccState(String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set send_state=2 WHERE "
					+ "chat_mid=? and "
					+ "owner_uid=?";
			String[] argObjs = { mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 修改头像和昵称
	 */
	public void updateFaceAndName(DBChatLstEntity chatLstEntity) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set face=?,"
					+ "nickname=? WHERE "
					+ "chat_mid=? and "
					+ "owner_uid=?";
			String[] argObjs = { chatLstEntity.getFace(),
					chatLstEntity.getNickname(), chatLstEntity.getMid() + "",
					chatLstEntity.getOwnerUid() + "" };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 改变消息为已读状态
	 */
	public void updateReadState(String mid, String ownerUid) {
		if (mid != null && mid.trim().length() > 0) {
			synchronized (LOCK_OBJECT) {
				String sql = "UPDATE "
						+ "jiesihuo_chatroom_list_table"
						+ " set is_read=1 WHERE "
						+ "chat_mid=? and "
						+ "owner_uid=?";
				Trace.d("updateReadState sql:" + sql);
				String[] argObjs = { mid, ownerUid };
				dbHelper.getWritableDatabase().execSQL(sql, argObjs);
				dbHelper.close();
			}
		}

	}

	/**
	 * 更新对话列表时间
	 */
	public void updateChatLstTime(String chatLstTime, String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set last_time=? WHERE "
					+ "chat_mid=? and "
					+ "owner_uid=?";
			String[] argObjs = { chatLstTime, mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更新对话列表内容
	 */
	private void updateChatLstContent(DBChatLstEntity chatLstEntity) {
		Trace.d("update msg newmsgtotal:"
				+ chatLstEntity.getNewMsgTotal() + " lasttime:"
				+ chatLstEntity.getLstTime() + " servertime:"
				+ chatLstEntity.getSyncNetTime());
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set last_time=?,"
					+ "server_time=?,"
					+ "send_uid=?,"
					+ "msg=?,"
					+ "new_msg_total=?,"
					+ "msg_type=?,"
					+ "owner_uid"
					+ "=? WHERE chat_mid"
					+ "=?";
			String[] argObjs = { chatLstEntity.getLstTime(),
					chatLstEntity.getSyncNetTime(),
					chatLstEntity.getSendUid() + "",
					chatLstEntity.getMsg(),
					chatLstEntity.getNewMsgTotal() + "",
					chatLstEntity.getMsgType() + "",
					chatLstEntity.getOwnerUid() + "",
					chatLstEntity.getMid() };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	public void updateNewMsgTotal(String mid, int ownerUid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set new_msg_total=0 WHERE "
					+ "chat_mid=? and "
					+ "owner_uid=?";
			String[] argObjs = { mid, ownerUid + "" };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 更新对话列表服务器时间
	 */
	public void updateChatServerTime(String syncServerTime, String mid, String ownerUid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set server_time=? "
					+ " WHERE chat_mid=? and "
					+ "owner_uid=?";
			String[] argObjs = { syncServerTime, mid, ownerUid };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	private void updateFriendUserInfo(DBChatLstEntity chatLstEntity) {

		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE "
					+ "jiesihuo_chatroom_list_table"
					+ " set face=?,"
					+ "nickname=?,"

					+ "distance=?,"
					+ "age=?,"
					+ "sex=?,"
					+ "height=?,"
					+ "good=?,"
					+ "one_extend_filed=?,"
					+ "two_extend_field"
					+ "=?,owner_uid"
					+ "=? WHERE chat_mid"
					+ "=?";
			String[] argObjs = {

			chatLstEntity.getFace() == null ? "" : chatLstEntity.getFace(),
					chatLstEntity.getNickname() == null ? "" : chatLstEntity
							.getNickname(),

					chatLstEntity.getDistance() == null ? "" : chatLstEntity
							.getDistance(),
					chatLstEntity.getAge() == null ? "" : chatLstEntity.getAge(),
					chatLstEntity.getSex() == null ? "" : chatLstEntity.getSex(),
					chatLstEntity.getHeight() == null ? "" : chatLstEntity
							.getHeight(),
					chatLstEntity.getGood() == null ? "" : chatLstEntity
							.getGood(),
					chatLstEntity.getVip() == null ? "" : chatLstEntity
							.getVip(),
					chatLstEntity.getCredit() == null ? "" : chatLstEntity
							.getCredit(),

					chatLstEntity.getOwnerUid() + "",

					chatLstEntity.getMid() };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * 获得新消息总数
	 * 
	 * @return
	 */
	public int getChatRoomNewMsgTotal(String mid, int ownerUid) {
		int newMsgTotal = 0;

		if (mid != null && mid.trim().length() > 0) {
			synchronized (LOCK_OBJECT) {
				String sql = "select "
						+ "new_msg_total from "
						+ "jiesihuo_chatroom_list_table where "
						+ "chat_mid=? and "
						+ "owner_uid=?";
				String[] selectionArgs = { mid, ownerUid + "" };
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
						selectionArgs);
				try {
					if (null == cursor || cursor.getCount() < 1) {
						return 0;
					}
					if (cursor.moveToFirst()) {
						newMsgTotal = cursor.getInt(0);
					}
				} catch (Exception e) {
					return newMsgTotal;
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}
		}
		return newMsgTotal;
	}

	/** 获得所有消息的总数 **/
	public int getChatRoomAllMsgTotal(String ownerUid) {
		synchronized (LOCK_OBJECT) {
			int allNewMsgTotal = 0;

			String sql = "select new_msg_total"
					+ " from jiesihuo_chatroom_list_table where "
					+ "owner_uid=?";
			String[] args = { ownerUid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
			try {
				if (null == cursor || cursor.getCount() < 1) {
					return 0;
				}
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					allNewMsgTotal += cursor.getInt(0);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				return allNewMsgTotal;
			} finally {
				cursor.close();
				dbHelper.close();
			}

			return allNewMsgTotal;
		}
	}

	public boolean checkDBChatLst(String mid, String ownerUid) {
		boolean isExist = false;
		if (mid != null && mid.trim().length() > 0) {
			synchronized (LOCK_OBJECT) {
				String sql = "select * from "
						+ "jiesihuo_chatroom_list_table where "
						+ "chat_mid=? and "
						+ "owner_uid=?";
				String[] bingArgs = { mid, ownerUid };
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
						bingArgs);
				try {
					if (null != cursor && cursor.getCount() >= 1) {
						isExist = true;
					}
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}
		} else {
			Trace.d("mid is null");
		}
		return isExist;
	}

	public boolean checkDBChatLst(String mid) {
		boolean isExist = false;
		if (mid != null && mid.trim().length() > 0) {
			synchronized (LOCK_OBJECT) {
				String sql = "select * from "
						+ "jiesihuo_chatroom_list_table where "
						+ "chat_mid=? ";
				String[] bingArgs = { mid };
				Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
						bingArgs);
				try {
					if (null != cursor && cursor.getCount() >= 1) {
						isExist = true;
					}
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}
		} else {
			Trace.d("mid is null");
		}
		return isExist;
	}
}
