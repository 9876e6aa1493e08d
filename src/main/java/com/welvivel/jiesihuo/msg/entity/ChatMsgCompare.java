/*
 * Orders chat messages by add_time ascending, parsing each time string as a long; messages with no
 * time sort first.
 */
package com.welvivel.jiesihuo.msg.entity;

import java.util.Comparator;

/**
 * 聊天消息按照时间升序排序
 */
public class ChatMsgCompare implements Comparator<DBChatMsgEntity> {
    @Override
    public int compare(DBChatMsgEntity lhs, DBChatMsgEntity rhs) {
        if (lhs.getAdd_time()!=null && rhs.getAdd_time()!=null) {
            // E.g. "200" vs "150" gives 1, so "150" sorts first; equal times reach the last line
            // and give 0.
            if (Long.parseLong(lhs.getAdd_time()) > Long.parseLong(rhs.getAdd_time())) {
                return 1;
            } else if (lhs.getAdd_time()!=null && rhs.getAdd_time()!=null) {
                if (Long.parseLong(lhs.getAdd_time()) < Long.parseLong(rhs.getAdd_time())) {
                    return -1;
                }
            }
        }
        // 没有时间的视为最早
        return lhs.getAdd_time() == null ? (rhs.getAdd_time() == null ? 0 : -1) : (rhs.getAdd_time() == null ? 1 : 0);
    }
}
