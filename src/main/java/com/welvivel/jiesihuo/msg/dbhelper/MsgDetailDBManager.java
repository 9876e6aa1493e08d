/*
 * Keeps chat message rows for many conversations in one SQLite table, keyed by conversation id
 * (mid) and per-message local id (lid), with a send state and a read state on each row. One lazily
 * built instance owns the database helper. Each database method takes the shared static lock,
 * opens the database, runs one statement or query, and closes the helper before it releases the
 * lock. The methods that edit a single message, and the insert, first use the lid+mid existence
 * check, so a duplicate insert or an edit of an absent row does nothing. Reads copy columns into
 * entities by position, and the paged read also turns timed-out "sending" rows into failures.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.database.Cursor;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.entity.ChatMsgCompare;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

import java.util.ArrayList;
import java.util.Collections;

public class MsgDetailDBManager {
	/**
	 * The values stored in send_state: failed, still sending, and delivered.
	 */
	public final static int SEND_FAIL = 0;
	public final static int SEND_ING = 1;
	public final static int SEND_SUCC = 2;
	/**
	 * The values stored in is_read. updateReadState writes the literal 1, which matches
	 * ALREADY_READ.
	 */
	public final static int ALREADY_READ = 1;
	public final static int NO_READ = 0;
	/**
	 * The page size for getChatList and the row limit for getNewChatList.
	 */
	public final static int CHAT_MSG_PAGE_NUM = 10;
	/**
	 * How long, in milliseconds, a message may stay in the sending state before getChatList marks
	 * it failed.
	 */
	private final static long SEND_TIME_OUT = 60 * 1000;
	/**
	 * A zero-length array used only as the monitor. Because it is static, all database work in the
	 * process runs one call at a time.
	 */
	private final static byte[] LOCK_OBJECT = new byte[0];
	private static MsgDetailDBManager instance = null;
	private ChatMsgDatabaseDBHelper dbHelper = null;

	private MsgDetailDBManager() {
		dbHelper = new ChatMsgDatabaseDBHelper(JieSiHuoApplication.mContext);
	}

	/**
	 * Synchronized, so that concurrent first calls still create only one instance and one helper.
	 */
	public static synchronized MsgDetailDBManager getInstance() {
		if (instance == null) {
			instance = new MsgDetailDBManager();
		}
		return instance;
	}

	/**
	 * Marks every row with this lid as read, across all conversations, because mid is not in the
	 * filter.
	 */
	public void updateReadState(String lid) {
		if (null == lid) {
			return;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE jiesihuo_msg_detail_table set is_read=1 WHERE lid=?";
			Object[] bingArgs = { lid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
	}

	/**
	 * Only rows that are unread and were delivered are marked read. Rows that are still sending or
	 * have failed stay unread.
	 */
	public void updatePartReadState(String mid) {

		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE jiesihuo_msg_detail_table set is_read=1 WHERE is_read="
					+ NO_READ
					+ " and send_state="
					+ SEND_SUCC
					+ " and mid=?";
			Trace.d("update partreadstate sql:" + sql);
			Object[] bingArgs = { mid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();

		}

	}

	/**
	 * Does nothing unless a row with this lid and mid already exists. The check runs before this
	 * method takes the lock.
	 */
	public void updateSendState(String lid, String mid) {
		if (lid == null || mid == null) {
			return;
		}
		if (!checkIsPrivChatMsg(lid, mid)) {
			return;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE jiesihuo_msg_detail_table set send_state="
					+ SEND_SUCC + "  WHERE mid= ? and lid=?";
			Object[] bingArgs = { mid, lid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
	}

	/**
	 * Fails every message in the conversation that is still sending, whatever its age. Rows that
	 * are delivered or already failed are untouched.
	 */
	public void updateSendingState(String mid) {
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE jiesihuo_msg_detail_table set send_state="
					+ SEND_FAIL + " WHERE send_state=" + SEND_ING + " and mid=?";
			String[] argObjs = { mid };
			dbHelper.getWritableDatabase().execSQL(sql, argObjs);
			dbHelper.close();
		}
	}

	/**
	 * Fails a single sending row. getChatList calls it when that row's lid is older than
	 * SEND_TIME_OUT.
	 */
	public void updateSendMsgState(String lid, String mid) {
		if (lid != null && mid != null) {
			synchronized (LOCK_OBJECT) {
				String sql = "UPDATE jiesihuo_msg_detail_table set send_state="
						+ SEND_FAIL
						+ " WHERE send_state="
						+ SEND_ING
						+ " and lid=? and mid=?";
				String[] argObjs = { lid, mid };
				dbHelper.getWritableDatabase().execSQL(sql, argObjs);
				dbHelper.close();
			}
		} else {
			Trace.d("updateSendMsgState lid is null");
		}

	}

	/**
	 * Returns the largest add_time in the conversation, using the database's ordering of that
	 * column. It returns null when there are no rows or the read throws.
	 */
	public String getRecentTime(String mid) {
		String recentTime = null;
		synchronized (LOCK_OBJECT) {
			String sql = "select add_time from jiesihuo_msg_detail_table where mid=? order by add_time desc";

			String[] args = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
			try {
				if (cursor == null || cursor.getCount() < 1) {
				} else if (cursor.moveToFirst()) {

					recentTime = cursor.getString(0);
				}
			} catch (Exception e) {
				recentTime = null;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return recentTime;
		}
	}

	/**
	 * Ascending order over the whole table with no mid filter, so this returns the smallest
	 * add_time of any conversation, or null.
	 */
	public String getLastTime() {
		String lastTime = null;
		synchronized (LOCK_OBJECT) {
			String sql = "select add_time from jiesihuo_msg_detail_table order by add_time asc";
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
			try {
				if (cursor == null || cursor.getCount() < 1) {
				} else if (cursor.moveToFirst()) {

					lastTime = cursor.getString(0);
				}
			} catch (Exception e) {
				lastTime = null;
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return lastTime;
		}
	}

	/**
	 * Overwrites the send state of each entity in the caller's list with SEND_SUCC before storing
	 * it. Each insert still skips its own duplicate.
	 */
	public void inserChatMsgListToDB(ArrayList<DBChatMsgEntity> chatMsgEntities, String mid) {

		if (chatMsgEntities == null || chatMsgEntities.size() <= 0) {

			return;
		}
		for (int i = 0; i < chatMsgEntities.size(); i++) {
			chatMsgEntities.get(i).setSendState(MsgDetailDBManager.SEND_SUCC);
			insertChatMsgToDb(chatMsgEntities.get(i), mid);
		}

	}

	/**
	 * Only message types 0, 1, 2, 3, 4, 6, 7, 100 and 101 are stored. A null entity or any other
	 * type is dropped without notice.
	 */
	public void insertChatMsgToDb(DBChatMsgEntity chatEntity, String mid) {

		if (chatEntity == null
				|| !(chatEntity.getType() == 0
						|| chatEntity.getType() == 1
						|| chatEntity.getType() == 6
						|| chatEntity.getType() == 101
						|| chatEntity.getType() == 100
						|| chatEntity.getType() == 3
						|| chatEntity.getType() == 4
						|| chatEntity.getType() == 2 || chatEntity
						.getType() == 7)) {
			return;
		}
		synchronized (LOCK_OBJECT) {

			// The row is inserted only when no row with this lid and mid exists, so saving the
			// same message twice leaves one row. The nested check reuses the lock, since Java
			// monitors are reentrant.
			if (!checkIsPrivChatMsg(chatEntity.getLid(), mid)) {
				Trace.d("insert chat msg:" + chatEntity.getMsg() + " msg lid:" + chatEntity.getLid()
						+ " mid:" + mid);
				String sql = "INSERT INTO jiesihuo_msg_detail_table(mid, send_uid, msg, add_time, type, distance , send_state , is_read,lid) VALUES (?, ?,?,?,?,?,?,?,?)";

				// messages from other users are always stored as successfully sent
				Object[] bingArgs = { mid, chatEntity.getSend_uid(),
						chatEntity.getMsg(), chatEntity.getAdd_time(),
						chatEntity.getType(), chatEntity.getDistance(),

						chatEntity.getSend_uid().equals(
								JieSiHuoApplication.getUserInfo().getUid()) ? chatEntity
								.getSendState() : SEND_SUCC,
						chatEntity.getReadState(), chatEntity.getLid() };
				dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
				dbHelper.close();

			}

		}

	}

	/**
	 * Replaces the text of an existing message. A null mid makes the existence check fail, so
	 * nothing is written.
	 */
	public void updateSyncServerContent(String lid, String content, String mid) {
		if (lid == null || content == null) {
			return;
		}
		if (!checkIsPrivChatMsg(lid, mid)) {
			return;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "UPDATE jiesihuo_msg_detail_table set msg= ? WHERE lid= ? and mid=?";
			Object[] bingArgs = { content, lid, mid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
	}

	/**
	 * Deletes every row of one conversation. clearChatMsgTable empties all of them.
	 */
	public void delCacheConversation(String mid) {
		if (mid == null) {
			return;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "DELETE FROM jiesihuo_msg_detail_table WHERE mid=?";
			Object[] bingArgs = { mid };
			dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
			dbHelper.close();
		}
	}

	/**
	 * Returns the highest row id in the conversation, or 0 when nothing was read or the query
	 * threw.
	 */
	public int getChatMsgPrimaryKey(String mid) {
		int id = 0;

		synchronized (LOCK_OBJECT) {
			String sql = "select max(msg_detail_id) from jiesihuo_msg_detail_table where mid=?";

			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
			try {
				if (cursor == null || cursor.getCount() < 1) {
				} else if (cursor.moveToFirst()) {
					id = cursor.getInt(0);

				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
		Trace.d("\u804a\u5929id\uff1a" + id);
		return id;
	}

	/**
	 * Reports whether a row with both this lid and this mid exists. Any null argument returns
	 * false without a query. Any match count of 1 or more gives true.
	 */
	public boolean checkIsPrivChatMsg(String lid, String mid) {
		boolean isChatMsg = false;
		if (lid == null || mid == null) {
			return isChatMsg;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where lid=? and mid=?";
			String[] bingArgs = { lid, mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, bingArgs);
			try {
				if (cursor == null || cursor.getCount() < 1) {
					Trace.d("checkIsChatMsg  no exist mid:" + mid + "lid:"
							+ lid);
				} else {
					Trace.d("checkIsChatMsg  true mid:" + mid + " lid:"
							+ lid);
					isChatMsg = true;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
		return isChatMsg;
	}
	
	/**
	 * Matches a row in the conversation by either its lid or its row id, so a message counts as
	 * present under either key.
	 */
	public boolean checkIsGroupChatMsg(String lid,String id, String mid) {
		boolean isChatMsg = false;
		if (lid == null || mid == null|| id == null) {
			return isChatMsg;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where (lid=? or msg_detail_id=?) and mid=?";
			String[] bingArgs = { lid, id, mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, bingArgs);
			try {
				if (cursor == null || cursor.getCount() < 1) {
					Trace.d("checkIsChatMsg  no exist mid:" + mid + "lid:"
							+ lid);
				} else {
					Trace.d("checkIsChatMsg  true mid:" + mid + " lid:"
							+ lid);
					isChatMsg = true;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
		return isChatMsg;
	}

	/**
	 * Looks for the lid across all conversations, not within a single mid.
	 */
	public boolean checkIsLIDChatMsg(String lid) {
		boolean isChatMsg = false;
		if (lid == null) {
			return isChatMsg;
		}
		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where lid=?";
			String[] bingArgs = { lid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, bingArgs);
			try {
				if (cursor != null && cursor.getCount() >= 1) {
					isChatMsg = true;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
		}
		return isChatMsg;
	}

	public void clearChatMsgTable() {
		synchronized (LOCK_OBJECT) {
			String sql = "DELETE FROM jiesihuo_msg_detail_table";
			dbHelper.getWritableDatabase().execSQL(sql);
			dbHelper.close();
		}
	}

	/**
	 * Pages are numbered from 1. For example, page 3 builds "limit 20,10", which gives rows 21 to
	 * 30 when ordered newest id first. An empty result returns an empty list, while the other list
	 * reads return null.
	 */
	public ArrayList<DBChatMsgEntity> getChatList(String mid, int page) {

		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where mid= ? order by msg_detail_id desc limit "
					+ (page - 1)
					* CHAT_MSG_PAGE_NUM
					+ ","
					+ CHAT_MSG_PAGE_NUM;
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> tempLst = new ArrayList<DBChatMsgEntity>();
			ArrayList<DBChatMsgEntity> entityList;
			try {
				if (cursor == null || cursor.getCount() < 1) {
					return tempLst;
				} else {
					DBChatMsgEntity entity;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));

						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						// a message still marked as sending fails once its lid (the send time) is too old
						if (cursor.getInt(7) == SEND_ING) {
							if (cursor.getString(9) != null) {
								if (isMsgTimeOut(Long.parseLong(cursor
										.getString(9)))) {
									// Column 1 is passed as the mid. The row is updated in the
									// database at once, so later reads also see it as failed.
									updateSendMsgState(cursor.getString(9),
											cursor.getString(1));
									entity.setSendState(SEND_FAIL);

								} else {
									entity.setSendState(SEND_ING);
								}
							}
						} else {
							entity.setSendState(cursor.getInt(7));
						}
						entity.setReadState(cursor.getInt(8));

						entity.setLid(cursor.getString(9));
						tempLst.add(entity);
						cursor.moveToNext();
					}

				}
			} finally {
				cursor.close();
				dbHelper.close();
			}
			// rows come newest first; reverse them into chronological order
			entityList = new ArrayList<DBChatMsgEntity>();
			if (tempLst.size() > 0) {
				for (int i = tempLst.size() - 1; i >= 0; i--) {
					entityList.add(tempLst.get(i));
				}
			}
			return entityList;
		}
	}

	/**
	 * The message is timed out once the elapsed time reaches SEND_TIME_OUT. For example, a lid of
	 * 1,000,000 checked at 1,060,000 gives 60,000, which is timed out. Checked at 1,059,999, it is
	 * not.
	 */
	private boolean isMsgTimeOut(long time) {
		Trace.d("msg time:" + time);
		if (System.currentTimeMillis() - time >= SEND_TIME_OUT) {
			Trace.d("\u6d88\u606f\u8d85\u65f6");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first row with this lid and mid, or null. Its send state is returned as stored,
	 * with no timeout check.
	 */
	public DBChatMsgEntity getCurrChatEntity(String lid, String mid) {

		Trace.d(" getChatList lid:" + lid);

		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where lid= ?  and mid=?";
			Trace.d("select lid:" + lid + " mid=" + mid);
			String[] selectionArgs = { lid, mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			DBChatMsgEntity entity = null;
			try {
				if (cursor == null || cursor.getCount() < 1) {
				} else {
					if (cursor.moveToFirst()) {
						entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));

						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));
						entity.setLid(cursor.getString(9));
					}

				}
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return entity;
		}
	}

	/**
	 * Returns up to CHAT_MSG_PAGE_NUM of the oldest rows by id, in ascending order. It returns
	 * null when there are none. If mapping throws partway, the rows read so far are returned.
	 */
	public ArrayList<DBChatMsgEntity> getNewChatList(String mid) {

		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where mid= ? order by msg_detail_id asc limit "
					+ CHAT_MSG_PAGE_NUM;
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (cursor == null || cursor.getCount() < 1) {
					return null;
				}

				DBChatMsgEntity entity;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					entity = new DBChatMsgEntity();
					entity.setId(cursor.getInt(0));

					entity.setSend_uid(cursor.getString(2));
					entity.setMsg(cursor.getString(3));
					entity.setAdd_time(cursor.getString(4));
					entity.setType(cursor.getInt(5));
					entity.setDistance(cursor.getString(6));
					entity.setSendState(cursor.getInt(7));
					entity.setReadState(cursor.getInt(8));
					entity.setLid(cursor.getString(9));
					entityList.add(entity);
					cursor.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return entityList;
		}
	}

	/**
	 * Returns every row of the conversation. With no ORDER BY, the order is whatever SQLite
	 * produces, and callers can use sortChatList. It returns null when the conversation is empty.
	 */
	public ArrayList<DBChatMsgEntity> getChatAllList(String mid) {

		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where mid= ?";
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (cursor == null || cursor.getCount() < 1) {
					return null;
				}

				DBChatMsgEntity entity;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					entity = new DBChatMsgEntity();
					entity.setId(cursor.getInt(0));

					entity.setSend_uid(cursor.getString(2));
					entity.setMsg(cursor.getString(3));
					entity.setAdd_time(cursor.getString(4));
					entity.setType(cursor.getInt(5));
					entity.setDistance(cursor.getString(6));
					entity.setSendState(cursor.getInt(7));
					entity.setReadState(cursor.getInt(8));

					entity.setLid(cursor.getString(9));
					entityList.add(entity);
					cursor.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return entityList;
		}
	}

	/**
	 * Collects rows that have failed or are still sending, taking the stored state at face value,
	 * with no timeout applied. It returns null when there are none.
	 */
	public ArrayList<DBChatMsgEntity> getSendFailEntity(String mid) {

		synchronized (LOCK_OBJECT) {
			String sql = "select * from jiesihuo_msg_detail_table where mid= ? and (send_state="
					+ SEND_FAIL + " or send_state=" + SEND_ING + ")";

			String[] selectionArgs = { mid};
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
			try {
				if (cursor == null || cursor.getCount() < 1) {
					return null;
				} else {

					DBChatMsgEntity entity;
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						entity = new DBChatMsgEntity();
						entity.setId(cursor.getInt(0));

						entity.setSend_uid(cursor.getString(2));
						entity.setMsg(cursor.getString(3));
						entity.setAdd_time(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setDistance(cursor.getString(6));
						entity.setSendState(cursor.getInt(7));
						entity.setReadState(cursor.getInt(8));

						entity.setLid(cursor.getString(9));
						entityList.add(entity);
						cursor.moveToNext();
					}

				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return entityList;
		}
	}

	/**
	 * Returns the msg text of each type 1 row in the conversation, or null when there are none.
	 */
	public ArrayList<String> getChatPhotoList(String mid) {

		synchronized (LOCK_OBJECT) {
			String sql = "select msg from jiesihuo_msg_detail_table where mid= ? and type=1";
			String[] selectionArgs = { mid };
			Cursor cursor = dbHelper.getReadableDatabase()
					.rawQuery(sql, selectionArgs);
			ArrayList<String> photoLst = new ArrayList<String>();
			try {
				if (cursor == null || cursor.getCount() < 1) {
					return null;
				}
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					photoLst.add(cursor.getString(0));

					cursor.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
				dbHelper.close();
			}
			return photoLst;
		}
	}

	/**
	 * Sorts the caller's list in place with ChatMsgCompare.
	 */
	public void sortChatList(ArrayList<DBChatMsgEntity> entityList) {
		// Sets a JVM-wide system property that stays set after this call returns. Where it is
		// honored, it makes Collections.sort use the legacy merge sort instead of TimSort.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(entityList, new ChatMsgCompare());
	}
}
