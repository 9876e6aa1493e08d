/*
 * Parses one decoded frame as JSON, routes it by its "type" field and delivers the resulting
 * entity to the listener. With a Handler, heart frames only reset the heartbeat counter, and
 * "error" frames become a prompt broadcast. Other types are deserialized and posted to the
 * Handler's thread. Without a Handler, every type is deserialized and delivered on the calling
 * thread. Unmapped types and unparsable text are dropped.
 */
package com.welvivel.jiesihuo.msg.socket;

import android.content.Intent;
import android.os.Handler;

import com.jack.utils.JsonParser;
import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.socket.entity.BaseSocketEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMsgFilter {
	private Handler mHandler;
	private OnMsgReceiveListener onMsgReceiveListener;

	public SocketMsgFilter(Handler mHandler,OnMsgReceiveListener onMsgReceiveListener) {
			this.mHandler = mHandler;
			this.onMsgReceiveListener = onMsgReceiveListener;
	}

	/**
	 * {"type":"enter","data":{"nickname":"wx:example_user"}}
	 * @param content
	 */
	public void filterMsg(String content) {
		if (content != null && content.trim().length() > 0) {
			Trace.d("filterMsg content:"+content);
			JSONObject temp;
			try {
				temp = new JSONObject(content);
				String type = temp.optString("type");
				// Without a Handler, heart and error frames also go through the type table. Heart
				// becomes a SocketHeartEntity, while error has no entry and is dropped.
				if (mHandler == null) {
					deserializeSocket(
							MsgTypeContainer.getInstance().getTargetClass(
									type), content);
				} else if (EnumMsgType.heart.name().equals(type)) {
					Trace.d("服务器 heart data");
					// Message 100 makes SocketService's handler set heartCount back to 0, so a
					// server heart reply stops the heartbeat thread from closing the socket.
					mHandler.sendEmptyMessage(100);
				} else if ("error".equals(type)) {
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.msg.prompt");
					intent.putExtra("INTENT_ERROR_MSG_KEY",
							temp.optString("msg"));
					JieSiHuoApplication.mContext.sendBroadcast(intent);
				} else {
					deserializeSocket(MsgTypeContainer.getInstance().getTargetClass(type), content);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void deserializeSocket(Class<? extends BaseSocketEntity> clz, String json){
		if(clz!=null){
			BaseSocketEntity entity = JsonParser.deserializeByJson(json, clz);
			if(entity!=null){
				postMsg(entity, json);
			}
		}
	}

	private void postMsg(final BaseSocketEntity entity, final String content) {
		if(mHandler==null){
			onMsgReceiveListener.onMsgReceived(entity, content);
		}else{
			mHandler.post(new Runnable() {
				public void run() {
					onMsgReceiveListener.onMsgReceived(entity, content);
				}
			});
		}
	}

}
