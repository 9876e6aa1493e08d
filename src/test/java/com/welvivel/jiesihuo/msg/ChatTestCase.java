package com.welvivel.jiesihuo.msg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.welvivel.jiesihuo.AppHost;
import com.welvivel.jiesihuo.AppTestCase;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;

/** Helpers of the chat screen tests: stored history, the open chat, its rows. */
public abstract class ChatTestCase extends AppTestCase {
	/**
	 * Uids of the signed-in user and the two peers.
	 */
	static final String ME = "10000001", HONG = "10000002", GANG = "10000003";
	static final String MID = "10000001_10000002", GROUP = "20000001";
	static final String FACE = "http://phone.example/files/face_";
	/**
	 * Counter for peer lids ("s1", "s2", ...), unique across the whole run because it is static.
	 */
	private static int ids;

	ChatMsgActivity chat;
	ListView list;

	/** No messages kept on the server from earlier tests (they would come in with the sync). */
	@Before
	public void forgetServerMessages() throws Exception {
		http("/msg/clean?uid=" + ME);
	}

	/** Seconds of a fixed local time on 2024-05-01 (a past year: labels read "2024-05-01 HH:mm"). */
	static long at(int hour, int minute) {
		// clear() zeroes the fields that set() leaves, so every result is whole seconds; e.g.
		// at(10, 20) - at(10, 0) = 1200.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MAY, 1, hour, minute, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Stores a delivered message of the chat (a group one when mid is the group) as the app stores it. */
	static DBChatMsgEntity store(String mid, String sender, int type, String data, long addTime) {
		DBChatMsgEntity e = new DBChatMsgEntity();
		// An own message's lid is its add time in millis; a peer's is "s" plus the counter.
		e.setLid(sender.equals(ME) ? addTime * 1000 + "" : "s" + ++ids);
		e.setSend_uid(sender);
		e.setType(type);
		e.setMsg(data);
		e.setAdd_time(addTime + "");
		e.setSendState(MsgDetailDBManager.SEND_SUCC);
		// Group rows also carry the sender's nickname and face.
		if (mid.equals(GROUP)) {
			e.setSend_nickname(sender.equals(HONG) ? "小红" : "小刚");
			e.setSend_face(FACE + sender + ".png");
			GroupMsgDBManger.getInstance().insertChatMsgToDb(e, mid);
		} else {
			MsgDetailDBManager.getInstance().insertChatMsgToDb(e, mid);
		}
		return e;
	}

	static String text(String msg) throws Exception {
		return new JSONObject().put("msg", msg).toString();
	}

	/** Opens the chat as the list and the notification do: the mid and the conversation's entity. */
	ChatMsgActivity open(Class<? extends ChatMsgActivity> cls, String mid, String name, String face) throws Exception {
		DBChatLstEntity entity = new DBChatLstEntity();
		entity.setMid(mid);
		entity.setNickname(name);
		entity.setFace(face);
		// Chat type 1 for the group screen, 0 for the private one.
		entity.setChatType(cls == GroupChatMsgActivity.class ? 1 : 0);
		Intent intent = new Intent();
		intent.putExtra(ChatMsgActivity.INTENT_MSG_ID_KEY, mid);
		intent.putExtra(ChatMsgActivity.INTENT_FRIEND_USERINFO_KEY, entity);
		chat = (ChatMsgActivity) launch(cls, intent);
		list = (ListView) chat.findViewById(R.id.chatMsgLv);
		return chat;
	}

	ChatMsgActivity openChat() throws Exception {
		return open(ChatMsgActivity.class, MID, "小红", FACE + HONG + ".png");
	}

	/** The view of the chat's message at index (0 = oldest shown), scrolled into view and laid out. */
	View row(int index) {
		// Header views shift adapter positions by their count.
		int pos = index + list.getHeaderViewsCount();
		layOut();
		// Rows off screen have no child view, so the list is scrolled to the row and laid out
		// again.
		if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
			list.setSelection(pos);
			layOut();
		}
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Lays the chat's list out now, as the next frame would. */
	void layOut() {
		// Keeps the current size exactly; only the children are placed again.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	int rows() {
		// Counts only message rows, without headers and footers.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	String textOf(int index, int id) {
		return ((TextView) row(index).findViewById(id)).getText().toString();
	}

	boolean shown(int index, int id) {
		return row(index).findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Appends, so text already in the field (e.g. an emoticon) stays in front.
	 */
	void type(String text) {
		((TextView) chat.findViewById(R.id.chatInputEt)).append(text);
	}

	/** Taps an emoticon of the open emoticon menu's page. */
	void tapEmoticon(int page, int index) throws Exception {
		ViewPager pager = (ViewPager) chat.findViewById(R.id.mChatToolEmoticonView);
		// Switches without animation; running the loop lets the pager build the page.
		pager.setCurrentItem(page, false);
		AppHost.runFor(50);
		// The pager keeps neighbour pages as children, so the page is found by its first item: 24
		// per page, e.g. page 1 starts at emo_000 + 24.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			if (grid.getAdapter().getItemId(0) == R.drawable.emo_000 + page * 24) {
				grid.performItemClick(grid.getChildAt(index), index, grid.getAdapter().getItemId(index));
			}
		}
	}

	void click(int id) {
		chat.findViewById(id).performClick();
	}

	/** Whether the image view shows the picture Universal Image Loader fetched from that URL. */
	static boolean showsImage(ImageView view, String url) {
		Drawable d = view.getDrawable();
		// Counts only the bitmap cached for that URL, so a placeholder drawable does not match.
		return d instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) d).getBitmap());
	}

	static boolean animating(View view) {
		return view.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) view.getBackground()).isRunning();
	}

	static int createdFrom(Drawable d) {
		// Resource id the drawable was inflated from.
		return shadowOf(d).getCreatedFromResId();
	}

	/** POST /upload on the stand-in server; its answer's url. */
	static String upload(byte[] body) throws Exception {
		// Returns the url field of the JSON answer.
		return new JSONObject(post("http://phone.example/upload", body)).getString("url");
	}
}
