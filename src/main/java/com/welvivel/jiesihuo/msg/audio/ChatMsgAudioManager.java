/*
 * Plays chat voice messages one at a time through a SpeexPlayer and, after a clip finishes,
 * continues with later unread incoming voice messages. initAudioData starts the tapped message
 * through playVoice, which stops the clip if it is the one playing, restarts it, or switches from
 * another clip. It then gathers the follow-up queue. playCurrVoice plays a local record file or a
 * cached download, or it downloads the file and plays it once progress reaches 100. A completion
 * listener posts to a Handler, which clears the current clip and takes the next queued one while
 * the listener is told when animations start and stop.
 */
package com.welvivel.jiesihuo.msg.audio;

import android.os.Handler;
import android.os.Message;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.speex.encode.SpeexDecoder;
import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.PathCallback;
import com.jack.lib.net.itf.IProgressListener;
import com.jack.utils.JsonParser;
import com.jack.utils.Trace;
import com.welvivel.jiesihuo.msg.audio.listener.ChatAudioListener;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.tool.FileUtil;

import java.util.ArrayList;

public class ChatMsgAudioManager {

	/**
	 * Lazily created single instance, so the playback state below is shared by every caller.
	 */
	private static ChatMsgAudioManager instance;

	private static final int VOICE_COMPLETION = 0;

	private SpeexPlayer sPlayer;

	private DBChatMsgEntity currChatMsgEntity;

	private ChatContentEntity currChatVoiceEntity;

	/**
	 * Set when a different clip replaces the playing one, so the next completion message is
	 * ignored once instead of advancing the queue.
	 */
	private boolean isStartOther;

	/**
	 * Set when the user taps the playing clip to stop it; initAudioData then builds no follow-up
	 * queue.
	 */
	private boolean isStopCurrAudio;

	private ArrayList<DBChatMsgEntity> audioEntities;

	private ChatAudioListener listener;

	public static ChatMsgAudioManager getInstance() {
		if (instance == null) {
			instance = new ChatMsgAudioManager();
		}
		return instance;
	}

	private ChatMsgAudioManager() {
	}

	public void setListener(ChatAudioListener listener) {
		this.listener = listener;
	}

	public void initAudioData(ArrayList<DBChatMsgEntity> entities,
			DBChatMsgEntity currPlayEntity) {
		if (currPlayEntity != null) {
			// playVoice runs first so isStopCurrAudio reflects this tap before the queue is built.
			playVoice(
					currPlayEntity,
					JsonParser.deserializeByJson(currPlayEntity.getMsg(),
							ChatContentEntity.class));
			if (audioEntities != null) {
				audioEntities.clear();
			}
			// Queues incoming, unread, type 3 messages whose parsed add_time is later than the
			// tapped one's and whose content parses; with a tap at 1000, unread clips at 1200 and
			// 900 queue only 1200, in list order.
			if (!isStopCurrAudio && entities != null && entities.size() > 0) {
				for (DBChatMsgEntity chatEntity : entities) {
					// 类型3为语音消息
					if (chatEntity.isComMsg()
							&& chatEntity.getType() == 3
							&& chatEntity.getReadState() == MsgDetailDBManager.NO_READ
							&& Long.parseLong(chatEntity.getAdd_time()) > Long
									.parseLong(currPlayEntity.getAdd_time())
							&& JsonParser.deserializeByJson(chatEntity.getMsg(),
									ChatContentEntity.class) != null) {// 内容可读的语音
						if (audioEntities == null) {
							audioEntities = new ArrayList<DBChatMsgEntity>();
						}
						audioEntities.add(chatEntity);
					}
				}
			}
		}
	}

	private void playVoice(DBChatMsgEntity chatMsgEntity,
			ChatContentEntity entity) {
		// 当前没有语音时直接播放
		if (currChatVoiceEntity == null) {
			isStartOther = false;
			isStopCurrAudio = false;
			playCurrVoice(chatMsgEntity, entity);
		} else {// 判断启动的是否为同一条语音
			// Two clips count as the same when their local paths match or their server urls match.
			if ((entity.getLocalRecordUrl() != null
					&& currChatVoiceEntity.getLocalRecordUrl() != null && entity
					.getLocalRecordUrl().equals(
							currChatVoiceEntity.getLocalRecordUrl()))
					|| (entity.getUrl() != null
							&& currChatVoiceEntity.getUrl() != null && entity
								.getUrl().equals(currChatVoiceEntity.getUrl()))) {// 点击的为同一条
				isStartOther = false;
				Trace.d("play is curr");
				// sPlayer is non-null only while a clip is playing, because stopPlaySpeex nulls
				// it.
				if (sPlayer != null) {// 此时为正在播放状态,执行停止播放
					if (listener != null) {
						listener.onStopPlayImgAnimation(chatMsgEntity);
					}
					isStopCurrAudio = true;
					stopPlaySpeex();
				} else {
					isStopCurrAudio = false;
					playCurrVoice(chatMsgEntity, entity);
				}
			} else {// 不是同一条消息
				isStartOther = true;// 点击的是其他语音
				isStopCurrAudio = false;
				if (listener != null) {
					listener.onStopPlayImgAnimation(currChatMsgEntity);// 停止之前语音
				}
				Trace.d("stop other");
				stopPlaySpeex();
				playCurrVoice(chatMsgEntity, entity);
			}
		}
	}

	private void stopPlaySpeex() {
		if (sPlayer != null) {
			sPlayer.stopPlay();
			sPlayer = null;
		}
	}

	private void playCurrVoice(final DBChatMsgEntity chatMsgEntity,
			final ChatContentEntity entity) {
		if (listener != null) {
			listener.onStartPlayImgAnimation(chatMsgEntity);
		}
		// Tries the local recording first, then a cached copy named after the url's last segment,
		// and downloads only when neither exists.
		if (entity.getLocalRecordUrl() != null
				&& FileUtil.isFileExist(entity.getLocalRecordUrl())) {// 音频在本地缓存是否存在
			Trace.d("本地录音文件存在");
			startPlaySpeexVoice(entity.getLocalRecordUrl());
		} else if (entity.getUrl() != null) {
			Trace.d("服务端文件名称 fileName:" + getFileName(entity));
			if (FileUtil.isFileExist(FileUtil.RECORD_PATH + getFileName(entity))) {
				Trace.d("播放服务端缓存的文件");
				String playUrl = FileUtil.RECORD_PATH + getFileName(entity);
				startPlaySpeexVoice(playUrl);
			} else {// 下载文件
				downFile(chatMsgEntity, entity);
			}
		}
		// Recorded even while a download is pending, so the download callbacks can check by
		// reference whether this clip is still current.
		currChatVoiceEntity = entity;
		currChatMsgEntity = chatMsgEntity;
	}

	private void downFile(final DBChatMsgEntity chatMsgEntity,
			final ChatContentEntity entity) {
		FileUtil.createDir(FileUtil.RECORD_PATH);
		RequestInformation request = new RequestInformation(entity.getUrl(),
				"GET");
		request.setProgressChangeListener(new IProgressListener() {

			@Override
			public void progressChanged(int status, int progress, String operationName) {
				// A download that finishes after the user switched clips is not played; otherwise
				// playCurrVoice runs again and now finds the cached file.
				if (progress == 100 && entity == currChatVoiceEntity) {// 仍是当前语音才播放
					Trace.d("fileName:" + getFileName(entity));
					playCurrVoice(chatMsgEntity, entity);
				}
			}
		});
		request.setCallback(new PathCallback() {

			@Override
			public void onFailure(AppException e) {
				// Failure resets state only if this clip is still current, leaving a newer clip
				// untouched.
				if (entity == currChatVoiceEntity) {// 下载失败，停止动画
					if (listener != null) {
						listener.onStopPlayImgAnimation(chatMsgEntity);
					}
					currChatVoiceEntity = null;
					currChatMsgEntity = null;
				}
			}

			@Override
			public void onCallback(String result) {
			}

		}
				.setFilePath(FileUtil.RECORD_PATH + getFileName(entity)));
		request.execute();
	}

	public void stopPlayAudio() {
		stopPlaySpeex();
		currChatVoiceEntity = null;
		if (audioEntities != null) {
			audioEntities.clear();
		}
	}

	private void playNextAudio() {
		// 播放未读语音
		if (audioEntities != null && audioEntities.size() > 0) {
			Trace.d("playnextaudio size:" + audioEntities.size());
			// Plays the head of the queue, then removes it, so each queued clip plays once.
			playVoice(audioEntities.get(0), JsonParser.deserializeByJson(
					audioEntities.get(0).getMsg(), ChatContentEntity.class));
			audioEntities.remove(audioEntities.get(0));
		} else {
			currChatVoiceEntity = null;
		}
	}

	private void startPlaySpeexVoice(String localVoicePath) {
		sPlayer = new SpeexPlayer(localVoicePath);
		sPlayer.startPlay();
		sPlayer.setSpeexCompletionListener(speexCompletionListener);
	}

	// 播放完毕
	private SpeexDecoder.SpeexCompletionListener speexCompletionListener = new SpeexDecoder.SpeexCompletionListener() {
		@Override
		public void onCompletion() {
			// Completion is handed to mHandler, so the state changes and the next playback run on
			// the thread that created the Handler.
			Message msg = new Message();
			msg.what = VOICE_COMPLETION;
			mHandler.sendMessage(msg);
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VOICE_COMPLETION:
				if (!isStartOther) {
					listener.onStopPlayImgAnimation(currChatMsgEntity);
					stopPlaySpeex();
					currChatMsgEntity = null;
					currChatVoiceEntity = null;
					playNextAudio();
				} else {
					Trace.d("other is already stop");
					isStartOther = false;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Takes the text after the last "/" of the url, or of the local path when no url exists; for
	 * example "a/b/c.spx" gives "c.spx".
	 */
	private String getFileName(ChatContentEntity entity) {
		String url = null;
		String fileName = "";
		if (entity == null) {
			return fileName;
		}
		if (entity.getUrl() != null) {
			url = entity.getUrl();
		} else if (entity.getLocalRecordUrl() != null) {
			url = entity.getLocalRecordUrl();
		}
		Trace.d("filename:" + url.substring(url.lastIndexOf("/") + 1));
		fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName;
	}
}
