package com.welvivel.jiesihuo.msg.listener;

/**
 * Receives an int resource ID for the chosen emotion image, not the image itself.
 */
public interface EmotionMenuListener {

	/**
	 * 表情菜单选择监听器
	 * 
	 * @param drawableId
	 *            表情图片;
	 */
	void onEmotionDrawableId(int drawableId);
}
