/*
 * Android service that keeps the chat socket running and catches up on missed messages. onCreate
 * registers a connectivity receiver and a socket-state receiver, with this service as listener for
 * both, and then starts the socket through DealSocketMsg. onStart starts it again with a new
 * DealSocketMsg. The network and socket callbacks share the isNetError field and the static Utils
 * flags to decide when to shut the socket down and when to restart it. The first connect after a
 * disconnect requests missed messages over HTTP and replays them through SocketMsgFilter on a
 * worker thread.
 */
package com.welvivel.jiesihuo.msg.socket.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.utils.JsonParser;
import com.jack.utils.Trace;
import com.jack.utils.UrlHelper;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.msg.DealSocketMsg;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.entity.ChatAllMsgEntity;
import com.welvivel.jiesihuo.msg.receiver.NetWorkReceiver;
import com.welvivel.jiesihuo.msg.socket.SocketConnectReceiver;
import com.welvivel.jiesihuo.msg.socket.SocketListener;
import com.welvivel.jiesihuo.msg.socket.SocketManager;
import com.welvivel.jiesihuo.msg.socket.SocketMsgFilter;
import com.welvivel.jiesihuo.msg.tool.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ChatService
 * 极信活聊天的service，为socket通信服务
 *
 */

public class ChatService extends Service implements NetWorkReceiver.NetWorkListener, SocketListener {

	/**
	 * Returned from onBind, so bound clients reach this instance through getService1.
	 */
	private MyBinder myBinder = new MyBinder();
	private DealSocketMsg dealSocketMsg;
	private static final int TIME = 60*1000; /** 60 second login interval */
	private Timer loginTimer = null; /** timer */
	private TimerTask loginSchedule = null;/** task */
	private NetWorkReceiver networkReceiver;
	private SocketConnectReceiver socketConnectReceiver;
	/**
	 * Message codes for the handler; any other code is ignored.
	 */
	private static final int START_RECONNECT = 101;
	private static final int UPDATE_FRAGMENT = 102;
	/**
	 * Set on the first network error and cleared on reconnect or START_RECONNECT, so each outage
	 * is handled once. While it is set, onSocketInterruptConnected does not restart the socket.
	 */
	private boolean isNetError = false;
	
	
	public void MyMethod(){
		Trace.d("ChatService-->MyMethod()");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Trace.d("ChatService-->onBind()");
		return myBinder;
	}
	
	@Override
	public void onCreate() {
		Trace.d("ChatService-->onCreate()");
		super.onCreate();
		createSocketReconn();
	}
	
	/**
	 * The no-argument Handler uses the looper of the thread that builds the service, which for a
	 * Service is the main thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			/** 发重连的广播 */
			case START_RECONNECT:
				// The flag is cleared before the shutdown action is broadcast; the
				// socketConnectReceiver registered in createSocketReconn listens for that action.
				isNetError = false;
				sendBroadcast(new Intent("com.welvivel.jiesihuo.socket.shutdown"));
				break;
			/** 刷新界面UI的广播 */
			case UPDATE_FRAGMENT:
				Intent intent = new Intent("com.welvivel.jiesihuo.refresh_ui");
				sendBroadcast(intent); /** 刷新好友列表聊天状态UI */
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	public void onNetWorkReconn() {
		// Acts only after a recorded error, so connectivity broadcasts while online do not restart
		// the socket; nothing starts if dealSocketMsg is still null.
		if(isNetError){
			isNetError = false;
			if(dealSocketMsg != null){
				dealSocketMsg.startSocket();
			}
		}
	}

	@Override
	public void onNetWorkError() {
		// Two error callbacks in a row shut the socket down once. Clearing the connected flag lets
		// the next onSocketConnected sync.
		if(!isNetError){
			isNetError = true;
			Utils.isSocketConnected = false;
			SocketManager.getInstance(this).shutdown();
		}
	}

	@Override
	public void onSocketConnected() {
		// The flag is checked before it is set to true, so only a change from disconnected to
		// connected syncs. Repeated connect callbacks do not sync again.
		if (!Utils.isSocketConnected) {
			loadSyncData();
		}
		
		Utils.isSocketConnected = true;
		Utils.isSocketLogin = false;
	}

	@Override
	public void onSocketInterruptConnected() {
		// Ignored while isAgainLogin is set. During a network outage the socket is only marked
		// lost, and onNetWorkReconn restarts it later.
		if (!Utils.isAgainLogin) {
			Utils.isSocketConnected = false;
			if (!isNetError) {
				
				SocketManager.getInstance(this).shutdown();
				
				if(dealSocketMsg != null){
					dealSocketMsg.startSocket();
				}
			}
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Trace.d("ChatService-->onStartCommand()");
		// super.onStartCommand calls onStart below, where each start request restarts the socket.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Trace.d("ChatService-->onStart()");
		super.onStart(intent, startId);
		Utils.isExitLogin = false;
		// Replaces the instance made in createSocketReconn, so a service that is both created and
		// started calls startSocket twice.
		dealSocketMsg = new DealSocketMsg();
		dealSocketMsg.setNotifyContext(this);
		dealSocketMsg.startSocket();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Trace.d("ChatService-->onUnbind()");
		return super.onUnbind(intent);
	}
	
	
	@Override
	public void onDestroy() {
		Trace.d("ChatService-->onDestroy()");
		// Undoes both registrations made in createSocketReconn, which onCreate always runs.
		unregisterReceiver(networkReceiver);
		unregisterReceiver(socketConnectReceiver);
		super.onDestroy();
		stopForeground(true);
	}

	public class MyBinder extends Binder{
		
		public ChatService getService1(){
			return ChatService.this;
		}
	}
	
	/**
	 * True from the start of a request until the replay thread finishes or the request fails. This
	 * lets overlapping connects issue at most one sync.
	 */
	private boolean isLoadSyncData = false;
	/**
	 * 等待极信活聊天Socket连接成功后，开始同步极信活消息
	 * 根据当前用户id和服务器时间进行同步
	 */
	private void loadSyncData() {
		if (!isLoadSyncData) { /** 同步进行中时不重复请求 */
			isLoadSyncData = true;
			// The uid is parsed as an int, so a non-numeric uid throws NumberFormatException. The
			// stored server time for that user is built into the sync URL.
			String serverTime = DBChatLstManager.getInstance().getChatServerTime(Integer.parseInt(JieSiHuoApplication.getUserInfo().getUid()));
			RequestInformation info = new RequestInformation(UrlHelper.getSyncChatMsg(serverTime), "GET");
			Trace.d("sync chat data:"+UrlHelper.getSyncChatMsg(serverTime));
			info.setCallback(new JsonCallback<ChatAllMsgEntity>() {

				@Override
				public void onCallback(ChatAllMsgEntity callback) {
					dealSyncData(callback);
				}

				@Override
				public void onFailure(AppException abortException) {
					// Clears the guard on failure so a later connect can retry.
					isLoadSyncData = false;
				}
			}.setReturnType(ChatAllMsgEntity.class));
			info.execute();
		}
	}
	
	private void dealSyncData(final ChatAllMsgEntity callback) {
		new Thread(){

			@Override
			public void run() {
				Trace.d("同步的消息："+JsonParser.serializeToJson(callback));
				// Only a stat of 200 with a non-null list is replayed; any other reply is dropped,
				// but the guard is still cleared below.
				if (callback != null && callback.getStat() == 200 
						&& callback.getList() != null) {
					DealSocketMsg dealMsg = new DealSocketMsg();
					dealMsg.setNotifyContext(ChatService.this);
					SocketMsgFilter msgFilter = new SocketMsgFilter(null, dealMsg);
					// A separate DealSocketMsg handles the replay, and setNotification gets false
					// and the list size before any item is filtered.
					dealMsg.setNotification(false,callback.getList().size());
					for(int i = 0; i < callback.getList().size(); i++){
						// Each synced item is turned back into JSON text because filterMsg takes a
						// string.
						msgFilter.filterMsg(JsonParser.serializeToJson(callback.getList().get(i)));
					}
				}
				
				// Reset only after the loop, so a connect during replay does not start a second
				// sync.
				isLoadSyncData = false;
			}
			
		}.start();
		
	}
	
	
	private void createSocketReconn() {
		Utils.isAgainLogin = false;
		
		networkReceiver = new NetWorkReceiver();
		// This service is the NetWorkListener, so connectivity changes reach onNetWorkError and
		// onNetWorkReconn.
		networkReceiver.setListener(this);
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter2);
		
		socketConnectReceiver = new SocketConnectReceiver();
		socketConnectReceiver.setListener(this);
		IntentFilter intentFilter = new IntentFilter();
		// The same shutdown action the handler broadcasts on START_RECONNECT.
		intentFilter.addAction("com.welvivel.jiesihuo.socket.shutdown");
		intentFilter.addAction("com.welvivel.jiesihuo.socket.connect");
		registerReceiver(socketConnectReceiver, intentFilter);
		
		// 广播接收器注册后再连接，连接成功的广播才不会丢失
		dealSocketMsg = new DealSocketMsg();
		dealSocketMsg.setNotifyContext(this);
		dealSocketMsg.startSocket();
	}
	
}
