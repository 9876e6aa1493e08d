/*
 * Two callbacks, each given a chat message entity, that start or stop that message's image
 * animation.
 */
package com.welvivel.jiesihuo.msg.audio.listener;

import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

/** 
 * 类说明  ：边播放音频 边改变 图片
 */
public interface ChatAudioListener {
    public void onStopPlayImgAnimation(DBChatMsgEntity messageInfo);
    public void onStartPlayImgAnimation(DBChatMsgEntity messageInfo);
}
