/*
 * Callback for opening a chat photo, given its photo message string.
 */
package com.welvivel.jiesihuo.msg.listener;

public interface BrowsePhotoListener {

	/**
	 * 浏览聊天图片
	 */
	void onBrowseChatPhoto(String photoMsg);
}
