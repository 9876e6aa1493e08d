/*
 * Stores and reads friend details (uid, avatar url, nickname) for each message id through one
 * lazily created instance. Every method holds the static lock while it opens the database through
 * the helper, runs one statement and closes the helper, so calls through this class do not overlap
 * on the connection. An insert first checks for an existing row under the same lock. Through this
 * class each mid is therefore written once, and later inserts for it are ignored rather than
 * updating the row.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.database.Cursor;

import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.entity.FriendEntity;

public class ChatFriendDBManager {

	private static ChatFriendDBManager instance = null;
	private final static byte[] LOCK_OBJECT = new byte[0];
	private ChatFriendDatabaseDBHelper dbHelper = null;

	private ChatFriendDBManager() {
		dbHelper = new ChatFriendDatabaseDBHelper(JieSiHuoApplication.mContext);
	}

	public static synchronized ChatFriendDBManager getInstance() {
		if (instance == null)
			instance = new ChatFriendDBManager();
		return instance;
	}

	/**
	 * 往数据库中插入好友信息
	 * 
	 * @param friendEntity
	 *            好友对象
	 * @param mid
	 *            信息id
	 */
	public void insertChatFriendToDb(FriendEntity friendEntity, String mid) {
		if (friendEntity == null || mid == null) {
			return;
		}

		// checkIsChatFriend takes this lock again, which Java allows for the thread that already
		// holds it. Holding it across both the check and the insert stops a second insert for the
		// same mid from running between the two.
		synchronized (LOCK_OBJECT) {
			if (!checkIsChatFriend(mid)) {// 不存在
				String insertSQL = "INSERT INTO "
						+ ChatFriendDatabaseDBHelper.DB_CHAT_FRIEND_TABLE
						+ "(mid, friend_uid, face_url, nickname) VALUES (?, ?, ?,?)";

				// 需要保存的数据
				Object[] bingArgs = { mid,
						friendEntity.getUid() + "", friendEntity.getFace(),friendEntity.getNickname() };
				dbHelper.getWritableDatabase().execSQL(insertSQL, bingArgs);
				dbHelper.close();
			}
		}
	}

	/**
	 * 判断mid对应的好友记录是否已存在
	 * 
	 * @param mid
	 *            信息id
	 * @return true:表示已存在 false：表示不存在
	 */
	public boolean checkIsChatFriend(String mid) {
		boolean isFriend = false;
		if (mid == null) {
			return isFriend;
		}

		synchronized (LOCK_OBJECT) {
			String querySQL = "select * from "
					+ ChatFriendDatabaseDBHelper.DB_CHAT_FRIEND_TABLE
					+ " where mid=?";

			String[] selectionArgs = new String[] { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(querySQL, selectionArgs);
			if (cursor != null) {
				try {

					if (cursor.getCount() >= 1) { // 已经存在
						isFriend = true;
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}

		}
		return isFriend;
	}

	/**
	 * 通过此mid查询数据：主要是mid为匹配上信息主键，此时，好友对象是唯一确定的
	 * 
	 * @param mid
	 *            信息id
	 * @return 好友对象，不存在时为null
	 */
	public FriendEntity getFriendObj(String mid) {
		synchronized (LOCK_OBJECT) {
			FriendEntity friendEntity = null;

			if (mid == null) {
				return friendEntity;
			}

			String sql = "select * from "
					+ ChatFriendDatabaseDBHelper.DB_CHAT_FRIEND_TABLE
					+ " WHERE mid=?";

			String[] selectionArgs = new String[] { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			if (cursor != null) {
				try {

					if (cursor.getCount() <= 0) { // 不存在
						// Returning here still runs the finally block, so the cursor and helper
						// are closed.
						return friendEntity;
					}
					if (cursor.moveToFirst()) { // 存在
						friendEntity = new FriendEntity();

						// Columns are read by position in table order mid, friend_uid, face_url,
						// nickname. friend_uid is stored as text, so it is parsed back here; a
						// parse failure is swallowed, and the entity is returned with no fields
						// set.
						friendEntity.setUid(Integer.parseInt(cursor.getString(1)));
						friendEntity.setFace(cursor.getString(2));
						friendEntity.setNickname(cursor.getString(3));
					}
				} catch (Exception e) {
				} finally {
					cursor.close();
					dbHelper.close();
				}
			}
			return friendEntity;
		}
	}

}
