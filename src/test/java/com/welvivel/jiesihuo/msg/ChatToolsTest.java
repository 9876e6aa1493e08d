/*
 * Exercises the chat screen's media and tool features from tap to result: each test signs in,
 * seeds messages with the base class's store helper, opens the chat and taps a row or a menu, then
 * checks the activity put on top, the frame a connected Peer receives, or the rows and database.
 * Voice tests share files under FileUtil.RECORD_PATH. One is uploaded and must be downloaded to
 * the path named after its URL's last segment. The other is written beforehand under the name its
 * URL ends with, so it is already at that path. One test swaps the audio manager's listener to
 * record start and stop events while still forwarding them to the adapter.
 */
package com.welvivel.jiesihuo.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivel.jiesihuo.AppHost;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.adapter.ChatMsgAdapter;
import com.welvivel.jiesihuo.msg.audio.ChatMsgAudioManager;
import com.welvivel.jiesihuo.msg.audio.listener.ChatAudioListener;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.tool.FileUtil;
import com.welvivel.jiesihuo.msg.web.AdWebViewActivity;
import com.welvivel.jiesihuo.userinfo.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pictures, web cards, locations, voices, profiles and the emoticon and tool menu of a chat. */
public class ChatToolsTest extends ChatTestCase {

	/**
	 * The full and small URLs are the same string; the URL is pasted unescaped, so it must hold no
	 * quote or backslash.
	 */
	private static String picture(String url) {
		return "{\"url\":\"" + url + "\",\"small\":\"" + url + "\"}";
	}

	@Test
	public void tappingAPictureBrowsesTheChatsPicturesFromThatOne() throws Exception {
		signIn("xiaoming");
		String[] urls = { FACE + "p0.jpg", FACE + "p1.jpg", FACE + "p2.jpg" };
		// Type 1 stores a picture and type 0 a text, matching the msg_type values the sending
		// tests check.
		store(MID, HONG, 1, picture(urls[0]), at(10, 0));
		store(MID, ME, 1, picture(urls[1]), at(10, 1));
		store(MID, HONG, 0, text("中间的文字"), at(10, 2));
		store(MID, HONG, 1, picture(urls[2]), at(10, 3));
		openChat();
		// Row 1 is the picture ME sent; the text at index 2 is left out of the browse list, so the
		// browser gets three URLs and starts on the second.
		row(1).findViewById(R.id.chatting_content_mask_iv).performClick();
		AppHost.runFor(50);
		ChatPicBrowseActivity browse = (ChatPicBrowseActivity) AppHost.top();
		// The list keeps chat order, oldest first, whoever sent each picture.
		assertEquals(Arrays.asList(urls), browse.getIntent().getStringArrayListExtra(ChatPicBrowseActivity.INTENT_BROWSE_LST_KEY));
		ViewPager pager = (ViewPager) browse.findViewById(R.id.imagebrowser_svp_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Position labels count from one: pager item 1 reads "2" of "3".
		assertEquals("2", ((TextView) browse.findViewById(R.id.posBrowseTv)).getText().toString());
		assertEquals("3", ((TextView) browse.findViewById(R.id.countBrowseTv)).getText().toString());
		// Moving the pager updates the label: item 2 reads "3".
		pager.setCurrentItem(2);
		assertEquals("3", ((TextView) browse.findViewById(R.id.posBrowseTv)).getText().toString());
	}

	@Test
	public void webCardOpensItsPageAndBackGoesBackInThePageHistory() throws Exception {
		signIn("xiaoming");
		// Type 6 is a web card; its title becomes the page title and its url is loaded.
		store(MID, HONG, 6, "{\"img\":\"\",\"title\":\"周末活动\",\"url\":\"http://example.com/a\",\"memo\":\"来玩\"}", at(10, 0));
		openChat();
		row(0).findViewById(R.id.webLayout).performClick();
		AppHost.runFor(50);
		AdWebViewActivity web = (AdWebViewActivity) AppHost.top();
		assertEquals("周末活动", ((TextView) web.findViewById(R.id.titleTv)).getText().toString());
		WebView page = (WebView) web.findViewById(R.id.mActivityAdWebView);
		assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());
		// Calling the client directly acts as a tapped link; the same WebView then loads it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/b"); // a link in the page
		assertEquals("http://example.com/b", shadowOf(page).getLastLoadedUrl());
		// The history is filled by hand so the WebView can go back; with two entries, the first
		// back press goes back instead of finishing.
		shadowOf(page).pushEntryToHistory("http://example.com/a");
		shadowOf(page).pushEntryToHistory("http://example.com/b");
		web.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertEquals("http://example.com/a", page.getOriginalUrl());
		assertFalse(web.isFinishing());
		// The history now sits at its first entry, so back finishes the page.
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}

	@Test
	public void locationsOpenTheMapAndTheMenuSendsTheDevicesPosition() throws Exception {
		signIn("xiaoming");
		connectChat();
		Peer hong = new Peer("xiaohong");
		// Type 2 is a location; lat and lon are strings and the address becomes the map's title.
		store(MID, HONG, 2, "{\"lat\":\"39.9\",\"lon\":\"116.4\",\"address\":\"天安门\"}", at(10, 0));
		openChat();
		row(0).findViewById(R.id.chattingLocationLayout).performClick();
		AppHost.runFor(50);
		AdWebViewActivity map = (AdWebViewActivity) AppHost.top();
		assertEquals("天安门", ((TextView) map.findViewById(R.id.titleTv)).getText().toString());
		// The map URL carries latitude before longitude.
		assertTrue(shadowOf((WebView) map.findViewById(R.id.mActivityAdWebView)).getLastLoadedUrl()
				.contains("location=39.9,116.4&"));
		// Viewing a received location offers no send button.
		assertFalse(map.findViewById(R.id.titleRightBtn).getVisibility() == View.VISIBLE);
		map.finish();

		// This last known GPS fix is what the menu's location tool should send.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		click(R.id.menuBtn);
		click(R.id.loactionLayout);
		AppHost.runFor(50);
		map = (AdWebViewActivity) AppHost.top();
		assertTrue(shadowOf((WebView) map.findViewById(R.id.mActivityAdWebView)).getLastLoadedUrl()
				.contains("location=31.23,121.47&"));
		TextView send = (TextView) map.findViewById(R.id.titleRightBtn);
		assertEquals("发 送", send.getText().toString());
		send.performClick();
		assertTrue(map.isFinishing());
		// The result comes back cancelled and without data, yet a frame holding 31.23,121.47 is
		// expected, so the position sent is the one the map opened with.
		shadowOf(chat).receiveResult(map.getIntent(), Activity.RESULT_CANCELED, null);
		JSONObject priv = hong.expect("priv");
		assertEquals(2, priv.getInt("msg_type"));
		assertEquals("31.23", priv.getJSONObject("data").getString("lat"));
		assertEquals("121.47", priv.getJSONObject("data").getString("lon"));
		// Two rows: the stored location and the one just sent.
		assertEquals(2, rows());
		hong.close();
	}

	/** The device's media provider, as far as a camera intent needs it: its scan keeps the file's Uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Any call gets a Bundle whose EXTRA_STREAM is a file Uri built from the arg path; method
		 * and extras are ignored.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Queries return null, so any lookup through this provider finds nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraAndAlbumPicturesAreUploadedAndSent() throws Exception {
		// Registered before sign-in so calls to the media authority reach MediaScanner for the
		// whole test.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		signIn("xiaoming");
		connectChat();
		Peer hong = new Peer("xiaohong");
		openChat();
		click(R.id.menuBtn);
		click(R.id.cameraLayout);
		Intent capture = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the bytes to EXTRA_OUTPUT itself, as a camera would, then returns
		// RESULT_OK with no data.
		Files.write(new File(output.getPath()).toPath(), "camera picture".getBytes());
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		JSONObject priv = hong.expect("priv");
		assertEquals(1, priv.getInt("msg_type"));
		// Stripping the host turns the sent URL into a server path, so the fetch proves the upload
		// carried the file's own bytes.
		assertEquals("camera picture", http(priv.getJSONObject("data").getString("url").replace("http://phone.example", "")));
		assertFalse(priv.getJSONObject("data").has("localPhotoPath"));
		// With no stored history, row 0 is this first sent picture.
		waitUntil("送达", () -> "送达".equals(textOf(0, R.id.readStateTv)));

		AppHost.runFor(600); // a later tap: the menu ignores taps within 500 ms
		click(R.id.nativePicLayout);
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		Files.write(album.toPath(), "album picture".getBytes());
		// The album result carries the picked file as a file Uri in its data.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		priv = hong.expect("priv");
		assertEquals(1, priv.getInt("msg_type"));
		assertEquals("album picture", http(priv.getJSONObject("data").getString("url").replace("http://phone.example", "")));
		assertEquals(2, rows());
		hong.close();
	}

	@Test
	public void voicePlaysAfterItsDownloadWithTheAnimationAndTheNextUnreadOneFollows() throws Exception {
		signIn("xiaoming");
		// 100000 zero bytes; upload returns the URL the server keeps them under.
		byte[] voice = new byte[100000];
		String url = upload(voice);
		// The download is expected at RECORD_PATH plus the URL's last segment; the wait below
		// compares its length to 100000.
		File download = new File(FileUtil.RECORD_PATH + url.substring(url.lastIndexOf('/') + 1));
		File cached = new File(FileUtil.RECORD_PATH + "cached.spx");
		// The record folder may not exist yet.
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), voice);
		store(MID, HONG, 3, "{\"url\":\"" + url + "\",\"time\":\"2\"}", at(10, 0));
		store(MID, HONG, 3, "{\"url\":\"http://phone.example/files/cached.spx\",\"time\":\"2\"}", at(10, 1));
		openChat();
		row(0).findViewById(R.id.chatting_audio_layout).performClick();
		waitUntil("the first voice downloaded and playing", () -> download.length() == voice.length
				&& animating(row(0).findViewById(R.id.audioPlayImg)));
		// chatAudioImg is no longer shown on a row once it has played.
		assertFalse(shown(0, R.id.chatAudioImg));
		waitUntil("the next unread voice playing after it", () -> animating(row(1).findViewById(R.id.audioPlayImg))
				&& !animating(row(0).findViewById(R.id.audioPlayImg)));
		assertFalse(shown(1, R.id.chatAudioImg));
		waitUntil("the end", () -> !animating(row(1).findViewById(R.id.audioPlayImg)));
		// After both plays, every message getChatList(MID, 1) returns must be marked ALREADY_READ.
		for (DBChatMsgEntity e : MsgDetailDBManager.getInstance().getChatList(MID, 1)) {
			assertEquals(MsgDetailDBManager.ALREADY_READ, e.getReadState());
		}
	}

	@Test
	public void aVoiceTappedWhileAnotherDownloadsIsTheOnlyOnePlayingWhenThatDownloadEnds() throws Exception {
		signIn("xiaoming");
		String url = upload(new byte[100000]);
		File download = new File(FileUtil.RECORD_PATH + url.substring(url.lastIndexOf('/') + 1));
		File cached = new File(FileUtil.RECORD_PATH + "cached.spx");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[100000]);
		store(MID, HONG, 3, "{\"url\":\"" + url + "\",\"time\":\"2\"}", at(10, 0));
		store(MID, HONG, 3, "{\"url\":\"http://phone.example/files/cached.spx\",\"time\":\"2\"}", at(10, 1));
		openChat();
		// Both taps land before the first download ends.
		row(0).findViewById(R.id.chatting_audio_layout).performClick();
		row(1).findViewById(R.id.chatting_audio_layout).performClick();
		waitUntil("the first voice downloaded", () -> download.length() == 100000);
		// 100 ms after the download ends, only the last tapped voice may animate; the finished
		// download must not start row 0.
		AppHost.runFor(100);
		assertFalse(animating(row(0).findViewById(R.id.audioPlayImg)));
		assertTrue(animating(row(1).findViewById(R.id.audioPlayImg)));
	}

	@Test
	public void aVoicePlayedAgainQueuesTheLaterUnreadOnesOnceAndAnUnreadableOneNeither() throws Exception {
		signIn("xiaoming");
		// A 1000-byte file with time "1" keeps each play short.
		File cached = new File(FileUtil.RECORD_PATH + "short.spx");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[1000]);
		String voice = "{\"url\":\"http://phone.example/files/short.spx\",\"time\":\"1\"}";
		store(MID, HONG, 3, voice, at(10, 0));
		// The second voice's lid names its events below.
		String next = store(MID, HONG, 3, voice.replace("short", "short2"), at(10, 1)).getLid();
		Files.write(new File(FileUtil.RECORD_PATH + "short2.spx").toPath(), new byte[1000]);
		// A type 3 message whose body is not JSON; it must never be queued or started.
		store(MID, HONG, 3, "不是JSON", at(10, 2));
		openChat();
		assertEquals(3, rows());
		// The adapter is unwrapped from the header wrapper so the recording listener can forward
		// to it and rows still animate.
		final ChatMsgAdapter adapter = (ChatMsgAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		final List<String> events = new ArrayList<String>();
		ChatMsgAudioManager.getInstance().setListener(new ChatAudioListener() {
			public void onStartPlayImgAnimation(DBChatMsgEntity e) {
				events.add("start " + e.getLid());
				adapter.onStartPlayImgAnimation(e);
			}

			public void onStopPlayImgAnimation(DBChatMsgEntity e) {
				events.add("stop " + e.getLid());
				adapter.onStopPlayImgAnimation(e);
			}
		});
		View first = row(0).findViewById(R.id.chatting_audio_layout);
		first.performClick(); // plays
		first.performClick(); // stops
		first.performClick(); // plays again
		// Waiting for the second voice's stop shows the queue moved past the replayed first one.
		waitUntil("the next voice played to its end", () -> events.contains("stop " + next));
		// Extra time lets any duplicate queued play start before the counts are checked.
		AppHost.runFor(300);
		assertEquals(1, Collections.frequency(events, "start " + next));
		// The last event is the second voice's stop, so the unreadable third one never started.
		assertEquals("stop " + next, events.get(events.size() - 1));
	}

	@Test
	public void tappingTheFriendsFaceShowsTheirProfileFromTheServer() throws Exception {
		signIn("xiaoming");
		store(MID, HONG, 0, text("看看我"), at(10, 0));
		openChat();
		// Tapping the face opens ProfileActivity, which fills nickname and face from the server.
		row(0).findViewById(R.id.iv_userhead).performClick();
		AppHost.runFor(50);
		ProfileActivity profile = (ProfileActivity) AppHost.top();
		waitUntil("the nickname", () -> "小红".equals(((TextView) profile.findViewById(R.id.profileNicknameTv)).getText()
				.toString()));
		// showsImage compares the shown bitmap with the memory cache entries for that URL.
		waitUntil("the face", () -> showsImage((ImageView) profile.findViewById(R.id.profileFaceImg), FACE + HONG + ".png"));
	}

	@Test
	public void emoticonMenuPagesWithDotsPutsEmoticonsInTheInputAndToolMenuOffersAlbumCameraLocation() throws Exception {
		signIn("xiaoming");
		openChat();
		assertFalse(chat.findViewById(R.id.emotionLayout).getVisibility() == View.VISIBLE);
		click(R.id.emotionBtn);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emotionLayout).getVisibility());
		ViewPager pages = (ViewPager) chat.findViewById(R.id.mChatToolEmoticonView);
		// Four emoticon pages, each with a dot in dots.
		assertEquals(4, pages.getAdapter().getCount());
		int[] dots = { R.id.page0_select, R.id.page1_select, R.id.page2_select, R.id.page3_select };
		tapEmoticon(0, 0);
		TextView input = (TextView) chat.findViewById(R.id.chatInputEt);
		assertEquals("[微笑]", input.getText().toString());
		// The four characters of "[微笑]" carry one ImageSpan, so the text shows as a picture.
		assertEquals(1, ((Spanned) input.getText()).getSpans(0, 4, ImageSpan.class).length);
		// Going from 3 down to 0 makes every step a page change, including the return to page 0;
		// the chosen page's dot must be built from page_focused and the rest from page_unfocused.
		for (int page = 3; page >= 0; page--) {
			pages.setCurrentItem(page);
			int[] expected = new int[4], actual = new int[4];
			for (int i = 0; i < 4; i++) {
				expected[i] = i == page ? R.drawable.page_focused : R.drawable.page_unfocused;
				actual[i] = createdFrom(chat.findViewById(dots[i]).getBackground());
			}
			assertArrayEquals(expected, actual);
		}

		// Opening the tool menu hides the emoticon layout.
		click(R.id.menuBtn);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.menuLayout).getVisibility());
		assertFalse(chat.findViewById(R.id.emotionLayout).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.nativePicLayout, R.id.cameraLayout, R.id.loactionLayout }) {
			assertEquals(View.VISIBLE, chat.findViewById(id).getVisibility());
		}
	}
}
