/*
 * Orders recent conversations by last time descending, parsing each time string as a long;
 * conversations with no time sort last.
 */
package com.welvivel.jiesihuo.msg.entity;

import java.util.Comparator;

/**
 * 最近联系人按照时间先后顺序进行排序
 */
public class ConversaCompare implements Comparator<DBChatLstEntity> {
    @Override
    public int compare(DBChatLstEntity lhs, DBChatLstEntity rhs) {
        if (lhs.getLstTime() != null && rhs.getLstTime() != null) {
            // E.g. "200" vs "150" gives -1, so "200" comes first; equal times reach the last line
            // and give 0.
            if (Long.parseLong(lhs.getLstTime()) > Long.parseLong(rhs.getLstTime())) {
                return -1;
            } else if (lhs.getLstTime() != null && rhs.getLstTime() != null) {
                if (Long.parseLong(lhs.getLstTime()) < Long.parseLong(rhs.getLstTime())) {
                    return 1;
                }
            }
        }
        // 没有时间的视为最早
        return lhs.getLstTime() == null ? (rhs.getLstTime() == null ? 0 : 1) : (rhs.getLstTime() == null ? -1 : 0);
    }
}
