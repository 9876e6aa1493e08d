/*
 * Activity that hosts MsgFragment and keeps two badges up to date. initializeData broadcasts the
 * socket start action and registers two receivers: one for message-total and new-visitor updates,
 * one for socket connect and interrupt events. It then refreshes both badges and, when opened with
 * chat extras, opens that chat. Socket state reaches the fragment through onUpdateReciverMsgState,
 * both from the receiver callbacks and from the static Utils.isSocketConnected flag on each
 * resume. Both receivers are unregistered in onDestroy.
 */
package com.welvivel.jiesihuo.home;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.BaseFragmentActivity;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.ChatMsgActivity;
import com.welvivel.jiesihuo.msg.GroupChatMsgActivity;
import com.welvivel.jiesihuo.msg.MsgFragment;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.receiver.StartSocketReceiver;
import com.welvivel.jiesihuo.msg.receiver.UpdateChatMsgTotalReceiver;
import com.welvivel.jiesihuo.msg.socket.SocketConnectReceiver;
import com.welvivel.jiesihuo.msg.socket.SocketListener;
import com.welvivel.jiesihuo.msg.tool.Utils;

/**
 * 首页：显示消息列表，启动聊天服务
 */
public class JieSiHuoHomeActivity extends BaseFragmentActivity implements
		UpdateChatMsgTotalReceiver.UpdateChatMsgTotalListener, SocketListener {
	private MsgFragment msgFragment;
	private TextView msgTotalTv;
	private TextView newVistorTv;
	private UpdateChatMsgTotalReceiver totalReceiver;
	private SocketConnectReceiver socketConnectReceiver;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_home);
	}

	@Override
	protected void initializeViews() {
		msgTotalTv = (TextView) findViewById(R.id.msgTotalTv);
		newVistorTv = (TextView) findViewById(R.id.newVistorTv);
		msgFragment = new MsgFragment();
		// onResume and the socket callbacks use msgFragment without a null check, so this must run
		// before them.
		getSupportFragmentManager().beginTransaction().add(R.id.homeContent, msgFragment).commit();
	}

	@Override
	protected void initializeData() {
		sendBroadcast(new Intent(StartSocketReceiver.INTENT_START_SOCKET_RECEIVER_ACTION));

		totalReceiver = new UpdateChatMsgTotalReceiver();
		totalReceiver.setListener(this);
		IntentFilter totalFilter = new IntentFilter();
		totalFilter.addAction(UpdateChatMsgTotalReceiver.UPDATE_CHAT_MSG_TOTAL);
		totalFilter.addAction(UpdateChatMsgTotalReceiver.SHOW_NEW_VISTOR);
		registerReceiver(totalReceiver, totalFilter);

		socketConnectReceiver = new SocketConnectReceiver();
		socketConnectReceiver.setListener(this);
		IntentFilter socketFilter = new IntentFilter();
		socketFilter.addAction(SocketConnectReceiver.SUCC_CONNECT);
		socketFilter.addAction(SocketConnectReceiver.INTERRUP_CONNECT);
		registerReceiver(socketConnectReceiver, socketFilter);

		// Both refreshes read msgTotalTv and newVistorTv, so initializeViews must have run before
		// this.
		onUpdateChatMsgTotal();
		onShowVisotr();
		// 从通知栏打开时进入对应的聊天
		String mid = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		DBChatLstEntity entity = (DBChatLstEntity) getIntent().getSerializableExtra("INTENT_FRIEND_USERINFO_KEY");
		// Both extras are required; a notification intent that carries only one opens no chat. A
		// chatType of 1 goes to the group chat screen, and any other value goes to the single chat
		// screen.
		if (mid != null && entity != null) {
			Trace.d("open chat from notification mid:" + mid);
			if (entity.getChatType() == 1) {
				GroupChatMsgActivity.startChatMsgActivity(this, mid, entity);
			} else {
				ChatMsgActivity.startChatMsgActivity(this, mid, entity);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		msgFragment.onUpdateReciverMsgState(Utils.isSocketConnected);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException if initializeData did not register
		// these receivers first.
		unregisterReceiver(totalReceiver);
		unregisterReceiver(socketConnectReceiver);
	}

	@Override
	public void onUpdateChatMsgTotal() {
		// Signed out counts as 0. For example, a total of 3 shows "3" and makes the badge visible,
		// while 0 or less clears the text and hides the badge with GONE.
		int total = JieSiHuoApplication.getUserInfo() == null ? 0
				: DBChatLstManager.getInstance().getChatRoomAllMsgTotal(JieSiHuoApplication.getUserInfo().getUid());
		msgTotalTv.setText(total > 0 ? total + "" : "");
		msgTotalTv.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onShowVisotr() {
		// Reads only the static Utils.isShowNewVistor flag, not any data from the broadcast.
		newVistorTv.setVisibility(Utils.isShowNewVistor ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSocketConnected() {
		msgFragment.onUpdateReciverMsgState(true);
	}

	@Override
	public void onSocketInterruptConnected() {
		msgFragment.onUpdateReciverMsgState(false);
	}
}
