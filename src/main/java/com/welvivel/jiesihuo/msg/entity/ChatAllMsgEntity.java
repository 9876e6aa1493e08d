/*
 * Holds the list of socket private-chat entities returned by the message interface, on top of the
 * common fields inherited from BaseEntity.
 */
package com.welvivel.jiesihuo.msg.entity;

import com.welvivel.jiesihuo.BaseEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketPrivEntity;

import java.util.ArrayList;

/**
 * 消息接口的总实体类
 */
public class ChatAllMsgEntity extends BaseEntity {

    private ArrayList<SocketPrivEntity> list;

    public ArrayList<SocketPrivEntity> getList() {
        return list;
    }

    public void setList(ArrayList<SocketPrivEntity> list) {
        this.list = list;
    }
}
