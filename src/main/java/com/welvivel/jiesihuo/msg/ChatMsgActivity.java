/*
 * Runs a one-to-one chat. It loads paged history from the local message database and registers a
 * receiver for send-state, read, retry and error broadcasts. Sending stores the message as in
 * progress, updates and broadcasts the conversation-list entry, writes a JSON frame to
 * SocketManager, and arms a timeout that marks the message failed. Storage, addressing and chat
 * type go through protected hooks, so a subclass started through startChat can change them.
 * Pictures are uploaded before they are sent as type 1 messages, and a location confirmed on the
 * map page is sent as type 2.
 */
package com.welvivel.jiesihuo.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.StringCallback;
import com.jack.utils.JsonParser;
import com.jack.utils.Trace;
import com.jack.utils.UrlHelper;
import com.welvivel.jiesihuo.BaseFragmentActivity;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.entity.LoginUserEntity;
import com.welvivel.jiesihuo.home.TitleNavView;
import com.welvivel.jiesihuo.msg.adapter.ChatMsgAdapter;
import com.welvivel.jiesihuo.msg.dbhelper.ChatFriendDBManager;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.entity.FriendEntity;
import com.welvivel.jiesihuo.msg.listener.BrowsePhotoListener;
import com.welvivel.jiesihuo.msg.listener.EmotionMenuListener;
import com.welvivel.jiesihuo.msg.listener.SendMsgAndLookUserInfoListener;
import com.welvivel.jiesihuo.msg.listener.ShowMapListener;
import com.welvivel.jiesihuo.msg.listener.UpdateChatMsgListener;
import com.welvivel.jiesihuo.msg.receiver.ChatMsgPromptReceiver;
import com.welvivel.jiesihuo.msg.receiver.UpdateChatMsgTotalReceiver;
import com.welvivel.jiesihuo.msg.socket.SocketManager;
import com.welvivel.jiesihuo.msg.tool.EmoticonManager;
import com.welvivel.jiesihuo.msg.tool.Utils;
import com.welvivel.jiesihuo.msg.web.AdEntity;
import com.welvivel.jiesihuo.msg.web.AdWebViewActivity;
import com.welvivel.jiesihuo.pull.widget.PullToRefreshView;
import com.welvivel.jiesihuo.views.CustomDialog;
import com.welvivel.jiesihuo.views.CustomDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 单聊页面：聊天记录、发送消息、表情和工具菜单
 */
public class ChatMsgActivity extends BaseFragmentActivity implements TitleNavView.TitleListener,
		SendMsgAndLookUserInfoListener, BrowsePhotoListener, ShowMapListener, UpdateChatMsgListener,
		EmotionMenuListener, EmtionMenuFragment.SendMsgListener, PullToRefreshView.OnRefreshListener,
		View.OnClickListener {
	public static final String INTENT_MSG_ID_KEY = "INTENT_MSG_ID_KEY";
	public static final String INTENT_FRIEND_USERINFO_KEY = "INTENT_FRIEND_USERINFO_KEY";
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_LOCATION = 3;
	/**
	 * After 60,000 ms a message that is still SEND_ING is marked failed.
	 */
	private static final long SEND_TIME_OUT = 60 * 1000;

	/**
	 * Conversation id. The friend's uid is derived from it with Utils.getFriendUid, and it is
	 * compared with JieSiHuoApplication.currChatMid.
	 */
	protected String mid;
	protected DBChatLstEntity friendEntity;
	/**
	 * Shown messages, oldest first. Older pages are inserted at index 0 and new messages are
	 * appended, and notifyChatList must follow each change.
	 */
	protected ArrayList<DBChatMsgEntity> entities = new ArrayList<DBChatMsgEntity>();
	protected PullToRefreshView chatMsgLv;
	private ChatMsgAdapter adapter;
	private EditText chatInputEt;
	private EmtionMenuFragment emtionMenuFragment;
	private ChatMsgPromptReceiver promptReceiver;
	private Handler handler = new Handler();
	/**
	 * Highest history page loaded so far. It starts at 1 and grows only when onRefresh finds older
	 * rows.
	 */
	private int page = 1;
	/**
	 * Set just before the camera opens and read back when REQUEST_CAMERA returns.
	 */
	private File cameraFile;
	/**
	 * Location waiting for confirmation on the map page. It is cleared when the REQUEST_LOCATION
	 * result comes back.
	 */
	private ChatContentEntity positionEntity;

	public static void startChatMsgActivity(Activity activity, String mid, DBChatLstEntity entity) {
		startChat(activity, ChatMsgActivity.class, mid, entity);
	}

	/**
	 * Takes the class to start, so a subclass can open with the same two extras that
	 * initializeViews reads.
	 */
	protected static void startChat(Activity activity, Class<?> cls, String mid, DBChatLstEntity entity) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(INTENT_MSG_ID_KEY, mid);
		intent.putExtra(INTENT_FRIEND_USERINFO_KEY, entity);
		activity.startActivity(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_chat_msg);
	}

	@Override
	protected void initializeViews() {
		// initializeViews runs before initializeData, so mid and friendEntity set here are ready
		// for the data step.
		mid = getIntent().getStringExtra(INTENT_MSG_ID_KEY);
		friendEntity = (DBChatLstEntity) getIntent().getSerializableExtra(INTENT_FRIEND_USERINFO_KEY);
		// With no entity in the intent, a blank one carrying only mid is used, so nickname and
		// face start null.
		if (friendEntity == null) {
			friendEntity = new DBChatLstEntity();
			friendEntity.setMid(mid);
		}
		new TitleNavView(findViewById(R.id.topLayout), friendEntity.getNickname(), this, true);
		chatMsgLv = (PullToRefreshView) findViewById(R.id.chatMsgLv);
		chatMsgLv.setOnRefreshListener(this);
		// The list only pulls down for older history; onRefresh turns the footer off again after
		// each refresh.
		chatMsgLv.enableFooter(false);
		chatInputEt = (EditText) findViewById(R.id.chatInputEt);
		findViewById(R.id.sendBtn).setOnClickListener(this);
		findViewById(R.id.emotionBtn).setOnClickListener(this);
		findViewById(R.id.menuBtn).setOnClickListener(this);
		emtionMenuFragment = new EmtionMenuFragment();
		emtionMenuFragment.setListener(this);
		emtionMenuFragment.setSendMsgListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.emotionMenuLayout, emtionMenuFragment).commit();
		// Must run after chatMsgLv is assigned, because the adapter is built on it.
		initAdapter();
	}

	@Override
	protected void initializeData() {
		// Marks this conversation as the open one. onDestroy clears the mark only while it still
		// equals mid, so a later chat that replaced it keeps its mark.
		JieSiHuoApplication.currChatMid = mid;
		// Resets this conversation's unread count for the signed-in user, then broadcasts so
		// screens that show totals refresh.
		DBChatLstManager.getInstance().updateNewMsgTotal(mid, getMyUid());
		sendBroadcast(new Intent(UpdateChatMsgTotalReceiver.UPDATE_CHAT_MSG_TOTAL));
		promptReceiver = new ChatMsgPromptReceiver();
		promptReceiver.setListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ChatMsgPromptReceiver.ERROR_MSG_PROMPT);
		filter.addAction(ChatMsgPromptReceiver.UPDATE_CHAT_MSG);
		filter.addAction(ChatMsgPromptReceiver.UPDATE_READ_STATE);
		filter.addAction(ChatMsgPromptReceiver.AGAIN_SEND_MSG_PROMPT);
		// Registered here and unregistered in onDestroy, so broadcasts reach only a live chat
		// page.
		registerReceiver(promptReceiver, filter);
		// Loads page 1 from the database and scrolls to the newest row.
		entities.addAll(getChatList(page));
		showChatList(true);
		onChatOpened();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mid.equals(JieSiHuoApplication.currChatMid)) {
			JieSiHuoApplication.currChatMid = null;
		}
		unregisterReceiver(promptReceiver);
		// Drops pending send timeouts, so none can update the database or the list after the page
		// is gone.
		handler.removeCallbacksAndMessages(null);
		destroyAdapter();
	}

	protected void initAdapter() {
		adapter = new ChatMsgAdapter(this, chatMsgLv);
		adapter.setListener(this, this, this);
		adapter.setEntities(entities, friendEntity.getFace());
		chatMsgLv.setAdapter(adapter);
	}

	/**
	 * 打开聊天：记住好友，发送已读回执
	 */
	protected void onChatOpened() {
		// Two cases are handled. If no face was passed in but a friend record exists, the stored
		// face is shown. If no record exists and a uid can be derived from mid, a record is
		// created from the passed nickname and face.
		FriendEntity friend = ChatFriendDBManager.getInstance().getFriendObj(mid);
		String friendUid = Utils.getFriendUid(mid);
		if (friendEntity.getFace() == null && friend != null) {
			friendEntity.setFace(friend.getFace());
			adapter.setFriendFace(friend.getFace());
		} else if (friend == null && friendUid != null) {
			friend = new FriendEntity();
			friend.setUid(Integer.parseInt(friendUid));
			friend.setFace(friendEntity.getFace());
			friend.setNickname(friendEntity.getNickname());
			ChatFriendDBManager.getInstance().insertChatFriendToDb(friend, mid);
		}
		sendReadMsg();
	}

	private void sendReadMsg() {
		String friendUid = Utils.getFriendUid(mid);
		if (friendUid != null) {
			// Sends a read receipt. For example, my uid 12 and friend uid 34 give
			// {"type":"read","uid":12,"recv":34}. Nothing is sent when no friend uid can be
			// derived.
			SocketManager.getInstance(this).sendMsg("{\"type\":\"read\",\"uid\":" + getMyUid() + ",\"recv\":"
					+ friendUid + "}");
		}
	}

	/**
	 * 0 marks a single chat. sendMsg stores it as the conversation entry's chat type.
	 */
	protected int getChatType() {
		return 0;
	}

	/**
	 * Page numbers start at 1. How rows are grouped into pages is decided by MsgDetailDBManager.
	 */
	protected ArrayList<DBChatMsgEntity> getChatList(int page) {
		return MsgDetailDBManager.getInstance().getChatList(mid, page);
	}

	protected void insertChatMsg(DBChatMsgEntity entity) {
		MsgDetailDBManager.getInstance().insertChatMsgToDb(entity, mid);
	}

	protected void updateSendFailState(String lid) {
		MsgDetailDBManager.getInstance().updateSendMsgState(lid, mid);
	}

	protected ArrayList<String> getChatPhotoList() {
		return MsgDetailDBManager.getInstance().getChatPhotoList(mid);
	}

	/**
	 * 消息的接收方：单聊为对方uid
	 */
	protected void putMsgTarget(JSONObject frame) throws JSONException {
		frame.put("type", "priv");
		frame.put("recv", Integer.parseInt(Utils.getFriendUid(mid)));
	}

	protected void updateMsgSendState(DBChatMsgEntity entity) {
		adapter.updateMsgSendState(entity);
	}

	protected void notifyChatList() {
		adapter.notifyDataSetChanged();
	}

	protected void stopPlay() {
		adapter.stopPlay();
	}

	protected void destroyAdapter() {
		adapter.ondestroy();
	}

	private void showChatList(boolean isScrollBottom) {
		notifyChatList();
		if (isScrollBottom) {
			// Selecting count - 1 scrolls to the last row, which is the newest message.
			chatMsgLv.setSelection(chatMsgLv.getCount() - 1);
		}
	}

	protected int getMyUid() {
		return Integer.parseInt(JieSiHuoApplication.getUserInfo().getUid());
	}

	/**
	 * 发送消息：存库，更新会话列表，通过socket发送
	 */
	protected void sendMsg(int msgType, ChatContentEntity data) {
		LoginUserEntity user = JieSiHuoApplication.getUserInfo();
		int myUid = Integer.parseInt(user.getUid());
		long now = System.currentTimeMillis();
		DBChatMsgEntity entity = new DBChatMsgEntity();
		// lid is the send time in milliseconds, and add_time is that time in whole seconds. For
		// example, now = 5123 gives lid "5123" and add_time "5". Later state updates find the
		// message by lid.
		entity.setLid(now + "");
		entity.setAdd_time(now / 1000 + "");
		entity.setType(msgType);
		entity.setSend_uid(user.getUid());
		entity.setSend_nickname(user.getNickname());
		entity.setSend_face(user.getFace());
		entity.setSendState(MsgDetailDBManager.SEND_ING);
		// The content is stored as JSON text; sendChatMsg parses it again to build the frame.
		entity.setMsg(JsonParser.serializeToJson(data));
		// The row is saved before sending, so the failure path and later state updates have a row
		// to change by lid.
		insertChatMsg(entity);
		entities.add(entity);
		showChatList(true);

		// Reuses the cached conversation entry for this mid and the signed-in user. A new entry
		// takes its sync time from friendEntity.
		DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance().getCacheEntity(mid, user.getUid());
		if (chatRoomEntity == null) {
			chatRoomEntity = new DBChatLstEntity();
			chatRoomEntity.setSyncNetTime(friendEntity.getSyncNetTime());
		}
		chatRoomEntity.setMid(mid);
		chatRoomEntity.setOwnerUid(myUid);
		chatRoomEntity.setSendUid(myUid);
		chatRoomEntity.setChatType(getChatType());
		chatRoomEntity.setMsgType(msgType);
		chatRoomEntity.setMsg(Utils.getShowConversationMsg(msgType, data, false));
		chatRoomEntity.setLstTime(entity.getAdd_time());
		chatRoomEntity.setSendState(MsgDetailDBManager.SEND_ING);
		chatRoomEntity.setIs_read(MsgDetailDBManager.NO_READ);
		// Zero because the latest message is the user's own.
		chatRoomEntity.setNewMsgTotal(0);
		// Face and nickname are copied from friendEntity only when the entry has no face yet.
		if (chatRoomEntity.getFace() == null || chatRoomEntity.getFace().length() <= 0) {
			chatRoomEntity.setFace(friendEntity.getFace());
			chatRoomEntity.setNickname(friendEntity.getNickname());
		}
		DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
		// Carries the updated conversation entry to whatever listens for this action, such as the
		// conversation list.
		Intent intent = new Intent("com.welvivel.jiesihuo.update.fragment_ui");
		intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY", chatRoomEntity);
		sendBroadcast(intent);
		sendChatMsg(entity);
	}

	private void sendChatMsg(final DBChatMsgEntity entity) {
		// Without a connected and signed-in socket, the message fails at once and no timeout is
		// armed.
		if (!Utils.isSocketConnected || !Utils.isSocketLogin) {
			Trace.d("socket 未连接，发送失败 lid:" + entity.getLid());
			onSendFail(entity);
			return;
		}
		try {
			JSONObject frame = new JSONObject();
			putMsgTarget(frame);
			frame.put("uid", getMyUid());
			frame.put("lid", entity.getLid());
			frame.put("msg_type", entity.getType());
			JSONObject data = new JSONObject(entity.getMsg());
			// The local file path stays only in the stored copy; the frame carries the upload's
			// url and small fields.
			data.remove("localPhotoPath");
			frame.put("data", data);
			SocketManager.getInstance(this).sendMsg(frame.toString());
		} catch (JSONException e) {
			// After a JSON error no frame is sent, but the timeout below is still armed, so the
			// message turns failed after 60 s.
			e.printStackTrace();
		}
		// The runnable holds the same object that is kept in entities. If onUpdateChatSendState
		// changes its state first, the timeout does nothing.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (entity.getSendState() == MsgDetailDBManager.SEND_ING) {
					onSendFail(entity);
				}
			}
		}, SEND_TIME_OUT);
	}

	private void onSendFail(DBChatMsgEntity entity) {
		// The database row is updated by lid, then the shown copy, so both show failure.
		updateSendFailState(entity.getLid());
		entity.setSendState(MsgDetailDBManager.SEND_FAIL);
		notifyChatList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendBtn:
			// Trimming is used only to reject blank input; the text is sent as typed, as type 0.
			String text = chatInputEt.getText().toString();
			if (text.trim().length() > 0) {
				ChatContentEntity data = new ChatContentEntity();
				data.setMsg(text);
				sendMsg(0, data);
				chatInputEt.setText("");
			}
			break;
		case R.id.emotionBtn:
			if (emtionMenuFragment.isEmotionVisible()) {
				emtionMenuFragment.setEmotionAnimationGone();
			} else {
				emtionMenuFragment.showEmtionView();
			}
			break;
		case R.id.menuBtn:
			if (emtionMenuFragment.isToolMenuVisible()) {
				emtionMenuFragment.setMenuGone();
			} else {
				emtionMenuFragment.showMenuView();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(int mode) {
		// 下拉加载更早的聊天记录
		ArrayList<DBChatMsgEntity> olderEntities = getChatList(page + 1);
		if (olderEntities.size() > 0) {
			page++;
			entities.addAll(0, olderEntities);
			notifyChatList();
			chatMsgLv.setSelection(olderEntities.size());
		}
		chatMsgLv.onRefreshComplete(mode);
		// 聊天页没有底部的加载更多(下拉刷新会打开它)
		chatMsgLv.enableFooter(false);
	}

	@Override
	public void onEmotionDrawableId(int drawableId) {
		// The emoticon's text is inserted at the cursor; EmoticonManager maps the drawable id to
		// that text.
		chatInputEt.getText().insert(chatInputEt.getSelectionStart(),
				EmoticonManager.getInstance(this).getEmo(drawableId));
	}

	@Override
	public void onUpdateChatSendState(DBChatMsgEntity entity) {
		// Updates without a lid cannot be matched and are ignored.
		if (entity == null || entity.getLid() == null) {
			return;
		}
		// A lid that is already shown only changes that message's state. An unmatched message from
		// the friend is appended and answered with a read receipt. Any other unmatched update is
		// dropped.
		for (DBChatMsgEntity showEntity : entities) {
			if (entity.getLid().equals(showEntity.getLid())) {
				showEntity.setSendState(entity.getSendState());
				updateMsgSendState(showEntity);
				return;
			}
		}
		if (entity.isComMsg()) {
			// 对方发来的新消息
			entities.add(entity);
			showChatList(true);
			sendReadMsg();
		}
	}

	@Override
	public void onAgainSendMsg(DBChatMsgEntity entity) {
		// A retry from the broadcast receiver and one from the list take the same path.
		onSendMsgFailAgainSend(entity);
	}

	@Override
	public void onSendMsgFailAgainSend(DBChatMsgEntity entity) {
		// Matches by lid, sets the shown copy back to SEND_ING and sends it again with a new
		// timeout. A lid that is not shown does nothing.
		for (DBChatMsgEntity showEntity : entities) {
			if (showEntity.getLid() != null && showEntity.getLid().equals(entity.getLid())) {
				showEntity.setSendState(MsgDetailDBManager.SEND_ING);
				notifyChatList();
				sendChatMsg(showEntity);
				return;
			}
		}
	}

	@Override
	public void onUpdateChatReadState() {
		// Only the user's own messages that reached SEND_SUCC are marked read, and only in memory.
		for (DBChatMsgEntity showEntity : entities) {
			if (!showEntity.isComMsg() && showEntity.getSendState() == MsgDetailDBManager.SEND_SUCC) {
				showEntity.setReadState(MsgDetailDBManager.ALREADY_READ);
			}
		}
		notifyChatList();
	}

	@Override
	public void onChatErrorMsg(String error_msg) {
		// Shows the error in a type 1 dialog whose close callback does nothing.
		CustomDialog customDialog = new CustomDialog(this, new CustomDialogListener() {

			@Override
			public void onDialogClosed(int closeType) {
			}
		});
		customDialog.setCustomMessage(error_msg);
		customDialog.setType(1);
		customDialog.show();
	}

	@Override
	public void onOpenWebUrl(AdEntity ad) {
		Intent intent = new Intent(this, AdWebViewActivity.class);
		intent.putExtra(AdWebViewActivity.KEY_AD_ENTITY, ad);
		startActivity(intent);
	}

	@Override
	public void onLookFriendInfo() {
		// Opening the friend's info only stops audio playback here.
		stopPlay();
	}

	@Override
	public void onBrowseChatPhoto(String photoMsg) {
		ArrayList<String> photos = getChatPhotoList();
		if (photos == null) {
			return;
		}
		ArrayList<String> urls = new ArrayList<String>();
		for (String photo : photos) {
			ChatContentEntity entity = JsonParser.deserializeByJson(photo, ChatContentEntity.class);
			urls.add(entity.getUrl() != null ? entity.getUrl() : "file://" + entity.getLocalPhotoPath());
		}
		Intent intent = new Intent(this, ChatPicBrowseActivity.class);
		intent.putStringArrayListExtra(ChatPicBrowseActivity.INTENT_BROWSE_LST_KEY, urls);
		intent.putExtra(ChatPicBrowseActivity.INTENT_BROWSE_POS_KEY, Math.max(0, photos.indexOf(photoMsg)));
		startActivity(intent);
	}

	@Override
	public void onShowMap(String lat, String lng, String address) {
		startActivity(getMapIntent(lat, lng, address, false));
	}

	private Intent getMapIntent(String lat, String lng, String address, boolean isSendPosition) {
		AdEntity ad = new AdEntity();
		ad.setTitle(address);
		try {
			// Builds a Baidu map marker page at lat,lng. The address is URL-encoded and used as
			// both title and content.
			ad.setUrl("http://api.map.baidu.com/marker?location=" + lat + "," + lng + "&title="
					+ URLEncoder.encode(address, "UTF-8") + "&content=" + URLEncoder.encode(address, "UTF-8")
					+ "&output=html");
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this, AdWebViewActivity.class);
		intent.putExtra(AdWebViewActivity.KEY_AD_ENTITY, ad);
		// Tells the web page whether to offer sending this position; only onUploadPosition passes
		// true.
		intent.putExtra(AdWebViewActivity.INTENT_SEND_POSITION_KEY, isSendPosition);
		return intent;
	}

	@Override
	public void onUploadNativePhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_ALBUM);
	}

	@Override
	public void onUploadCameraPhoto() {
		// Names the photo file by time in the external cache directory, and keeps it so the result
		// handler can find it.
		cameraFile = new File(getExternalCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	public void onUploadPosition() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The last GPS fix is tried first, then the network provider. If both are empty, a message
		// is shown and nothing opens.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			Utils.showMessage("无法获取当前位置");
			return;
		}
		positionEntity = new ChatContentEntity();
		positionEntity.setLat(location.getLatitude() + "");
		positionEntity.setLon(location.getLongitude() + "");
		positionEntity.setAddress("我的位置");
		// Cleared before the map opens. onActivityResult sends the position only if the flag is
		// true when the map page returns.
		AdWebViewActivity.isSendBaiduMap = false;
		startActivityForResult(getMapIntent(positionEntity.getLat(), positionEntity.getLon(),
				positionEntity.getAddress(), true), REQUEST_LOCATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The location result ignores resultCode and depends only on the flag. positionEntity is
		// cleared either way, so a stale position is never sent later.
		if (requestCode == REQUEST_LOCATION) {
			if (AdWebViewActivity.isSendBaiduMap && positionEntity != null) {
				AdWebViewActivity.isSendBaiduMap = false;
				sendMsg(2, positionEntity);
			}
			positionEntity = null;
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA && cameraFile != null) {
			uploadPicture(cameraFile.getAbsolutePath());
		} else if (resultCode == RESULT_OK && requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
			try {
				File picFile = new File(getCacheDir(), "pic_" + System.currentTimeMillis() + ".jpg");
				try (InputStream in = getContentResolver().openInputStream(data.getData());
						OutputStream out = new FileOutputStream(picFile)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				}
				uploadPicture(picFile.getAbsolutePath());
			} catch (Exception e) {
				Utils.showMessage("图片读取失败");
			}
		}
	}

	/**
	 * 上传图片，成功后发送图片消息
	 */
	private void uploadPicture(final String path) {
		// Uploads the file with POST. On stat 200 a type 1 message is sent with the returned url
		// and small and the local path. Any other stat shows the server's msg.
		RequestInformation request = new RequestInformation(UrlHelper.getUploadUrl(), "POST");
		request.setUploadFile(path);
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				try {
					JSONObject jsonObj = new JSONObject(callback);
					if (jsonObj.optInt("stat") == 200) {
						ChatContentEntity data = new ChatContentEntity();
						data.setUrl(jsonObj.optString("url"));
						data.setSmall(jsonObj.optString("small"));
						data.setLocalPhotoPath(path);
						sendMsg(1, data);
					} else {
						Utils.showMessage(jsonObj.optString("msg"));
					}
				} catch (JSONException e) {
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}

			@Override
			public void onFailure(AppException e) {
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
		});
		request.execute();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
	}
}
