/*
 * Stores, updates and reads group chat messages in one SQLite table through a single shared
 * instance that wraps a GroupMsgDBHelper. Every query or update runs while holding the static
 * LOCK_OBJECT and closes the helper when done, so no connection is held between calls. Rows are
 * identified by a group id (mid) plus a per-message id (lid); inserts and several updates first
 * call checkIsChatMsg, so a pair is stored only once. Send state moves between SEND_ING, SEND_FAIL
 * and SEND_SUCC through the update methods, and the read methods rebuild DBChatMsgEntity objects
 * by column position.
 */
package com.welvivel.jiesihuo.msg.dbhelper;

import android.database.Cursor;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.entity.ChatMsgCompare;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 群聊消息数据库管理
 */
public class GroupMsgDBManger {
    /**
     * Created once in the private constructor. Every method closes it after its statement, and the
     * next getReadableDatabase or getWritableDatabase call reopens it.
     */
    private GroupMsgDBHelper dbHelper = null;
    /**
     * Zero-length array used only as a monitor. Because it is static, all database work in this
     * class runs one call at a time.
     */
    private static final byte[] LOCK_OBJECT = new byte[0];

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static GroupMsgDBManger instance = null;

    /**
     * Synchronized on the class, so threads that race on first use still share one instance and
     * one helper.
     */
    public static synchronized GroupMsgDBManger getInstance() {

        if (instance == null) {
            instance = new GroupMsgDBManger();
        }
        return instance;
    }

    private GroupMsgDBManger() {
        // JieSiHuoApplication.mContext must already be set when getInstance is first called,
        // because the helper is built from it here.
        dbHelper = new GroupMsgDBHelper(JieSiHuoApplication.mContext);
    }

    // 发送失败
    public static final int SEND_FAIL = 0;
    // 发送中
    public static final int SEND_ING = 1;
    // 发送成功
    public static final int SEND_SUCC = 2;
    // 没有读
    public static final int NO_READ = 0;
    // 已经读
    public static final int ALREADY_READ = 1;

    /**
     * Page size for getChatList. Its LIMIT offset is computed as (page - 1) times this value.
     */
    public final static int CHAT_MSG_PAGE_NUM = 10;

    /**
     * 更新已读状态
     */
    public void updateReadState(String lid) {
        // A null lid returns at once without touching the database.
        if(lid != null){
            synchronized (LOCK_OBJECT) {
                // Matches on lid alone, so every row with this lid is marked read, whatever its
                // group.
                String sql = "UPDATE jiesihuo_group_msg_detail_table set is_read=1 WHERE group_lid=?";
                Object[] bingArgs = new Object[] {
                        lid
                };
    
                dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                // Closing after each statement keeps the helper in the same closed state that
                // every other method expects.
                dbHelper.close();
            }
        }
    }

    /**
     * 更新接收消息为已阅
     * 
     * @param mid
     */
    public void updatePartReadState(String mid) {
        synchronized (LOCK_OBJECT) {
            // Only unread rows in the group whose send state is 2 (SEND_SUCC) are marked read.
            // Rows still sending or failed keep is_read unchanged. mid is not null-checked here.
            String sql = "UPDATE jiesihuo_group_msg_detail_table"
                    + " set is_read=1 WHERE is_read=0 and group_send_state=2 and group_mid=?";
            Trace.d("update partreadstate sql:" + sql);
            Object[] bingArgs = new Object[] {
                mid
            };

            dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
            dbHelper.close();
        }
    }

    /**
     * 更新发送状态
     */
    public void updateSendState(String lid, String mid) {
        if (lid != null && mid != null) {
            // The UPDATE is issued only when a row with this lid and mid already exists, so an
            // unknown pair is a no-op. checkIsChatMsg takes and releases the lock itself before
            // this block takes it again.
            if (checkIsChatMsg(lid, mid)) {
                synchronized (LOCK_OBJECT) {
                    String sql = "UPDATE jiesihuo_group_msg_detail_table"
                            + " set group_send_state=2 WHERE group_mid= ? and group_lid=?";
                    Object[] bingArgs = new Object[] {
                            mid, lid
                    };

                    dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * 更新发送失败状态
     */
    public void updateSendingState(String mid) {
        synchronized (LOCK_OBJECT) {
            String sql = "UPDATE jiesihuo_group_msg_detail_table"
                    + " set group_send_state=0 WHERE group_send_state=1 and group_mid=?";
            String[] argObjs = {
                mid
            };

            dbHelper.getWritableDatabase().execSQL(sql, argObjs);
            dbHelper.close();
        }
    }

    // 根据lid 更新发送失败状态
    public void updateSendMsgState(String lid, String mid) {
        if (lid != null && mid != null) {
            synchronized (LOCK_OBJECT) {
                // Same state change as updateSendingState, limited to the single message with this
                // lid in this group.
                String sql = "UPDATE jiesihuo_group_msg_detail_table"
                        + " set group_send_state=0 WHERE group_send_state=1 and group_lid=? and group_mid=?";
                String[] argObjs = {
                        lid, mid
                };

                dbHelper.getWritableDatabase().execSQL(sql, argObjs);
                dbHelper.close();
            }
        } else {
            // Reached when either argument is null, not only lid.
            Trace.d("updateSendMsgState lid is null");
        }
    }

    /**
     * 获取最近一次更新会话的时间
     * 
     * @return String
     */
    public String getRecentTime(String mid) {
        synchronized (LOCK_OBJECT) {

            // Sorted newest first, so the first row holds the latest add time for the group.
            String sql = "select group_add_time from jiesihuo_group_msg_detail_table where group_mid=?"
                    + " order by group_add_time desc";

            String[] args = {
                mid
            };
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
            String time = null;

            try {
                // The count check makes a group with no rows return null instead of reading an
                // empty cursor.
                if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    time = cursor.getString(0);
                }
                
            } catch (Exception e) {
                // Any failure while reading is reported as null, the same result as an empty
                // group.
                time = null;
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return time;
        }
    }
    
    
    /**
     * 获取最早一条消息的时间
     * 
     * @return String
     */
    public String getLastTime() {
        // No mid filter: the query spans every group in the table, sorted oldest first.
        synchronized (LOCK_OBJECT) {

            String sql = "select group_add_time from jiesihuo_group_msg_detail_table"
                    + " order by group_add_time asc";

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
            String time = null;

            try {
                if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    time = cursor.getString(0);
                }
                
            } catch (Exception e) {
                time = null;
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return time;
        }
    }

    /**
     * 将从服务器上回来的离线消息添加到数据库
     * 
     * @param chatMsgEntities
     * @param mid
     */
    public void inserChatMsgListToDB(ArrayList<DBChatMsgEntity> chatMsgEntities, String mid) {
        // A null or empty list does nothing. Each entity in the caller's list is changed to
        // SEND_SUCC before insertChatMsgToDb, so its insert-time check keeps SEND_SUCC even for
        // the current user's own messages.
        if (chatMsgEntities != null && chatMsgEntities.size() > 0) {
            for (int i = 0; i < chatMsgEntities.size(); i++) {
                chatMsgEntities.get(i).setSendState(SEND_SUCC);
                insertChatMsgToDb(chatMsgEntities.get(i), mid);
            }
        }
    }

    /**
     * 插入聊天消息
     */
    public void insertChatMsgToDb(DBChatMsgEntity chatEntity, String mid) {
        if (chatEntity != null) {
            // Only these type values are stored. Entities of any other type are dropped silently,
            // with no log.
            if (chatEntity.getType() == 0 || chatEntity.getType() == 1
                    || chatEntity.getType() == 6
                    || chatEntity.getType() == 101
                    || chatEntity.getType() == 100
                    || chatEntity.getType() == 3
                    || chatEntity.getType() == 4
                    || chatEntity.getType() == 2
                    || chatEntity.getType() == 7) {
                synchronized (LOCK_OBJECT) {
                    // Java monitors are reentrant, so checkIsChatMsg can take LOCK_OBJECT again
                    // here without blocking. The existence check and the insert therefore run as
                    // one step with respect to the other methods here.
                    if (!checkIsChatMsg(chatEntity.getLid(), mid)) {
                        Trace.d("insert chat msg:" + chatEntity.getMsg() + " msg lid:" + chatEntity.getLid() + " mid:"
                                + mid);
                        String sql = "INSERT INTO jiesihuo_group_msg_detail_table"
                                + "(group_mid, group_send_uid, group_msg, group_add_time, group_type, group_distance , group_send_state , group_lid,group_send_nickname,group_send_face,is_read)"
                                + " VALUES (?, ?,?,?,?,?,?,?,?,?,?)";

                        // Values must stay in the same order as the column list above. For send
                        // state, a message whose sender uid equals the logged-in user's uid keeps
                        // its own state, for example SEND_ING; anyone else's message is stored as
                        // SEND_SUCC. getSend_uid() and the current user info must be non-null for
                        // the equals call.
                        Object[] bingArgs = new Object[] {
                                mid,
                                chatEntity.getSend_uid(),
                                chatEntity.getMsg(),
                                chatEntity.getAdd_time(),
                                chatEntity.getType(),
                                chatEntity.getDistance(),
                                chatEntity.getSend_uid().equals(JieSiHuoApplication.getUserInfo().getUid()) ? chatEntity
                                        .getSendState() : SEND_SUCC,
                                chatEntity.getLid(), chatEntity.getSend_nickname(), chatEntity.getSend_face(),
                                chatEntity.getReadState()
                        };

                        dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                        dbHelper.close();
                    }
                }
            }
        }
    }

    /**
     * 同步服务器收到ACK时更新内容
     * 
     * @param mid
     * @param content
     */
    public void updateSyncServerContent(String lid, String content, String mid) {
        // mid is not checked here, but checkIsChatMsg returns false for a null mid, so the update
        // is skipped in that case too.
        if (lid != null && content != null) {
            // Only an existing lid and mid row gets its message text replaced, so an unknown pair
            // is a no-op.
            if (checkIsChatMsg(lid, mid)) {
                synchronized (LOCK_OBJECT) {
                    String sql = "UPDATE jiesihuo_group_msg_detail_table"
                            + " set group_msg= ? WHERE group_lid= ? and group_mid=?";
                    Object[] bingArgs = new Object[] {
                            content, lid, mid
                    };
                    dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * 删除某个会话的聊天内容
     * 
     * @param mid
     */
    public void delCacheConversation(String mid) {
        if (mid != null) {
            synchronized (LOCK_OBJECT) {
                // Deletes every row of the group. The table's other groups are untouched.
                String sql = "DELETE FROM jiesihuo_group_msg_detail_table WHERE group_mid=?";

                Object[] bingArgs = new Object[] {
                    mid
                };
                dbHelper.getWritableDatabase().execSQL(sql, bingArgs);
                dbHelper.close();
            }
        }
    }

    /**
     * Returns the highest group_msg_detail_id in the group. id starts at 0 and stays 0 when
     * nothing is read or the read throws, because the empty catch swallows the error.
     */
    public int getChatMsgPrimaryKey(String mid) {
        int id = 0;
        synchronized (LOCK_OBJECT) {
            String sql = "select max(group_msg_detail_id) from jiesihuo_group_msg_detail_table where group_mid=?";

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, new String[] { mid });
            try {
                if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
                dbHelper.close();
            }
        }
        Trace.d("聊天id：" + id);
        return id;
    }

    /**
     * 检查是否含有相同的内容
     * 
     * @param lid
     * @param mid
     * @return
     */
    public boolean checkIsChatMsg(String lid, String mid) {
        // Stays false for a null lid or mid, and no query is run in that case.
        boolean isExist = false;
        if (lid != null && mid != null) {
            synchronized (LOCK_OBJECT) {
                String sql = "select * from jiesihuo_group_msg_detail_table where group_lid=? and group_mid=?";

                String[] bingArgs = new String[] {
                        lid, mid
                };
                Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);

                try {
                    // Existence is decided by the row count of a SELECT * over the lid and mid
                    // pair. One or more matching rows gives true.
                    if (cursor != null && cursor.getCount() >= 1) {
                        isExist = true;
                        Trace.d("checkIsChatMsg  true mid:" + mid + " lid:" + lid);
                    } else {
                        Trace.d("checkIsChatMsg  no exist mid:" + mid + "lid:" + lid);
                        isExist = false;
                    }
                } catch (Exception e) {
                    // A read failure is reported as not existing, which lets insertChatMsgToDb go
                    // on to insert.
                    isExist = false;
                } finally {
                    cursor.close();
                    dbHelper.close();
                }
            }
        }
        return isExist;
    }

    /**
     * Like checkIsChatMsg but matches on lid alone, so a row in any group counts.
     */
    public boolean checkIsLIDChatMsg(String lid) {
        boolean isExist = false;
        if (lid != null) {
            synchronized (LOCK_OBJECT) {
                String sql = "select * from jiesihuo_group_msg_detail_table where group_lid=?";

                String[] bingArgs = new String[] {
                    lid
                };
                Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, bingArgs);
                // When the cursor is null, isExist stays false.
                if (cursor != null) {
                    try {
                        if (cursor.getCount() >= 1) {
                            isExist = true;
                        } else {
                            isExist = false;
                        }
                    } catch (Exception e) {
                        isExist = false;
                    } finally {
                        cursor.close();
                        dbHelper.close();
                    }
                }

            }
        }
        return isExist;
    }

    /**
     * 清空聊天消息列表数据库
     */
    public void clearChatMsgTable() {
        // Removes every stored group message across all groups.
        synchronized (LOCK_OBJECT) {
            String sql = "DELETE FROM jiesihuo_group_msg_detail_table";
            dbHelper.getWritableDatabase().execSQL(sql);
            dbHelper.close();
        }
    }

    /**
     * 获取对应的消息列表
     * 
     * @param mid
     * @param page
     * @return
     */
    public ArrayList<DBChatMsgEntity> getChatList(String mid, int page) {
        synchronized (LOCK_OBJECT) {
            // Pages start at 1 and are taken newest first by id. For example, page 1 gives "limit
            // 0,10" and page 3 gives "limit 20,10", which means rows 21 to 30 counting back from
            // the newest.
            String sql = "select * from jiesihuo_group_msg_detail_table"
                    + " where group_mid= ? order by group_msg_detail_id desc limit " + (page - 1) * CHAT_MSG_PAGE_NUM
                    + "," + CHAT_MSG_PAGE_NUM;

            String[] selectionArgs = new String[] {
                mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);

            ArrayList<DBChatMsgEntity> tempLst = new ArrayList<DBChatMsgEntity>();
            ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
            // There is no catch block, so a read error propagates to the caller after finally has
            // closed the cursor and helper.
            try {

                // Unlike the other list readers, an empty result returns an empty list rather than
                // null.
                if (cursor == null || cursor.getCount() < 1) {
                    return tempLst;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DBChatMsgEntity entity = new DBChatMsgEntity();
                    // Fields are read by column position, and position 1 is skipped. These indexes
                    // must match the table's column order in GroupMsgDBHelper.
                    entity.setId(cursor.getInt(0));
                    entity.setSend_uid(cursor.getString(2));
                    entity.setMsg(cursor.getString(3));
                    entity.setAdd_time(cursor.getString(4));
                    entity.setType(cursor.getInt(5));
                    entity.setDistance(cursor.getString(6));
                    // A row still stored as sending is handed to the caller as failed. The stored
                    // row itself is not changed.
                    if (cursor.getInt(7) == SEND_ING) {
                        entity.setSendState(SEND_FAIL);
                    } else {
                        entity.setSendState(cursor.getInt(7));
                    }
                    entity.setLid(cursor.getString(8));
                    entity.setSend_nickname(cursor.getString(9));
                    entity.setSend_face(cursor.getString(10));
                    entity.setReadState(cursor.getInt(11));
                    tempLst.add(entity);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
                dbHelper.close();
            }

            // 查询结果为倒序，翻转为正序
            if (tempLst.size() > 0) {
                // The query returns rows newest first, so they are reversed into ascending id
                // order. For example, ids 15 down to 6 become 6 up to 15.
                for (int i = tempLst.size() - 1; i >= 0; i--) {
                    entityList.add(tempLst.get(i));
                }
            }

            return entityList;
        }
    }

    /**
     * 根据lid和mid获取某一条消息
     * 
     * @param lid
     * @param mid
     */
    public DBChatMsgEntity getCurrChatEntity(String lid, String mid) {
        // Returns null when no row matches. The send state is returned as stored, with no mapping
        // of sending to failed as in getChatList.
        synchronized (LOCK_OBJECT) {
            DBChatMsgEntity entity = null;
            Trace.d(" getChatList lid:" + lid);
            String sql = "select * from jiesihuo_group_msg_detail_table where group_lid= ?  and group_mid=?";
            Trace.d("select lid:" + lid + " mid=" + mid);
            String[] selectionArgs = new String[] {
                    lid, mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
            try {
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                // Only the first matching row is turned into an entity.
                if (cursor.moveToFirst()) {
                    entity = new DBChatMsgEntity();
                    entity.setId(cursor.getInt(0));
                    entity.setSend_uid(cursor.getString(2));
                    entity.setMsg(cursor.getString(3));
                    entity.setAdd_time(cursor.getString(4));
                    entity.setType(cursor.getInt(5));
                    entity.setDistance(cursor.getString(6));
                    entity.setSendState(cursor.getInt(7));
                    entity.setLid(cursor.getString(8));
                    entity.setSend_nickname(cursor.getString(9));
                    entity.setSend_face(cursor.getString(10));
                    entity.setReadState(cursor.getInt(11));
                }
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return entity;
        }
    }

    /**
     * 获取对应群聊按id升序的前10条消息
     * 
     * @param mid
     * @return
     */
    public ArrayList<DBChatMsgEntity> getNewChatList(String mid) {
        synchronized (LOCK_OBJECT) {
            // Takes the ten lowest ids, so these are the oldest messages of the group, not the
            // newest.
            String sql = "select * from jiesihuo_group_msg_detail_table"
                    + " where group_mid= ? order by group_msg_detail_id asc limit 10";

            String[] selectionArgs = new String[] {
                mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);

            ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();

            // An empty result returns null. An exception partway through the loop is swallowed,
            // and the rows read so far are returned.
            try {
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DBChatMsgEntity entity = new DBChatMsgEntity();
                    entity.setId(cursor.getInt(0));
                    entity.setSend_uid(cursor.getString(2));
                    entity.setMsg(cursor.getString(3));
                    entity.setAdd_time(cursor.getString(4));
                    entity.setType(cursor.getInt(5));
                    entity.setDistance(cursor.getString(6));
                    entity.setSendState(cursor.getInt(7));
                    entity.setLid(cursor.getString(8));
                    entity.setSend_nickname(cursor.getString(9));
                    entity.setSend_face(cursor.getString(10));
                    entity.setReadState(cursor.getInt(11));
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
     * 返回所有的聊天列表的消息
     * 
     * @param mid
     * @return
     */
    public ArrayList<DBChatMsgEntity> getChatAllList(String mid) {
        synchronized (LOCK_OBJECT) {
            // There is no ORDER BY, so the order of the rows is whatever SQLite returns. Callers
            // can order the list with sortChatList.
            String sql = "select * from jiesihuo_group_msg_detail_table where group_mid= ?";

            String[] selectionArgs = new String[] {
                mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
            ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();

            // Returns null when the group has no rows, and a partial list if reading throws
            // partway through.
            try {
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DBChatMsgEntity entity = new DBChatMsgEntity();
                    entity.setId(cursor.getInt(0));
                    entity.setSend_uid(cursor.getString(2));
                    entity.setMsg(cursor.getString(3));
                    entity.setAdd_time(cursor.getString(4));
                    entity.setType(cursor.getInt(5));
                    entity.setDistance(cursor.getString(6));
                    entity.setSendState(cursor.getInt(7));
                    entity.setLid(cursor.getString(8));
                    entity.setSend_nickname(cursor.getString(9));
                    entity.setSend_face(cursor.getString(10));
                    entity.setReadState(cursor.getInt(11));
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
     * 获取发送失败的消息实体或正在发送的消息
     * 
     * @param mid
     */
    public ArrayList<DBChatMsgEntity> getSendFailEntity(String mid) {
        synchronized (LOCK_OBJECT) {
            // Selects rows in state 0 (failed) or 1 (sending) for the group.
            String sql = "select * from jiesihuo_group_msg_detail_table"
                    + " where group_mid= ? and (group_send_state=0 or group_send_state=1)";

            String[] selectionArgs = new String[] {
                mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
            ArrayList<DBChatMsgEntity> entityList = new ArrayList<DBChatMsgEntity>();
            // Returns null when no row matches. A read error returns the entities collected before
            // it.
            try {
                if (cursor == null || cursor.getCount() < 1) {
                    return null;
                }
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DBChatMsgEntity entity = new DBChatMsgEntity();
                    entity.setId(cursor.getInt(0));
                    entity.setSend_uid(cursor.getString(2));
                    entity.setMsg(cursor.getString(3));
                    entity.setAdd_time(cursor.getString(4));
                    entity.setType(cursor.getInt(5));
                    entity.setDistance(cursor.getString(6));
                    entity.setSendState(cursor.getInt(7));
                    entity.setLid(cursor.getString(8));
                    entity.setSend_nickname(cursor.getString(9));
                    entity.setSend_face(cursor.getString(10));
                    entity.setReadState(cursor.getInt(11));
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
     * 获取该聊天中所有含有图片的信息
     * 
     * @param mid
     * @return
     */
    public ArrayList<String> getChatPhotoList(String mid) {
        synchronized (LOCK_OBJECT) {

            // Returns only the group_msg column of type 1 rows, as stored and in table order.
            String sql = "select group_msg from jiesihuo_group_msg_detail_table"
                    + " where group_mid= ? and group_type=1";

            String[] selectionArgs = new String[] {
                mid
            };

            Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);

            ArrayList<String> photoLst = new ArrayList<String>();
            try {
                // An empty result returns null rather than an empty list.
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
     * 按ChatMsgCompare排序消息列表（启用旧版归并排序）
     * 
     * @param entityList
     */
    public void sortChatList(ArrayList<DBChatMsgEntity> entityList) {
        // Sets a system property for the whole process on each call, and it stays set after this
        // method returns.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // Sorts the caller's list in place, using the order that ChatMsgCompare defines.
        Collections.sort(entityList, new ChatMsgCompare());
    }

}
