/*
 * Socket message entity carrying an id, a nickname and the two integers recv and plus, added
 * through plain getters and setters to the fields inherited from BaseSocketEntity.
 */
package com.welvivel.jiesihuo.msg.entity;

import com.welvivel.jiesihuo.msg.socket.entity.BaseSocketEntity;

public class DatesSocketEntity extends BaseSocketEntity {

    private int id;
    private int recv;
    private int plus;
    private String nickname;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRecv() {
        return recv;
    }

    public void setRecv(int recv) {
        this.recv = recv;
    }

    public int getPlus() {
        return plus;
    }

    public void setPlus(int plus) {
        this.plus = plus;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
