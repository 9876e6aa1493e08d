/*
 * Process-wide entry point that owns one SocketService, created on the first getInstance call.
 * startSocket configures and connects it, sendMsg forwards text only while both shared Utils flags
 * are set, and shutdown stops it. All three are synchronized on the manager.
 */
package com.welvivel.jiesihuo.msg.socket;

import android.content.Context;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.msg.tool.Utils;

public class SocketManager {
	private static SocketManager instance;
	private SocketService mSocketWorker;

	public static SocketManager getInstance(Context mContext) {
		if (instance == null) {
			instance = new SocketManager(mContext);
		}
		return instance;
	}

	private SocketManager(Context mContext) {
		if (mSocketWorker == null){
			mSocketWorker = new SocketService(mContext);
		}
	}
 	public synchronized void startSocket(OnMsgReceiveListener onMsgReceiveListener, String host, int port, String validate) {
 		Trace.d("开始连接   startSocket");
		// A null host or port 0 skips both config and connect, so any earlier configuration stays
		// in place.
		if(host!=null && port!=0){
			Trace.d("startSocket validate set:"+(validate!=null));
			mSocketWorker.config(onMsgReceiveListener, host, port, validate);
			mSocketWorker.connect();	
		}else{
			Trace.d("startSocket host 为空");
		}
	}
	public synchronized void sendMsg(String msg){
		if(msg!=null && mSocketWorker!=null && Utils.isSocketLogin && Utils.isSocketConnected){
			Trace.d("send msg:"+msg);
			mSocketWorker.send(msg);
		}else{
			// Clearing isSocketLogin here while disconnected keeps later sends blocked until some
			// other code sets the flag again.
			if (mSocketWorker==null || !Utils.isSocketConnected){
				Trace.d("mSockeetworker is null");
				Utils.isSocketLogin = false;
			}
			Trace.d("isSocketLogin is："+Utils.isSocketLogin+" isSocketConnected:"+Utils.isSocketConnected);
		}
	}
	public synchronized void shutdown(){
		mSocketWorker.shutdown();
	}
}
