/*
 * Callbacks for the message list page, invoked by UpdateMsgFragmentReciever: update a conversation
 * row, its send state or the unread total, or refresh the whole page.
 */
package com.welvivel.jiesihuo.msg.listener;

import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;

public interface UpdateMsgFragmentListener {

	// 修改消息主页面的数据;
	void onUpdateMsgFragment(DBChatLstEntity mdb_chatlst_entity);

	// 修改消息主页面 接收到消息之后 修改消息的发送状态;
	void onUpdateSendState(DBChatLstEntity mdb_chatlst_entity);

	// 刷新fragment界面
	void onRefreshFragmentUI();

	// 修改消息主页面的未读消息总数;
	public void onUpdateNewMsgTotalUI(DBChatLstEntity mdb_chatlst_entity);
}
