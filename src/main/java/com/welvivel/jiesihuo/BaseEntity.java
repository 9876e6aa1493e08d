/*
 * Holds the stat code and msg text that server responses share; a stat of 200 marks success.
 */
package com.welvivel.jiesihuo;

/**
 * 服务器返回的基础实体：stat为200时成功，否则msg为错误信息
 */
public class BaseEntity {
	private int stat;
	private String msg;

	public int getStat() {
		return stat;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
