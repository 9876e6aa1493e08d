/*
 * Receives decoded socket messages, routes them by type, and turns private and group chat messages
 * into rows in the local conversation list and message tables, followed by broadcast intents that
 * tell screens to refresh. startSocket hands this object to SocketManager as the listener, so
 * incoming messages reach onMsgReceived. Chat handling splits on whether the message carries a
 * lid: without one it comes from someone else and is deduplicated, stored, counted as unread and
 * possibly shown as a system notification; with one it is the server's echo of the user's own
 * send, which marks the stored send state as successful. A counter compared with syncMsgSize
 * decides when a batch of synced messages is done, at which point the stored server time is sent
 * back and a refresh broadcast goes out. Separate paths show modal dialogs for kickout and
 * login-elsewhere messages, and asynchronous HTTP lookups fill in missing avatars and names after
 * the conversation row is stored.
 */
package com.welvivel.jiesihuo.msg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.lib.net.callback.StringCallback;
import com.jack.utils.JsonParser;
import com.jack.utils.MobileConfig;
import com.jack.utils.Trace;
import com.jack.utils.UrlHelper;
import com.welvivel.jiesihuo.ActivityStackManager;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.home.JieSiHuoHomeActivity;
import com.welvivel.jiesihuo.home.MainActivity;
import com.welvivel.jiesihuo.login.LoginActivity;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.entity.MsgAllUserInfoEntity;
import com.welvivel.jiesihuo.msg.socket.EnumMsgType;
import com.welvivel.jiesihuo.msg.socket.OnMsgReceiveListener;
import com.welvivel.jiesihuo.msg.socket.SocketManager;
import com.welvivel.jiesihuo.msg.socket.entity.BaseSocketEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketGroupEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketPrivEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketReadEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketSyncTimeEntity;
import com.welvivel.jiesihuo.msg.tool.SharedPreferenceTool;
import com.welvivel.jiesihuo.msg.tool.Utils;
import com.welvivel.jiesihuo.views.CustomDialog;
import com.welvivel.jiesihuo.views.CustomDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance sync state (count, syncMsgSize) and the context used for broadcasts,
 * notifications and SocketManager lookups; the other state it reads and writes lives in static
 * fields of Utils and JieSiHuoApplication and in singleton DB managers.
 */
public class DealSocketMsg implements OnMsgReceiveListener {
	/**
	 * When false, incoming chat messages are still stored but produce no system notification and
	 * no fragment_ui broadcast; starts true.
	 */
	private boolean isNotification = true;
	/**
	 * Messages seen since the last completed sync batch; raised only while syncMsgSize is positive
	 * and reset to 0 in the priv and group branches once it equals syncMsgSize.
	 */
	private int count;
	/**
	 * Expected size of the current sync batch. With 0, count stays 0, so the equality check in the
	 * chat branches holds for every chat message and each one triggers a synctime reply and a
	 * refresh broadcast.
	 */
	private int syncMsgSize;
	/**
	 * Must be set through setNotifyContext before messages arrive, because the sync-complete
	 * broadcasts, startNotification and loadFriendUserInfo use it directly; most other broadcasts
	 * are skipped when it is null.
	 */
	private Context notifyContext;
	private static final int NOTICE_COUNT = 5;

	public DealSocketMsg() {
	}

	/**
	 * count is left as is here, so the batch counts as complete when the running count equals the
	 * new size.
	 */
	public void setNotification(boolean isNotification, int syncMsgSize) {
		this.isNotification = isNotification;
		this.syncMsgSize = syncMsgSize;
	}

	public void setNotifyContext(Context notifyContext) {
		this.notifyContext = notifyContext;
	}

	@Override
	public void onMsgReceived(BaseSocketEntity entity, String content) {
		if (syncMsgSize > 0) {
			count++;
		}
		// Entities are cast to their concrete subclass inside the matching branch or in
		// dealPrivChat and dealGroupChat, so each type must arrive as the matching entity class;
		// unlisted types fall to default and are ignored.
		switch (entity.getType()) {
		case login:
			// A login reply marks the socket both connected and logged in through shared static
			// flags in Utils.
			Utils.isSocketConnected = true;
			Utils.isSocketLogin = true;
			Trace.d("登录 content:" + content);
			break;
		case quit:
			Trace.d("退出 " + " content:" + content);
			break;
		case enter:
			Trace.d("进入 " + " content:" + content);
			break;
		case out:
			Trace.d("退出 " + " content:" + content);
			break;
		case reconn:
			// The flag is set before the dialog, so it holds even when no activity is available to
			// show it.
			Utils.isAgainLogin = true;
			Trace.d("多点登录 " + " content:" + content);
			showAgainLoginDialog();
			break;
		case priv:
			// While NO_MSG_RECIEVED_KEY is true (default false), private messages are dropped
			// entirely: nothing is stored and the batch check is skipped, though count was already
			// raised above.
			if (!SharedPreferenceTool.getInstance().getBoolean(
					SharedPreferenceTool.NO_MSG_RECIEVED_KEY, false)) {
				Trace.d("priv content:" + content);
				dealPrivChat(entity);
				// Batch completion check, traced on onMsgReceived; the logged time and
				// sendSyncTime both parse the current user's uid, so a logged-in user with a
				// numeric uid is required here.
				if (count == syncMsgSize) {
					Trace.d("同步到 count:"
							+ syncMsgSize
							+ " 同步时间："
							+ DBChatLstManager
									.getInstance()
									.getChatServerTime(
											Integer.parseInt(JieSiHuoApplication
													.getUserInfo().getUid())));
					count = 0;
					// The server time is reported before the refresh broadcast goes out.
					sendSyncTime();
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.refresh_ui");
					notifyContext.sendBroadcast(intent);
				} else {
					Trace.d("count:" + count + " syncMsgSize:" + syncMsgSize);
				}
			}
			break;
		case group:
			// Same preference gate and batch check as the priv branch, with storage done by
			// dealGroupChat.
			if (!SharedPreferenceTool.getInstance().getBoolean(
					SharedPreferenceTool.NO_MSG_RECIEVED_KEY, false)) {
				Trace.d("group content:" + content);
				dealGroupChat(entity);
				if (count == syncMsgSize) {
					Trace.d("同步到 count:"
							+ syncMsgSize
							+ " 同步时间："
							+ DBChatLstManager
									.getInstance()
									.getChatServerTime(
											Integer.parseInt(JieSiHuoApplication
													.getUserInfo().getUid())));
					count = 0;
					sendSyncTime();
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.refresh_ui");
					notifyContext.sendBroadcast(intent);
				} else {
					Trace.d("count:" + count + " syncMsgSize:" + syncMsgSize);
				}
			}
			break;
		case read:
			Trace.d("read content:" + content);
			// The conversation id is built from recv and uid in the same order dealPrivChat uses,
			// so it matches the mid under which that private chat was stored.
			SocketReadEntity readEntity = (SocketReadEntity) entity;
			String chatId = Utils.getChatMid(readEntity.getRecv() + "",
					readEntity.getUid() + "");
			// The row is marked read in the database first, then the cached row is reloaded so the
			// broadcast entity carries SEND_SUCC, ALREADY_READ and the receiver as sender.
			DBChatLstManager.getInstance().updateReadState(chatId,
					JieSiHuoApplication.getUserInfo().getUid());
			DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
					.getCacheEntity(chatId,
							JieSiHuoApplication.getUserInfo().getUid());
			// With no cached row, no read_state_fragment broadcast is sent, but the message rows
			// below are still updated.
			if (chatRoomEntity != null) {
				chatRoomEntity.setMid(chatId);
				chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
				chatRoomEntity.setIs_read(MsgDetailDBManager.ALREADY_READ);
				chatRoomEntity.setSendUid(readEntity.getRecv());
				Trace.d("用户 已经读取了 sendstate  sdfsf send succ");

				Intent intent = new Intent(
						"com.welvivel.jiesihuo.update.read_state_fragment");
				intent.putExtra(
						"RECEIVER_UPDATE_READ_ENTITY",
						chatRoomEntity);
				if (notifyContext != null) {
					notifyContext.sendBroadcast(intent);
				}
			}
			// Message rows of this conversation get their read state updated; the read_state
			// broadcast that follows carries no extras.
			MsgDetailDBManager.getInstance().updatePartReadState(chatId);
			if (notifyContext != null) {
				Intent intent = new Intent(
						"com.welvivel.jiesihuo.update.read_state");
				notifyContext.sendBroadcast(intent);
			}
			break;
		case visit:
			// The flag stays set in Utils after the broadcast, so it is visible to code that runs
			// later even when no receiver is registered.
			Utils.isShowNewVistor = true;
			if (notifyContext != null) {
				Intent intent = new Intent(
						"com.welvivel.jiesihuo.new.vistor");
				notifyContext.sendBroadcast(intent);
			}
			break;
		case kickout:
			// The server's msg text becomes the dialog body.
			SocketKickoutEntity kickoutEntity = (SocketKickoutEntity) entity;
			showKickoutDialog(kickoutEntity.getMsg());
			break;
		default:

			break;
		}
	}

	/**
	 * Reports the stored chat server time for the current user back to the server as a synctime
	 * message. The own-send echo paths write that time through updateChatServerTime; the JSON goes
	 * out through the SocketManager instance for notifyContext. Both fields are parsed from the
	 * user's uid, so a logged-in user with a numeric uid is required.
	 */
	private void sendSyncTime() {
		SocketSyncTimeEntity entity = new SocketSyncTimeEntity();
		entity.setTime(DBChatLstManager.getInstance().getChatServerTime(
				Integer.parseInt(JieSiHuoApplication.getUserInfo().getUid())));
		entity.setUid(Integer.parseInt(JieSiHuoApplication.getUserInfo()
				.getUid()));
		entity.setType(EnumMsgType.synctime);
		SocketManager.getInstance(notifyContext).sendMsg(
				JsonParser.serializeToJson(entity));
	}

	/**
	 * Posts a system notification for one stored conversation row unless NEW_MSG_NOTICE_KEY is
	 * false (default true). Every call uses notification id 100, so each one replaces the previous
	 * one rather than stacking.
	 */
	private void startNotification(DBChatLstEntity entity, String mid) {
		if (SharedPreferenceTool.getInstance().getBoolean(
				SharedPreferenceTool.NEW_MSG_NOTICE_KEY, true)) {
			Trace.d("socket isapponforeground:"
					+ Utils.isAppOnForeground(notifyContext) + " activity:");

			NotificationManager mNotifMan = (NotificationManager) notifyContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = null;
			// With no tracked activity, a tap opens the home screen carrying the mid and row;
			// otherwise it opens the chat screen directly, the group one when chatType is 1, as
			// dealGroupChat sets it.
			if (ActivityStackManager.getInstance().getCurrentActivity() == null) {
				intent = new Intent(notifyContext, JieSiHuoHomeActivity.class);
				intent.putExtra("INTENT_MSG_ID_KEY", mid);
				intent.putExtra("INTENT_FRIEND_USERINFO_KEY",
						entity);
				Trace.d("ActivityStackManager is null");
			} else {
				Trace.d("ActivityStackManager is not null");
				if (entity.getChatType() == 1) {
					intent = new Intent(notifyContext,
							GroupChatMsgActivity.class);
				} else {
					intent = new Intent(notifyContext, ChatMsgActivity.class);
				}
				intent.putExtra("INTENT_MSG_ID_KEY", mid);
				intent.putExtra("INTENT_FRIEND_USERINFO_KEY",
						entity);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent for the
			// same target activity and replaces its extras, so a tap opens the conversation passed
			// in the latest call.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					notifyContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Vibration and sound each follow their own preference, both on by default; the sound
			// is the bundled msg_sound raw resource, addressed by an android.resource URI built
			// from the package name.
			if (SharedPreferenceTool.getInstance().getBoolean(
					"VIBRATE_NOTIFY_KEY", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (SharedPreferenceTool.getInstance().getBoolean(
					"VOICE_NOTIFY_KEY", true)) {
				notification.sound = Uri.parse("android.resource://"
						+ MobileConfig.getMobileConfig(notifyContext)
								.getPackageName() + "/" + R.raw.msg_sound);
				Trace.d("msg play sound");
			}

			// A sender uid of 10000 gets a custom RemoteViews layout showing the app name and the
			// message text; any other sender gets the standard layout with a ticker line.
			if (10000 == entity
					.getSendUid()) {
				notification.icon = R.drawable.ic_launcher;
				notification.when = System.currentTimeMillis();
				final RemoteViews remoteView = new RemoteViews(
						notifyContext.getPackageName(),
						R.layout.city_love_nofication);
				remoteView.setImageViewResource(R.id.notificationIcon,
						R.drawable.ic_launcher);
				remoteView.setTextViewText(R.id.systemTitleTv,
						Utils.trans(R.string.app_name));
				remoteView.setTextViewText(R.id.systemContentNotifiTv,
						entity.getMsg());

				notification.contentView = remoteView;

				notification.contentIntent = pendingIntent;
			} else {
				notification.icon = R.drawable.ic_launcher;
				notification.when = System.currentTimeMillis();
				// The ticker joins the nickname, a fixed phrase and the text; for a group message
				// (chatType 1) it names the sender's userName instead and puts the text in
				// parentheses.
				String promptMsg = entity.getNickname() + "发来消息：" + entity.getMsg();
				if (entity.getChatType() == 1) {
					promptMsg = "群聊:"
							+ entity.getUserName() + "发来消息(" + entity.getMsg() + ")";
				}
				notification.tickerText = promptMsg;
				// The title depends on getChatRoomAllMsgTotal for the user: with 3 it is the app
				// name followed by 3 in parentheses, with 1 or 0 it is the conversation nickname.
				notification.setLatestEventInfo(
						notifyContext,
						DBChatLstManager.getInstance().getChatRoomAllMsgTotal(
								JieSiHuoApplication.getUserInfo().getUid()) > 1 ? Utils.trans(R.string.app_name) + "("
								+ DBChatLstManager.getInstance().getChatRoomAllMsgTotal(
										JieSiHuoApplication.getUserInfo().getUid())
								+ "条新消息)" : entity.getNickname(), promptMsg,
						pendingIntent);
				notification.contentIntent = pendingIntent;
			}
			mNotifMan.notify(100, notification);
		}
	}

	/**
	 * Opens the socket for the logged-in user with this object as the listener. Returns without
	 * connecting when no user is stored or once isExitLogin is set, which showAgainLoginDialog
	 * does, so reconnects stop until the flag is cleared.
	 */
	public void startSocket() {
		LoginUserEntity entity = JieSiHuoApplication.getUserInfo();
		if (entity == null || Utils.isExitLogin) {
			Trace.d("entity is null isExitLogin:" + Utils.isExitLogin);
			return;
		}
		// The whole user entity, serialized to JSON, is passed as the login validation payload.
		String loginValidate = JsonParser.serializeToJson(entity);
		Trace.d("loginValidate:" + loginValidate);
		// Falls back to a fixed host and port 8008 when either the stored ip or port is missing; a
		// present but non-numeric port makes Integer.parseInt throw NumberFormatException.
		if (entity.getSport() == null || entity.getSip() == null) {
			SocketManager.getInstance(notifyContext).startSocket(this,
					"203.0.113.33", 8008, loginValidate);
		} else {
			SocketManager.getInstance(notifyContext).startSocket(this,
					entity.getSip(), Integer.parseInt(entity.getSport()),
					loginValidate);
		}
	}

	/**
	 * Shows a non-cancelable dialog over the current activity; if there is none, or it is
	 * finishing, nothing is shown here.
	 */
	private void showKickoutDialog(String msg) {
		if (ActivityStackManager.getInstance().getCurrentActivity() != null
				&& !ActivityStackManager.getInstance().getCurrentActivity()
						.isFinishing()) {
			CustomDialog customDialog = new CustomDialog(
					ActivityStackManager.getInstance().getCurrentActivity(),
					new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							// Close type 1 clears cookies, blanks a stored string, schedules an
							// alarm that launches MainActivity at the current time, then exits the
							// tracked activities, so the app comes back up on a fresh start.
							case 1:
								JieSiHuoApplication.removeAllCookie();
								SharedPreferenceTool.getInstance().saveString(
										"JIESIHUO_phone.app100646015.twsapp.com", "");
								Intent intent = new Intent(notifyContext,
										MainActivity.class);
								PendingIntent restartIntent = PendingIntent
										.getActivity(notifyContext, 0, intent,
												Intent.FLAG_ACTIVITY_NEW_TASK);
								AlarmManager mgr = (AlarmManager) notifyContext
										.getSystemService(Context.ALARM_SERVICE);
								mgr.set(AlarmManager.RTC,
										System.currentTimeMillis(),
										restartIntent);
								ActivityStackManager.getInstance()
										.exitActivity();
								break;

							default:
								break;
							}
						}
					});
			customDialog.setCustomMessage(msg);
			customDialog.setCancelable(false);
			customDialog.setType(1);
			customDialog.show();
		}
	}

	/**
	 * Same guard as showKickoutDialog, with a fixed message text.
	 */
	private void showAgainLoginDialog() {
		if (ActivityStackManager.getInstance().getCurrentActivity() != null
				&& !ActivityStackManager.getInstance().getCurrentActivity()
						.isFinishing()) {
			CustomDialog customDialog = new CustomDialog(
					ActivityStackManager.getInstance().getCurrentActivity(),
					new CustomDialogListener() {

						@Override
						public void onDialogClosed(int closeType) {
							switch (closeType) {
							// Close type 1 sets isExitLogin, which makes startSocket return early,
							// shuts the socket down and opens LoginActivity from whichever
							// activity is current when the button is pressed.
							case 1:
								JieSiHuoApplication.removeAllCookie();
								SharedPreferenceTool.getInstance().saveString(
										"JIESIHUO_phone.app100646015.twsapp.com", "");
								Utils.isExitLogin = true;
								SocketManager.getInstance(
										JieSiHuoApplication.mContext)
										.shutdown();
								ActivityStackManager
										.getInstance()
										.getCurrentActivity()
										.startActivity(
												new Intent(
														ActivityStackManager
																.getInstance()
																.getCurrentActivity(),
														LoginActivity.class));
								break;

							default:
								break;
							}
						}
					});
			customDialog.setCustomMessage("您帐号在其它地方登录");
			customDialog.setCancelable(false);
			customDialog.setType(1);
			customDialog.show();
		}
	}

	/**
	 * Stores one private message. Incoming path: ownership check, skip if self-sent or already
	 * stored by server id, update or create the conversation row with unread plus one, then
	 * broadcast and store the message. Echo path (lid present): mark the pending own message as
	 * sent and refresh the row.
	 */
	private void dealPrivChat(BaseSocketEntity entity) {
		if (JieSiHuoApplication.getUserInfo() == null
				|| JieSiHuoApplication.getUserInfo().getUid() == null
				|| entity == null) {
			Trace.d("del priv chat user is null");
			return;
		}
		SocketPrivEntity privEntity = (SocketPrivEntity) entity;
		int mySlefUid = Integer.parseInt(JieSiHuoApplication.getUserInfo()
				.getUid());
		DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
		// A lid marks the server echo of a message this user sent, so the sender uid is forced to
		// the current user; without a lid the message must involve the current user as sender or
		// receiver.
		if (privEntity.getLid() != null) {
			privEntity.setUid(Integer.parseInt(JieSiHuoApplication
					.getUserInfo().getUid()));
		} else {
			// 收发双方都不是当前用户时忽略
			if (mySlefUid != privEntity.getRecv()
					&& mySlefUid != privEntity.getUid()) {
				Trace.d("不是属于当前用户的消息");
				return;
			}
		}
		// The read case builds the conversation id the same way, from receiver then sender.
		String mid = Utils.getChatMid(privEntity.getRecv() + "",
				privEntity.getUid() + "");
		Trace.d("msg mid:" + mid);
		if (privEntity.getLid() == null) {
			// A message without lid whose sender is the current user is skipped; only the lid echo
			// path handles own messages.
			if (mySlefUid == privEntity.getUid()) {
				Trace.d("消息重复了");
				return;
			}
			// Messages are deduplicated by server id within the conversation, so one delivered
			// twice is stored once.
			if (!MsgDetailDBManager
					.getInstance()
					.checkIsPrivChatMsg(privEntity.getId(), mid)) {
				DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
						.getCacheEntity(mid, mySlefUid + "");
				String msg = JsonParser.serializeToJson(privEntity.getData());
				if (chatRoomEntity != null) {
					Trace.d("已有列表聊天记录：");
					chatRoomEntity.setMid(mid);
					chatRoomEntity.setOwnerUid(mySlefUid);
					chatRoomEntity.setMsgType(privEntity.getMsg_type());
					// Unread becomes the stored value plus one; a new row starts at 1. The preview
					// flag passed to getShowConversationMsg is always true here, since self-sent
					// messages returned above.
					chatRoomEntity.setNewMsgTotal(DBChatLstManager.getInstance()
							.getChatRoomNewMsgTotal(mid, mySlefUid) + 1);
					chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);

					chatRoomEntity.setMsg(Utils.getShowConversationMsg(
							privEntity.getMsg_type(), privEntity.getData(),
							privEntity.getUid() != mySlefUid));
					chatRoomEntity.setSendUid(privEntity.getUid());
					chatRoomEntity.setLstTime(privEntity.getTime());
					chatRoomEntity.setSyncNetTime(privEntity.getTime());
					chatRoomEntity.setFace(privEntity.getFace());
				} else {
					Trace.d("没有列表聊天记录：");
					chatRoomEntity = new DBChatLstEntity();
					chatRoomEntity.setMid(mid);
					chatRoomEntity.setNewMsgTotal(1);
					chatRoomEntity.setNickname(privEntity.getNickname());
					chatRoomEntity.setMsgType(privEntity.getMsg_type());
					chatRoomEntity.setOwnerUid(mySlefUid);
					chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
					chatRoomEntity.setMsg(Utils.getShowConversationMsg(
							privEntity.getMsg_type(), privEntity.getData(),
							privEntity.getUid() != mySlefUid));
					chatRoomEntity.setSendUid(privEntity.getUid());
					chatRoomEntity.setLstTime(privEntity.getTime());
					chatRoomEntity.setSyncNetTime(privEntity.getTime());
					chatRoomEntity.setFace(privEntity.getFace());
				}
				// The row is stored before the avatar lookup, since loadFriendUserInfo finishes
				// asynchronously and writes face and nickname back with updateFaceAndName.
				DBChatLstManager.getInstance().insertDBLstEntity(
						chatRoomEntity);

				if (privEntity.getFace() == null
						|| privEntity.getFace().trim().length() <= 0) {
					loadFriendUserInfo(chatRoomEntity);
				}

				// The server id is stored as lid, the same value passed to checkIsPrivChatMsg
				// above.
				chatMsgEntity.setLid(privEntity.getId());
				chatMsgEntity.setType(privEntity.getMsg_type());
				chatMsgEntity.setSend_uid(privEntity.getUid() + "");
				chatMsgEntity.setAdd_time(privEntity.getTime());
				chatMsgEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
				chatMsgEntity.setMsg(msg);

				Trace.d("currMid:" + JieSiHuoApplication.currChatMid + " mid:"
						+ mid);
				// If this conversation is open (currChatMid equals mid), the message goes straight
				// to the chat screen and unread resets to 0 in memory and in the database;
				// otherwise a notification is posted when RECIVER_MSG_NOTICE_KEY (default true)
				// and isNotification both allow it.
				if (JieSiHuoApplication.currChatMid != null
						&& JieSiHuoApplication.currChatMid.equals(mid)) {
					Trace.d("别人发过来");
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.chatmsg");
					intent.putExtra("chat_entity",
							chatMsgEntity);
					if (notifyContext != null) {
						notifyContext.sendBroadcast(intent);
					}
					chatRoomEntity.setNewMsgTotal(0);
					DBChatLstManager.getInstance().updateNewMsgTotal(mid,
							mySlefUid);
				} else if (SharedPreferenceTool.getInstance()
						.getBoolean("RECIVER_MSG_NOTICE_KEY",
								true) && isNotification) {
					startNotification(chatRoomEntity, mid);
				}
				// The message row is written after the open-chat broadcast, so that receiver gets
				// the entity from the intent extra.
				MsgDetailDBManager.getInstance().insertChatMsgToDb(
						chatMsgEntity, mid);
				// fragment_ui carries the updated row and is skipped while isNotification is
				// false; the total.msg broadcast below goes out with no extras whenever a context
				// is set.
				if (isNotification) {
					Trace.d("通知 newmsgTotal：" + chatRoomEntity.getNewMsgTotal());
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.fragment_ui");
					intent.putExtra(
							"RECEIVER_CHAT_ROOM_ENTITY",
							chatRoomEntity);
					if (notifyContext != null) {
						notifyContext.sendBroadcast(intent);
					}
				}
				if (notifyContext != null) {
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.chatmsg.total.msg");
					notifyContext.sendBroadcast(intent);
				}
			}
		} else {
			// The lid identifies the local pending message; its send state is set in the database,
			// then the full entity is reloaded so the broadcast carries the stored content.
			Trace.d("自己发送消息成功 mid:" + mid);
			chatMsgEntity.setLid(privEntity.getLid());
			chatMsgEntity.setAdd_time(privEntity.getTime());
			MsgDetailDBManager.getInstance().updateSendState(
					chatMsgEntity.getLid(), mid);
			chatMsgEntity = MsgDetailDBManager.getInstance().getCurrChatEntity(
					privEntity.getLid(), mid);
			DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			JieSiHuoApplication.isRequestConverationNetData = true;
			Intent intent = new Intent(
					"com.welvivel.jiesihuo.update.chatmsg");
			intent.putExtra("chat_entity",
					chatMsgEntity);
			if (notifyContext != null) {
				notifyContext.sendBroadcast(intent);
			}

			// The own-send echoes in both chat paths are where this code writes the chat server
			// time that sendSyncTime reads.
			DBChatLstManager.getInstance().updateChatServerTime(
					privEntity.getTime() + "", mid,
					JieSiHuoApplication.getUserInfo().getUid());
			DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			// With no cached row, the broadcast below still goes out, with a null extra.
			if (chatRoomEntity != null) {
				chatRoomEntity.setMid(mid);
				chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);

				chatRoomEntity.setIs_read(MsgDetailDBManager.NO_READ);
				chatRoomEntity.setSendUid(Integer
						.parseInt(JieSiHuoApplication.getUserInfo().getUid()));
			}
			Trace.d("用户 发送成功 sendstate  sdfsf send succ but no read");

			intent = new Intent(
					"com.welvivel.jiesihuo.update.read_state_fragment");
			intent.putExtra("RECEIVER_UPDATE_READ_ENTITY",
					chatRoomEntity);
			if (notifyContext != null) {
				notifyContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Group counterpart of dealPrivChat: the conversation id comes straight from the message,
	 * there is no ownership or self-sender check, and duplicates are filtered only by server id
	 * through GroupMsgDBManger.
	 */
	private void dealGroupChat(BaseSocketEntity entity) {
		if (JieSiHuoApplication.getUserInfo() == null
				|| JieSiHuoApplication.getUserInfo().getUid() == null
				|| entity == null) {
			Trace.d("del group chat user is null");
			return;
		}
		SocketGroupEntity groupMsgEntity = (SocketGroupEntity) entity;
		int mySlefUid = Integer.parseInt(JieSiHuoApplication.getUserInfo()
				.getUid());
		DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
		if (groupMsgEntity.getLid() != null) {
			groupMsgEntity.setUid(Integer.parseInt(JieSiHuoApplication
					.getUserInfo().getUid()));
		}
		String mid = groupMsgEntity.getMid();
		Trace.d("group msg mid:" + mid);
		if (groupMsgEntity.getLid() == null) {
			if (!GroupMsgDBManger.getInstance().checkIsChatMsg(
					groupMsgEntity.getId(), mid)) {
				DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
						.getCacheEntity(mid, mySlefUid + "");
				String msg = JsonParser.serializeToJson(groupMsgEntity
						.getData());
				// chatType 1 marks the row as a group for startNotification. Group name and face
				// overwrite the row only when non-blank, so earlier values survive messages that
				// omit them; userName takes the sender's nickname.
				if (chatRoomEntity != null) {
					Trace.d("已有列表聊天记录：");
					chatRoomEntity
							.setChatType(1);
					chatRoomEntity.setMid(mid);
					chatRoomEntity.setOwnerUid(mySlefUid);
					chatRoomEntity.setMsgType(groupMsgEntity.getMsg_type());
					chatRoomEntity.setNewMsgTotal(DBChatLstManager.getInstance()
							.getChatRoomNewMsgTotal(mid, mySlefUid) + 1);
					chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
					// The sender may be the current user here, in which case the flag passed to
					// getShowConversationMsg is false.
					chatRoomEntity.setMsg(Utils.getShowConversationMsg(
							groupMsgEntity.getMsg_type(),
							groupMsgEntity.getData(),
							groupMsgEntity.getUid() != mySlefUid));
					chatRoomEntity.setSendUid(groupMsgEntity.getUid());
					chatRoomEntity.setLstTime(groupMsgEntity.getTime());
					chatRoomEntity.setSyncNetTime(groupMsgEntity.getTime());
					chatRoomEntity.setUserName(groupMsgEntity
							.getSend_nickname());
					if (groupMsgEntity.getGroup_name() != null
							&& groupMsgEntity.getGroup_name().trim().length() > 0) {
						chatRoomEntity.setNickname(groupMsgEntity
								.getGroup_name());
					}
					if (groupMsgEntity.getGroup_face() != null
							&& groupMsgEntity.getGroup_face().trim().length() > 0) {
						chatRoomEntity.setFace(groupMsgEntity.getGroup_face());
					}
				} else {
					Trace.d("没有列表聊天记录：");
					chatRoomEntity = new DBChatLstEntity();
					chatRoomEntity.setMid(mid);
					chatRoomEntity.setNewMsgTotal(1);
					chatRoomEntity.setMsgType(groupMsgEntity.getMsg_type());
					chatRoomEntity.setOwnerUid(mySlefUid);
					chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
					chatRoomEntity.setMsg(Utils.getShowConversationMsg(
							groupMsgEntity.getMsg_type(),
							groupMsgEntity.getData(),
							groupMsgEntity.getUid() != mySlefUid));
					chatRoomEntity.setSendUid(groupMsgEntity.getUid());
					chatRoomEntity.setLstTime(groupMsgEntity.getTime());
					chatRoomEntity.setSyncNetTime(groupMsgEntity.getTime());
					chatRoomEntity
							.setChatType(1);
					if (groupMsgEntity.getGroup_name() != null
							&& groupMsgEntity.getGroup_name().trim().length() > 0) {
						chatRoomEntity.setNickname(groupMsgEntity
								.getGroup_name());
					}
					chatRoomEntity.setUserName(groupMsgEntity
							.getSend_nickname());
					if (groupMsgEntity.getGroup_face() != null
							&& groupMsgEntity.getGroup_face().trim().length() > 0) {
						chatRoomEntity.setFace(groupMsgEntity.getGroup_face());
					}
				}
				DBChatLstManager.getInstance().insertDBLstEntity(
						chatRoomEntity);

				// With no face after merging, group info is fetched asynchronously; otherwise face
				// and name are written with updateFaceAndName right away.
				if (chatRoomEntity.getFace() == null
						|| chatRoomEntity.getFace().trim().length() <= 0) {
					addGroupFace(chatRoomEntity);
				} else {
					DBChatLstManager.getInstance()
							.updateFaceAndName(chatRoomEntity);
				}

				chatMsgEntity.setLid(groupMsgEntity.getId());
				chatMsgEntity.setType(groupMsgEntity.getMsg_type());
				chatMsgEntity.setSend_uid(groupMsgEntity.getUid() + "");
				chatMsgEntity.setAdd_time(groupMsgEntity.getTime());
				chatMsgEntity.setSendState(GroupMsgDBManger.SEND_SUCC);
				chatMsgEntity.setMsg(msg);
				// Each group message row also keeps its sender's avatar and nickname, since many
				// senders share one conversation.
				chatMsgEntity.setSend_face(groupMsgEntity.getSend_face());
				chatMsgEntity.setSend_nickname(groupMsgEntity.getSend_nickname());

				Trace.d("currMid:" + JieSiHuoApplication.currChatMid + " mid:"
						+ mid);
				// Same open-chat versus notification choice as in dealPrivChat.
				if (JieSiHuoApplication.currChatMid != null
						&& JieSiHuoApplication.currChatMid.equals(mid)) {
					Trace.d("别人发过来");
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.chatmsg");
					intent.putExtra("chat_entity",
							chatMsgEntity);
					if (notifyContext != null) {
						notifyContext.sendBroadcast(intent);
					}

					chatRoomEntity.setNewMsgTotal(0);
					DBChatLstManager.getInstance().updateNewMsgTotal(mid,
							mySlefUid);
				} else {
					if (SharedPreferenceTool.getInstance().getBoolean(
							"RECIVER_MSG_NOTICE_KEY", true)
							&& isNotification) {
						startNotification(chatRoomEntity, mid);
					}
				}
				GroupMsgDBManger.getInstance().insertChatMsgToDb(chatMsgEntity,
						mid);
				if (isNotification) {
					Trace.d("通知 newmsgTotal：" + chatRoomEntity.getNewMsgTotal());
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.fragment_ui");
					intent.putExtra(
							"RECEIVER_CHAT_ROOM_ENTITY",
							chatRoomEntity);
					if (notifyContext != null) {
						notifyContext.sendBroadcast(intent);
					}
				}
				if (notifyContext != null) {
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.chatmsg.total.msg");
					notifyContext.sendBroadcast(intent);
				}
			}
		} else {
			// Mirrors the echo path of dealPrivChat but updates GroupMsgDBManger; the row's send
			// and read state still use MsgDetailDBManager constants.
			Trace.d("自己发送消息成功 mid:" + mid);
			chatMsgEntity.setLid(groupMsgEntity.getLid());
			chatMsgEntity.setAdd_time(groupMsgEntity.getTime());
			GroupMsgDBManger.getInstance().updateSendState(
					chatMsgEntity.getLid(), mid);
			chatMsgEntity = GroupMsgDBManger.getInstance().getCurrChatEntity(
					groupMsgEntity.getLid(), mid);
			DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			JieSiHuoApplication.isRequestConverationNetData = true;
			Intent intent = new Intent(
					"com.welvivel.jiesihuo.update.chatmsg");
			intent.putExtra("chat_entity",
					chatMsgEntity);
			if (notifyContext != null) {
				notifyContext.sendBroadcast(intent);
			}

			DBChatLstManager.getInstance().updateChatServerTime(
					groupMsgEntity.getTime() + "", mid,
					JieSiHuoApplication.getUserInfo().getUid());
			DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(mid,
					JieSiHuoApplication.getUserInfo().getUid());
			if (chatRoomEntity != null) {
				chatRoomEntity.setMid(mid);
				chatRoomEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
				chatRoomEntity.setIs_read(MsgDetailDBManager.NO_READ);
				chatRoomEntity.setSendUid(Integer
						.parseInt(JieSiHuoApplication.getUserInfo().getUid()));
			}
			Trace.d("用户 发送成功 sendstate  sdfsf send succ but no read");
			intent = new Intent(
					"com.welvivel.jiesihuo.update.read_state_fragment");
			intent.putExtra("RECEIVER_UPDATE_READ_ENTITY",
					chatRoomEntity);
			if (notifyContext != null) {
				notifyContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Fetches group info by mid with an HTTP GET. On a reply with stat 200, face and name are
	 * copied into the row, broadcast through fragment_ui, then persisted; failures are ignored and
	 * JSON errors only print a stack trace.
	 */
	private void addGroupFace(final DBChatLstEntity entity) {
		RequestInformation request = new RequestInformation(
				"http://chat-api.example/group/info?id=" + entity.getMid(),
				"GET");
		Trace.d("url:http://chat-api.example/group/info?id=" + entity.getMid());
		request.setCallback(new StringCallback() {

			@Override
			public void onFailure(AppException e) {

			}

			@Override
			public void onCallback(String callback) {
				if (callback != null) {
					Trace.d("add face callback:" + callback);
					try {
						JSONObject jsonObj = new JSONObject(callback);
						// optInt gives 0 when stat is missing, so such replies are ignored;
						// optString gives an empty string for a missing face or name, which is
						// then written as is.
						if (jsonObj.optInt("stat") == 200) {
							String face = jsonObj.optString("face");
							entity.setFace(face);
							String groupName = jsonObj.optString("name");
							entity.setNickname(groupName);
							Intent intent = new Intent(
									"com.welvivel.jiesihuo.update.fragment_ui");
							intent.putExtra(
									"RECEIVER_CHAT_ROOM_ENTITY",
									entity);
							if (notifyContext != null) {
								notifyContext.sendBroadcast(intent);
							}
							DBChatLstManager.getInstance().updateFaceAndName(
									entity);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		request.execute();
	}

	/**
	 * Fetches the other user's profile for a private conversation; the friend uid is taken from
	 * the mid, with 0 used when Utils.getFriendUid returns null. The reply is mapped to
	 * MsgAllUserInfoEntity through setReturnType.
	 */
	private void loadFriendUserInfo(final DBChatLstEntity entity) {

		RequestInformation request = new RequestInformation(
				UrlHelper
						.getUserInfo(Utils.getFriendUid(entity.getMid()) == null ? 0
								: Integer.parseInt(Utils.getFriendUid(entity
										.getMid()))), "GET");
		request.setCallback(new JsonCallback<MsgAllUserInfoEntity>() {

			@Override
			public void onCallback(
					MsgAllUserInfoEntity callback) {
				// A reply needs stat 200 and a userinfo object; the row is persisted before the
				// broadcast here, the reverse of addGroupFace, and failures are ignored.
				if (callback != null && callback.getStat() == 200
						&& callback.getUserinfo() != null) {
					entity.setFace(callback.getUserinfo().getFace());
					entity.setNickname(callback.getUserinfo().getNickname());
					DBChatLstManager.getInstance().updateFaceAndName(entity);
					Intent intent = new Intent(
							"com.welvivel.jiesihuo.update.fragment_ui");
					intent.putExtra(
							"RECEIVER_CHAT_ROOM_ENTITY",
							entity);
					notifyContext.sendBroadcast(intent);
				}
			}

			@Override
			public void onFailure(AppException e) {

			}
		}.setReturnType(MsgAllUserInfoEntity.class));

		request.execute();
	}

}
