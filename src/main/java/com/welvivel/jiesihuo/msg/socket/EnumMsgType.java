package com.welvivel.jiesihuo.msg.socket;

/**
 * Constant names are the wire "type" strings, so renaming one changes the protocol.
 */
public enum EnumMsgType {
	login,// 登录
	quit,// 退出
	heart,// 心跳
	enter,// 进入聊天
	out,//退出聊天
	reconn,
	priv,//私聊
	group,//群发私信
	radar,
	radarlist,
	read,//阅读私信
	upread,//上次阅读
	visit,//访问用户
	synctime,
	kickout,
	emailauth,
	vip,
	credit,
	updateprofile,
	dates
}
