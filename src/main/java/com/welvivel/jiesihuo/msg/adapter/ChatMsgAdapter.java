/*
 * Binds a list of chat message records to ListView rows, picking a left layout for incoming
 * messages and a right layout for outgoing ones, per message type: text, picture, location, voice,
 * web card, and follow or notice prompts. getView inflates or reuses a row and caches its child
 * views in a ViewHolder stored as the row's tag, then fills in avatar, time separator, content and
 * send or read state. Some child views are tagged with the message lid or voice file name plus a
 * fixed suffix. updateMsgSendState and the audio playback callbacks use those tags with
 * listView.findViewWithTag to change visible rows without rebuilding the list.
 */
package com.welvivel.jiesihuo.msg.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jack.utils.JsonParser;
import com.jack.utils.MobileConfig;
import com.jack.utils.Trace;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.audio.ChatMsgAudioManager;
import com.welvivel.jiesihuo.msg.audio.listener.ChatAudioListener;
import com.welvivel.jiesihuo.msg.customview.RoundImageView;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.ChatContentEntity;
import com.welvivel.jiesihuo.msg.entity.DBChatMsgEntity;
import com.welvivel.jiesihuo.msg.listener.BrowsePhotoListener;
import com.welvivel.jiesihuo.msg.listener.SendMsgAndLookUserInfoListener;
import com.welvivel.jiesihuo.msg.listener.ShowMapListener;
import com.welvivel.jiesihuo.msg.tool.EmoticonManager;
import com.welvivel.jiesihuo.msg.tool.FileUtil;
import com.welvivel.jiesihuo.msg.tool.ImageUtil;
import com.welvivel.jiesihuo.msg.tool.Utils;
import com.welvivel.jiesihuo.msg.web.AdEntity;
import com.welvivel.jiesihuo.userinfo.ProfileActivity;
import com.welvivel.jiesihuo.views.MyTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatAudioListener so the shared audio manager can start and stop the voice animation
 * on whichever row is playing.
 */
@SuppressLint("NewApi") 
public class ChatMsgAdapter extends BaseAdapter implements ChatAudioListener {
	/**
	 * Holds the holder of the row being bound by the latest getView call; each getView reassigns
	 * it before any child view is touched.
	 */
	private ViewHolder viewHolder = null;
	private ArrayList<DBChatMsgEntity> entities;
	/**
	 * Gap in minutes that isShowTime compares against when deciding whether a time separator
	 * appears.
	 */
	private static final int SHOW_TIME_GAP = 5;
	private LayoutInflater mInflater;
	private Activity context;
    private SendMsgAndLookUserInfoListener listener;
    private ShowMapListener mapListener;
    private BrowsePhotoListener browsePhotoListener;
    /**
     * Add time of the previous entry in epoch seconds (isShowTime multiplies by 1000), recomputed
     * on every getView call; 0 means there is no usable previous time.
     */
    long oldTime = 0;
    /**
     * Avatar path of the other party, passed through Utils.getImgUrl before loading on incoming
     * rows.
     */
    private String friendFace;
    /**
     * Suffixes appended to a message lid, or to a voice file name for VOICE_SINGAL, to build view
     * tags unique per message and per role, so findViewWithTag can reach one specific child view
     * later.
     */
    private static final String PROGRESS_SIGNAL = "_PROGRESS_SIGNAL";//聊天记录，正在发送信号灯
    private static final String SEND_FAIL_SIGNAL = "_SEND_FAIL_SIGNAL";//聊天记录，发送失败信号灯
    private static final String READ_SIGNAL = "_READ_SIGNAL";//聊天记录，消息是否被读过标志
    private static final String VOICE_SINGAL = "_VOICE_SINGAL";//聊天记录，语音播放标志
    private static final String TEXT_SIGNAL = "_TEXT_SIGNAL";//聊天记录，文字消息标志
    private static final String VOICE_POINT_SINAL = "_VOICE_POINT_SINAL";//聊天记录，接收语音消息未播放时小红点信号
    /**
     * Used only to look up tagged child views of rows that are currently on screen.
     */
    private ListView listView;
	/**
	 * Values returned by getItemViewType; they separate rows only by direction, not by content
	 * type.
	 */
	public interface IMsgViewType{
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
	public interface PlayVideoListener{
	    public void playVideo(String url);
	}
	/**
	 * 初始化适配器参数
	 * @param context
	 * @param listView
	 */
	public ChatMsgAdapter(Activity context, ListView listView) {
		// Registering with the audio manager singleton routes playback start and stop events to
		// onStartPlayImgAnimation and onStopPlayImgAnimation.
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.listView = listView;
		ChatMsgAudioManager.getInstance().setListener(this);
	}
	/**
	 * 初始化聊天数据和对方头像信息
	 * @param entities
	 * @param friendFace
	 */
	public void setEntities(ArrayList<DBChatMsgEntity> entities, String friendFace) {
		// The list is kept by reference; getView, the row click handlers and the audio manager
		// call all read this same list.
		this.entities = entities;
		this.friendFace = friendFace;
	}
	
	/**
	 * 设置对方头像地址
	 * @param friendFace
	 */
	public void setFriendFace(String friendFace){
	    this.friendFace = friendFace;
	}
	/**
	 * 设置监听器
	 * @param listener
	 */
    public void setListener(SendMsgAndLookUserInfoListener listener,BrowsePhotoListener browsePhotoListener,ShowMapListener mapListener) {
        // All three listeners are dereferenced inside row click handlers without null checks, so
        // they must be set before rows are clicked.
        this.listener = listener;
        this.browsePhotoListener = browsePhotoListener;
        this.mapListener = mapListener;
    }
    /**
     * 获取当前页面item大小
     */
	public int getCount() {
		// Reports zero rows while no list has been supplied or the list is empty.
		return entities != null && entities.size() > 0 ? entities.size() : 0;
	}
	/**
	 * 返回当前item
	 */
	public Object getItem(int position) {
		
		// Returns the boxed position rather than the message; callers that need the entity must
		// index the list themselves.
		return position;
	}
	/**
	 * 获取当前item的id
	 */
	public long getItemId(int position) {

		// Every row reports id 0.
		return 0;
	}
    /**
        * 获取item类型标识，确定绑定的view的样式
     */
	@Override
	public int getItemViewType(int position) {
		// Only the direction is reported, so the ListView may hand getView a recycled row of
		// another content type from the same side; getView checks holder fields to detect that.
		DBChatMsgEntity entity = entities.get(position);		
		return entity.isComMsg() ? IMsgViewType.IMVT_COM_MSG
				: IMsgViewType.IMVT_TO_MSG;
	}
    /**
                    * 返回item类型总数
     */
	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType can return, 0 and 1.
		return 2;
	}
    /**
            * 获取item对应的view
     */
	public View getView(final int position, View convertView, ViewGroup parent) {
	    // 消息类型：0文字，1图片，2位置，3语音，6网页，100/101提示
	    if (entities.get(position).getType() == 0&&entities.get(position).isComMsg()) {
	        // A recycled row carries the holder set by an earlier getView call through setTag.
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // Re-inflates when there is no row or when the recycled holder lacks this layout's key
	        // view; for example an incoming picture row recycled for incoming text has a null
	        // tvContent, so a fresh text layout is built.
	        if(convertView == null||(viewHolder != null&&viewHolder.tvContent == null)){
	            viewHolder = new ViewHolder();
	            // Inflated with no parent; the ListView attaches the returned view itself.
	            convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
	            viewHolder.tvContent = (MyTextView) convertView.findViewById(R.id.tv_chatcontent);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 0&&!entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // Outgoing rows also need sendFailLayout because the send-state block at the end of
	        // getView touches it for every outgoing message.
	        if(convertView == null||(viewHolder != null&&(viewHolder.sendFailLayout == null||viewHolder.tvContent == null))){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
	            viewHolder.tvContent = (MyTextView) convertView.findViewById(R.id.tv_chatcontent);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
	            viewHolder.readStateTv = (TextView) convertView.findViewById(R.id.readStateTv);
	            viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
	            viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 3&&entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // The incoming voice layout adds chatAudioImg, the unplayed marker that later code
	        // shows or hides.
	        if(convertView == null||(viewHolder != null&&viewHolder.chatting_audio_layout == null)){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_audio_left, null);
	            viewHolder.chatting_audio_layout = (RelativeLayout)convertView.findViewById(R.id.chatting_audio_layout);
	            viewHolder.audioPlayImg = (ImageView)convertView.findViewById(R.id.audioPlayImg);
	            viewHolder.audioTimeTv = (TextView)convertView.findViewById(R.id.audioTimeTv);
	            viewHolder.chatAudioImg = (ImageView)convertView.findViewById(R.id.chatAudioImg);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 3&&!entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        if(convertView == null||(viewHolder != null&&(viewHolder.chatting_audio_layout == null)||viewHolder.sendFailLayout == null)){
	            viewHolder = new ViewHolder();
	            // The outgoing voice layout has no unplayed marker, so chatAudioImg stays null and
	            // the marker block below is skipped.
	            convertView = mInflater.inflate(R.layout.chatting_item_audio_right, null);
	            viewHolder.chatting_audio_layout = (RelativeLayout)convertView.findViewById(R.id.chatting_audio_layout);
	            viewHolder.audioPlayImg = (ImageView)convertView.findViewById(R.id.audioPlayImg);
	            viewHolder.audioTimeTv = (TextView)convertView.findViewById(R.id.audioTimeTv);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
	            viewHolder.readStateTv = (TextView) convertView.findViewById(R.id.readStateTv);
	            viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
	            viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 1&&entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // Picture rows are recognised by chatting_content_mask_iv, which both picture layouts
	        // provide.
	        if(convertView == null||(viewHolder != null&&viewHolder.chatting_content_mask_iv == null)){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_pic_left, null);
	            viewHolder.chatting_content_mask_iv = (RoundImageView) convertView.findViewById(R.id.chatting_content_mask_iv);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 1&&!entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        if(convertView == null||(viewHolder != null&&(viewHolder.chatting_content_mask_iv == null||viewHolder.sendFailLayout == null))){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_pic_right, null);
	            viewHolder.chatting_content_mask_iv = (RoundImageView) convertView.findViewById(R.id.chatting_content_mask_iv);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
	            viewHolder.readStateTv = (TextView) convertView.findViewById(R.id.readStateTv);
	            viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
	            viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 2&&!entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // Location rows are recognised by localtionImg, plus sendFailLayout for the outgoing
	        // side.
	        if(convertView == null||(viewHolder != null&&(viewHolder.localtionImg == null||viewHolder.sendFailLayout == null))){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_msg_location_right, null);
	            viewHolder.localtionImg = (RoundImageView) convertView.findViewById(R.id.locationImg);
	            viewHolder.chattingLocationLayout = (RelativeLayout) convertView.findViewById(R.id.chattingLocationLayout);
	            viewHolder.locationAdressTV = (TextView) convertView.findViewById(R.id.locationAdressTV);
	            viewHolder.downMapProgress = (ProgressBar) convertView.findViewById(R.id.downMapProgress);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
	            viewHolder.readStateTv = (TextView) convertView.findViewById(R.id.readStateTv);
	            viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
	            viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 2&&entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        if(convertView == null||(viewHolder != null&&viewHolder.localtionImg == null)){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_msg_location_left, null);
	            viewHolder.localtionImg = (RoundImageView) convertView.findViewById(R.id.locationImg);
	            viewHolder.chattingLocationLayout = (RelativeLayout) convertView.findViewById(R.id.chattingLocationLayout);
	            viewHolder.locationAdressTV = (TextView) convertView.findViewById(R.id.locationAdressTV);
	            viewHolder.downMapProgress = (ProgressBar) convertView.findViewById(R.id.downMapProgress);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            convertView.setTag(viewHolder);
	        }
	    }else if(entities.get(position).getType() == 6&&entities.get(position).isComMsg()){
	        if(convertView != null){
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // In this chain web cards have only an incoming layout, keyed on both the image and
	        // the clickable card container.
	        if(convertView == null||(viewHolder != null&&(viewHolder.webViewImg == null||viewHolder.webLayout == null))){
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.chatting_item_web_left, null);
	            viewHolder.webViewImg = (RoundImageView) convertView.findViewById(R.id.webviewImg);
	            viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
	            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	            viewHolder.webLayout = (LinearLayout) convertView.findViewById(R.id.webLayout);
	            viewHolder.webMemoTv = (TextView) convertView.findViewById(R.id.webMemoTv);
	            viewHolder.webTitleTv = (TextView) convertView.findViewById(R.id.webTitleTv);
	            convertView.setTag(viewHolder);
	        }
	    }else if (entities.get(position).getType() == 101||entities.get(position).getType() ==  100) {
	         if(convertView != null){
	             viewHolder = (ViewHolder) convertView.getTag();
	         }
	         // Types 100 and 101 share one prompt layout for both directions; it has only a time
	         // view and a prompt text view.
	         if(convertView == null||(viewHolder != null&&viewHolder.attentPromptTv == null)){
	             viewHolder = new ViewHolder();
	             convertView = mInflater.inflate(R.layout.chat_item_attent, null);
	             viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
	             viewHolder.attentPromptTv = (TextView) convertView.findViewById(R.id.attentPromptTv);
	             convertView.setTag(viewHolder);
	         }
	     }
		// 获取显示的信息
		final DBChatMsgEntity entity = entities.get(position);		
		//如果顺延的viewholder在显示时不为空，则进行处理
		if (viewHolder.attentPromptTv != null&&(entity.getType() == 101||entity.getType() == 100)) {
		        viewHolder.tvSendTime
	                    .setText(Utils.convertDate(Long
	                            .parseLong(entity.getAdd_time())));		        
	            // Type 100 carries a JSON object whose msg field is shown as is; type 101 shows a
	            // fixed follow notice whose wording depends on direction.
	            if(entity.getType() == 100){		                
		            try {
        	             // If the JSON cannot be parsed the stack trace is printed and the view
        	             // keeps whatever text it already had.
        	             JSONObject json = new JSONObject(entity.getMsg());		             
		                 viewHolder.attentPromptTv.setText(json.optString("msg"));
        	        } catch (JSONException e) {
        	            e.printStackTrace();
        	        }
	            }else if(entity.isComMsg()){
	                // Type 101 incoming reads as the other party having followed you; outgoing
	                // reads as you having followed them.
	                viewHolder.attentPromptTv.setText("对方已关注了你");
	            }else{
	                viewHolder.attentPromptTv.setText("你已关注了对方");
	            }		            		        
		} else {
		    // Incoming rows load the other party's avatar and open their profile on tap; outgoing
		    // rows load the signed-in user's avatar and get no click handler here.
		    if(entities.get(position).isComMsg()){
		        ImageLoader.getInstance().displayImage(Utils.getImgUrl(friendFace), viewHolder.headImg,
                        JieSiHuoApplication.getNoDefaultImgOptions());
		        viewHolder.headImg.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The listener is told before the profile activity starts; the profile
                        // gets the sender uid of the tapped message.
                        listener.onLookFriendInfo();
                        Intent profile_intent = new Intent(context,ProfileActivity.class);
                        profile_intent.putExtra(ProfileActivity.PROFILE_UID, entities.get(position).getSend_uid());
                        context.startActivity(profile_intent);
                    }
                });
		    }else{		        
		        ImageLoader.getInstance().displayImage(JieSiHuoApplication.getUserInfo().getFace(), viewHolder.headImg,
                        JieSiHuoApplication.getNoDefaultImgOptions());		       
		    }
		    
			//查看和前一个item之间是否有时间间隔大于5分钟，有则显示
	        if(position > 0&&entities.get(position - 1).getAdd_time() != null){
	            oldTime = Long.parseLong(entities.get(position - 1).getAdd_time());
	        }else{
	            oldTime = 0;
	        }			
			// Unless the entity reports its time was already compared, the flag is recomputed and
			// stored on the entity, so later binds read it from the entity.
			if(!entity.isCompareTime() && entity.getAdd_time() != null){
			    entity.setShowTime(isShowTime(Long.parseLong(entity.getAdd_time()),
	                    oldTime)); 
			}			
			// The separator is hidden explicitly, not just left alone, because a recycled row may
			// still show a time from its previous message.
			if (entity.isShowTime() && entity.getAdd_time() != null) {
				viewHolder.tvSendTime.setVisibility(View.VISIBLE);
				viewHolder.tvSendTime
						.setText(Utils.convertDate(Long
								.parseLong(entity.getAdd_time())));
			} else {
				viewHolder.tvSendTime.setVisibility(View.GONE);
			}	
			// Text message bodies are JSON; the msg field is passed through EmoticonManager so
			// emoticon codes are shown as images.
			if(entity.getType() == 0 ){
			    if(viewHolder.tvContent != null&&entity.getMsg() != null){
		             try {
		                 JSONObject json = new JSONObject(entity.getMsg());
		                 viewHolder.tvContent.setText(EmoticonManager.getInstance(
	                             context).convertMsg(json.optString("msg")));
		                
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }		                     
		             // Long press opens the copy dialog with the text as displayed; returning
		             // false leaves the event unconsumed.
		             viewHolder.tvContent.setOnLongClickListener(new OnLongClickListener() {
                        
                        //自定义弹出框
                        @Override
                        public boolean onLongClick(View v) {
                            showCopyDialog(((TextView)v).getText().toString());
                            return false;
                        }
                    });
		        }else{
		            Trace.d("tvcontent is null type:"+entity.getType());
		        }
			}else if(entity.getType() ==  1){
			     // Picture bodies deserialize into ChatContentEntity; the remote small image is
			     // preferred, otherwise a local file that still exists is decoded down to about
			     // 400 by 400.
			     ChatContentEntity chatContentEntity = JsonParser.deserializeByJson(entity.getMsg(), ChatContentEntity.class);
			     if(viewHolder.chatting_content_mask_iv != null){
		             try{
	                     if(chatContentEntity.getSmall() != null){
	                         ImageLoader.getInstance().displayImage(chatContentEntity.getSmall(), viewHolder.chatting_content_mask_iv,JieSiHuoApplication.getGlobalImgOptions());	                         
	                     }else if(chatContentEntity.getLocalPhotoPath() != null&&FileUtil.isFileExist(chatContentEntity.getLocalPhotoPath())){
	                         viewHolder.chatting_content_mask_iv.setImageDrawable(ImageUtil.createDrawableOfSampleSize(chatContentEntity.getLocalPhotoPath(), 400, 400));
	                     }	                
		             }catch(OutOfMemoryError e){
		                 e.printStackTrace();
		             }
		         }else if(viewHolder.chatting_content_mask_iv == null){
		             Trace.d("chatting_content_mask_iv is null type:"+entity.getType());
		         }		        
		        // Tapping hands the raw JSON body, not the parsed entity, to the photo browser
		        // listener.
		        viewHolder.chatting_content_mask_iv.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {                       
                        browsePhotoListener.onBrowseChatPhoto(entity.getMsg());                        
                    }
                });
			}else if(entity.getType() ==  6){
			    Trace.d("msg:"+entity.getMsg());
			    try {
        	          // Web card bodies are JSON with img, title, url and memo; optString returns
        	          // an empty string for a missing key instead of throwing.
        	          JSONObject jsonObj = new JSONObject(entity.getMsg());
        	          final AdEntity adEntity = new AdEntity();
        	          adEntity.setImg(jsonObj.optString("img"));	
        	          adEntity.setTitle(jsonObj.optString("title"));	
        	          adEntity.setUrl(jsonObj.optString("url"));
        	          adEntity.setMemo(jsonObj.optString("memo"));
        	        if(viewHolder.webLayout != null){
        	           // The click handler captures the AdEntity built for this row and passes it
        	           // to onOpenWebUrl.
        	           viewHolder.webLayout.setOnClickListener(new OnClickListener() {
	                        
	                        @Override
	                        public void onClick(View v) {
	                            listener.onOpenWebUrl(adEntity);	                            
	                        }
	                    });
        	            if(adEntity.getMemo() != null){
        	                viewHolder.webMemoTv.setVisibility(View.VISIBLE);
        	                viewHolder.webMemoTv.setText(adEntity.getMemo());
        	            }else{
        	                viewHolder.webMemoTv.setVisibility(View.GONE);
        	            }
	                    viewHolder.webTitleTv.setText(adEntity.getTitle());        	                    
	                    ImageLoader.getInstance().displayImage(adEntity.getImg(), viewHolder.webViewImg, JieSiHuoApplication.getGlobalImgOptions());	                   
        	        }        	            
                } catch (JSONException e) {
                    e.printStackTrace();
                }		            
			}else if(entity.getType() == 3){
			    //设置语音是否已读
			    if (entities.get(position).isComMsg()&&viewHolder.chatAudioImg != null) {
	                // The unplayed marker is tagged with the lid so onStartPlayImgAnimation can
	                // hide it once playback begins; it shows while readState is NO_READ.
	                viewHolder.chatAudioImg.setTag(entities.get(position)
	                        .getLid()
	                        + VOICE_POINT_SINAL);
	                if (entities.get(position).getReadState() == MsgDetailDBManager.NO_READ) {
	                    viewHolder.chatAudioImg.setVisibility(View.VISIBLE);
	                }else{
	                    viewHolder.chatAudioImg.setVisibility(View.GONE);
	                }
	                
	            }
			    //设置语音播放标志
			    ChatContentEntity contentEntity = JsonParser.deserializeByJson(entity.getMsg(), ChatContentEntity.class);
                if(contentEntity != null){
                    // The play icon is tagged with the file name so the playback callbacks can
                    // find it; a temp play state of 1 means this message is playing, so the
                    // animation restarts whenever the row is rebound.
                    String fileName = getFileName(contentEntity);
                    if(viewHolder.audioPlayImg != null){
                        //设置标记
                        viewHolder.audioPlayImg.setTag(fileName+VOICE_SINGAL);
                        //判断是否需要显示录音播放动画
                        if(entity.getTemp_play_state() == 1){
                            startPlayAudioAnima(viewHolder.audioPlayImg, entity.isComMsg());
                        }else{
                            stopPlayAudioAnim(viewHolder.audioPlayImg, entity.isComMsg());
                        }
                    }
                }
			    //设置语音时长和长度
                if(contentEntity != null && contentEntity.getTime() != null){
                    // Duration is stored as a string of whole seconds and shown with a trailing s
                    // and quote mark.
                    final int time = Integer.parseInt(contentEntity.getTime());
                    if(viewHolder.audioTimeTv != null){
                        viewHolder.audioTimeTv.setText(time+"s\"");
                    }
                    if(viewHolder.chatting_audio_layout != null){
                        viewHolder.chatting_audio_layout.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // Tapping gives the audio manager the whole list together with the
                                // tapped entry.
                                ChatMsgAudioManager.getInstance().initAudioData(entities, entities.get(position));                                
                            }
                        });
                        // Bubble width grows 4 px per second from a 120 px base and is capped at
                        // screen width minus 200; for example 10 s gives 160 px, and 300 s gives
                        // 1320 px, capped to 880 px on a 1080 px wide screen.
                        int width = time*4+120;
                        if(width > (MobileConfig.getMobileConfig(context).getWidth() - 200)){
                            width = MobileConfig.getMobileConfig(context).getWidth() - 200;
                        }
                        // The cast assumes the bubble's parent is a RelativeLayout; the height is
                        // reset to wrap content each bind.
                        RelativeLayout.LayoutParams params = (LayoutParams) viewHolder.chatting_audio_layout.getLayoutParams();
                        params.width = width;
                        params.height = LayoutParams.WRAP_CONTENT;
                        viewHolder.chatting_audio_layout.setLayoutParams(params);
                    }
                }
			}else if(entity.getType() == 2){
			    // Location bodies deserialize into ChatContentEntity with latitude, longitude and
			    // address; the map image is loaded from a URL built by getMapUrl.
			    final ChatContentEntity contentEntity = JsonParser.deserializeByJson(entity.getMsg(), ChatContentEntity.class);
			    //设置位置信息
			    if(viewHolder.locationAdressTV != null){
			        viewHolder.locationAdressTV.setText(contentEntity.getAddress());
			    }
			    //设置地图
			  if(viewHolder.localtionImg != null){
			        Trace.d("viewholder.locationImg is not null");
			        ImageLoader.getInstance().displayImage(getMapUrl(contentEntity.getLat(), contentEntity.getLon()),
                    		 viewHolder.localtionImg, JieSiHuoApplication.getGlobalImgOptions());
	                    viewHolder.localtionImg.setVisibility(View.VISIBLE);
	                
	            }else{
	                Trace.d("map chat content is null");
	            }
			  if(viewHolder.chattingLocationLayout != null){
			      // Tapping reports latitude, longitude and address to the map listener.
			      viewHolder.chattingLocationLayout.setOnClickListener(new OnClickListener() {
			            
			            @Override
			            public void onClick(View v) {
			                mapListener.onShowMap(contentEntity.getLat(), contentEntity.getLon(), contentEntity.getAddress());     
			            }
			        });
			  }
			}

			//设置发送状态
			if (entity.getLid() != null && !entities.get(position).isComMsg()) {
			    // Tags on the three status views let updateMsgSendState find this row's indicators
			    // by lid after a send finishes or fails.
			    viewHolder.readStateTv.setTag(entity.getLid() + READ_SIGNAL);
			    viewHolder.sendingProgress.setTag(entity.getLid()
                        + PROGRESS_SIGNAL);
			    viewHolder.sendFailImg.setTag(entity.getLid()
                        + SEND_FAIL_SIGNAL);
			}
			if (!entities.get(position).isComMsg()) {
			    // Exactly one indicator is shown per outgoing row: the fail icon, the progress
			    // bar, or the read label; tapping the fail area asks the listener to resend this
			    // message.
			    if(entity.getSendState() == MsgDetailDBManager.SEND_FAIL){
			        viewHolder.sendFailLayout.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            listener.onSendMsgFailAgainSend(entities.get(position));
                        }
                    });
			        viewHolder.sendFailImg.setVisibility(View.VISIBLE);
			        viewHolder.sendingProgress.setVisibility(View.GONE);
			        viewHolder.readStateTv.setVisibility(View.GONE);
			    }else if(entity.getSendState() == MsgDetailDBManager.SEND_ING){
			        viewHolder.sendingProgress.setVisibility(View.VISIBLE);
			        viewHolder.sendFailImg.setVisibility(View.GONE);
			        viewHolder.readStateTv.setVisibility(View.GONE);
			    }else{
			        viewHolder.sendFailImg.setVisibility(View.GONE);
			        viewHolder.sendingProgress.setVisibility(View.GONE);
			        viewHolder.readStateTv.setVisibility(View.VISIBLE);
			        // A successfully sent message shows the delivered label in one color while
			        // unread and the read label in another color once read.
			        if(entity.getReadState() == MsgDetailDBManager.NO_READ){
			            viewHolder.readStateTv.setText("送达");			            
			            viewHolder.readStateTv.setTextColor(JieSiHuoApplication.mContext.getResources().getColor(R.color.no_read_font_color));
			        }else{
			            viewHolder.readStateTv.setText("已读");
			            viewHolder.readStateTv.setTextColor(JieSiHuoApplication.mContext.getResources().getColor(R.color.already_read_font_color));
			        }
			    }
			}
		}

		return convertView;
	}

	/**
	 * 列表项控件缓存
	 *
	 */
	class ViewHolder {
		/**
		 * Each field is null when the inflated layout lacks that view; getView relies on those
		 * nulls to tell when a recycled row came from a different layout.
		 */
		ImageView testImg;
		MyTextView tvContent;
		RoundImageView localtionImg;
		RelativeLayout chattingLocationLayout;
		TextView locationAdressTV;
		ProgressBar downMapProgress;
		RoundImageView headImg;
		TextView tvSendTime;
		ImageView testHeadImg;
		TextView readStateTv;
		ProgressBar sendingProgress;
		ImageView sendFailImg;
		LinearLayout sendFailLayout;
		RoundImageView chatting_content_mask_iv;
		RoundImageView webViewImg;
		TextView webTitleTv;
		TextView webMemoTv;
		LinearLayout webLayout;
		RelativeLayout chatting_audio_layout;
		TextView audioTimeTv;
		ImageView audioPlayImg;
		ImageView chatAudioImg;
		boolean isComMsg = true;
		TextView attentPromptTv;
	}

	/**
	 * Marks the entity as playing so a later rebind restarts the animation, clears the unplayed
	 * marker of an incoming message and records it as read, then starts the animation on the play
	 * icon found by file-name tag. A row that is off screen yields null from findViewWithTag,
	 * which startPlayAudioAnima ignores.
	 */
	@Override
	public void onStartPlayImgAnimation(DBChatMsgEntity chatMsgEntity) {
	    if(listView != null&&chatMsgEntity != null){
	        chatMsgEntity.setTemp_play_state(1);
	        if(chatMsgEntity.isComMsg()){
	            ImageView chatAudioImg = (ImageView) listView
                        .findViewWithTag(chatMsgEntity.getLid()+ VOICE_POINT_SINAL);
                if (chatAudioImg != null) {
                    chatAudioImg.setVisibility(View.GONE);                    
                }
                // The read state is written to the database and then mirrored on the in-memory
                // entity so the next bind hides the marker.
                MsgDetailDBManager.getInstance().updateReadState(chatMsgEntity.getLid());
                chatMsgEntity.setReadState(MsgDetailDBManager.ALREADY_READ); 
	        }
	            ImageView playImg = (ImageView)listView.findViewWithTag(getFileName(JsonParser.deserializeByJson(chatMsgEntity.getMsg(), ChatContentEntity.class))+VOICE_SINGAL);
	            startPlayAudioAnima(playImg, chatMsgEntity.isComMsg());
	            
	    }else{
	        if(listView == null){
	            Trace.d("listview is null");
	        }
	        if(chatMsgEntity == null){
	            Trace.d("chatmsgEntity is null");
	        }
	    }
    }

    /**
     * Clears the playing state so rebinding shows the static icon, then stops the animation on the
     * visible play icon if it is found.
     */
    @Override
    public void onStopPlayImgAnimation(DBChatMsgEntity chatMsgEntity) {
        if(listView != null&&chatMsgEntity != null){
            chatMsgEntity.setTemp_play_state(0);
            ImageView playImg = (ImageView)listView.findViewWithTag(getFileName(JsonParser.deserializeByJson(chatMsgEntity.getMsg(), ChatContentEntity.class))+VOICE_SINGAL);
            stopPlayAudioAnim(playImg, chatMsgEntity.isComMsg());
            
        }else{
            if(listView == null){
                Trace.d("listview is null");
            }
            if(chatMsgEntity == null){
                Trace.d("chatmsgEntity is null");
            }
        }
    }
    
    /**
     * 设置是否显示发送时间,判断规则是当前item和前一个item发送时间超过5分则显示发送时间
     * @param currTime
     * @param oldTime
     */
	private boolean isShowTime(long currTime,long oldTime) {
		// Times are epoch seconds. When both fall in the same calendar hour the minute fields are
		// compared directly; otherwise the difference of whole minutes since the epoch is used.
		// For example 10:03:50 against 10:08:10 gives 8 minus 3, which is 5, so no separator;
		// 10:58 against 11:05 gives 7, so one is shown.
		boolean isShowTime = true;
		    // A zero time on either side means there is nothing to compare, so the separator is
		    // shown.
		    if(oldTime == 0||currTime == 0){
		        isShowTime = true;
		    }else{
                SimpleDateFormat sdfDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting uses the default time zone, so hour boundaries follow the device
                // clock.
                String oldTimeStr = sdfDetail.format(new Date(oldTime*1000L));
                String currTimeStr = sdfDetail.format(new Date(currTime*1000L));
                //取时间的前14位
                String startCurrTimeStr = currTimeStr.substring(0, 14);
                String startOldTimeStr = oldTimeStr.substring(0, 14);
                if(startCurrTimeStr.equals(startOldTimeStr)){
                    
                    String currMinStr = currTimeStr.substring(14, 16);
                    String oldMinStr = oldTimeStr.substring(14, 16);
                    if(Integer.parseInt(currMinStr) - Integer.parseInt(oldMinStr) <= SHOW_TIME_GAP){
                        isShowTime = false;
                    }else{
                        isShowTime = true;
                    }
                    
                }else{
                    // Integer division truncates each time to its minute index before subtracting.
                    isShowTime = currTime / 60 - oldTime / 60 > SHOW_TIME_GAP;
                }
		    }
			return isShowTime;
	}
	/**
	 *更新发送状态
	 * @param entity
	 */
	public void updateMsgSendState(DBChatMsgEntity entity){	
	    // Applies the same indicator rules as the end of getView, but only to the row currently on
	    // screen, found by lid tag; if the row is not visible nothing changes and the next getView
	    // applies the state.
	    ImageView sendFailImg = null;
	    ProgressBar sendingProgress = null;
	    TextView readStateTv = null;
	    if (entity.getLid() != null) {
	         sendFailImg = (ImageView) listView.findViewWithTag(entity
                        .getLid() + SEND_FAIL_SIGNAL);
	        sendingProgress = (ProgressBar) listView.findViewWithTag(entity
                        .getLid() + PROGRESS_SIGNAL);
	        readStateTv = (TextView)listView.findViewWithTag(entity
                        .getLid() + READ_SIGNAL);
	    }	    
	   // The fail icon alone decides whether the update runs; the other two lookups are only
	   // logged when missing.
	   if(sendFailImg == null){
	       Trace.d("sendfail img is null");
	   }else{
		   if(sendingProgress == null){
		       Trace.d("sending progress is null");
		   }
		   if(readStateTv == null){
		       Trace.d("read state is null");
		   }
	       if (!entity.isComMsg()) {			   
			    if(entity.getSendState() == MsgDetailDBManager.SEND_FAIL){
			        sendFailImg.setVisibility(View.VISIBLE);			        
			        sendingProgress.setVisibility(View.GONE);
			        readStateTv.setVisibility(View.GONE);
			    }else if(entity.getSendState() == MsgDetailDBManager.SEND_ING){
			        sendFailImg.setVisibility(View.GONE);
			        sendingProgress.setVisibility(View.VISIBLE);
			        readStateTv.setVisibility(View.GONE);
			    }else{
			        sendFailImg.setVisibility(View.GONE);
			        sendingProgress.setVisibility(View.GONE);
			        readStateTv.setVisibility(View.VISIBLE);
			        if(entity.getReadState() == MsgDetailDBManager.NO_READ){
			            readStateTv.setText("送达");			            
			            readStateTv.setTextColor(JieSiHuoApplication.mContext.getResources().getColor(R.color.no_read_font_color));
			        }else{
			            readStateTv.setText("已读");
			            readStateTv.setTextColor(JieSiHuoApplication.mContext.getResources().getColor(R.color.already_read_font_color));
			        }
			    }
			}
	   }
	    
		
	}
	/**
	 * 获取文件名称
	 * @param entity
	 * @return
	 */
	private String getFileName(ChatContentEntity entity) {
		// Prefers the remote url over the local recording path and returns the text after the last
		// slash, or the whole string when there is no slash; for example a/b/c.amr gives c.amr. A
		// null entity gives an empty string.
		String fileName = "";
		if (entity == null) {
			return fileName;
		}
		String url = null;
		if (entity.getUrl() != null) {
			url = entity.getUrl();
		}else if(entity.getLocalRecordUrl() != null){
		    url = entity.getLocalRecordUrl();
		}
		fileName = url.substring(url.lastIndexOf("/") + 1);
		return fileName;
	}
    /**
     * 获取视频文件名称
     * @param entity
     * @return
     */
    private String getVideoFileName(ChatContentEntity entity) {
        // Same rule as getFileName but falls back to the local video path, and returns an empty
        // string when neither path is set.
        String fileName = "";
        if (entity == null) {
            return fileName;
        }
        String url = null;
        if (entity.getUrl() != null) {
            url = entity.getUrl();
        }else if(entity.getLocalVideoUrl() != null){
            url = entity.getLocalVideoUrl();
        }
        if (url == null) {
            Trace.d("url is null url:"+entity.getUrl()+" localurl:"+entity.getLocalVideoUrl());
            return fileName;
        }
        Trace.d("filename:"+url.substring(url.lastIndexOf("/") + 1));
        fileName = url.substring(url.lastIndexOf("/") + 1);

        return fileName;
    }
    /**
     * 开始播放语音动画
     * @param img
     * @param isComing
     */
    private void startPlayAudioAnima(ImageView img,boolean isComing){
        // The background is replaced by the direction's animation drawable and then started; the
        // cast requires that drawable to be a frame animation.
        if(img != null){            
            img.setBackgroundResource(isComing?R.drawable.audio_play_left:R.drawable.audio_play_right);
            AnimationDrawable frameAnimation =
              (AnimationDrawable) img.getBackground();
            frameAnimation.start();
        }
    }
    /**
     * 关闭播放语音动画
     * @param img
     * @param isComing
     */
    private void stopPlayAudioAnim(ImageView img,boolean isComing){
        // Swapping in a static drawable removes the running animation from view.
        if(img != null){            
            img.setBackgroundResource(isComing?R.drawable.audio_play_left_00:R.drawable.audio_play_right_00);
        }
    }
    /**
     * @function:停止audio播放
     */
    public void stopPlay(){
        // Delegates to the audio manager, which also triggers the stop callback for the playing
        // row.
        ChatMsgAudioManager.getInstance().stopPlayAudio();
    }
    /**
     * 销毁时停止语音播放
     */
    public void ondestroy(){
        // Called from the screen's teardown so voice playback does not outlive the chat view.
        ChatMsgAudioManager.getInstance().stopPlayAudio();
    }
    /**
     * 长按文字弹出复制选项框
     */
    private void showCopyDialog(final String message){
        // No dialog is built while the activity is finishing, so nothing is shown over a closing
        // screen.
        if(!context.isFinishing()){            
        View view  = context.getLayoutInflater().inflate(R.layout.chat_text_copy_popupwindow, null);//取得布局
        final Dialog dialog = new Dialog(context,R.style.Theme_dialog);//构建对话框
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);//设置对话框的View
        Button popupbtn=(Button) view.findViewById(R.id.popbtn);//设置复制按钮监听器
        popupbtn.setOnClickListener(new OnClickListener() {    
            @Override
            public void onClick(View v) {
                // 得到剪贴板管理器
                ClipboardManager cm = (ClipboardManager) JieSiHuoApplication.mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text goes to the clipboard as a plain-text clip labelled copy, then the
                // dialog closes and a confirmation message is shown.
                ClipData clip = ClipData.newPlainText("copy", message);
                cm.setPrimaryClip(clip);
                dialog.dismiss();
                Utils.showMessage("已经复制成功！！！");
            }
        });
        dialog.show();   
        }
    }
    /**
     * 获取定位地图路径
     * @param lat
     * @param lon
     * @return
     */
    private String getMapUrl(String lat,String lon){
        
        // Builds a static map image request centred on longitude then latitude, zoom 11, with a
        // marker at the same point; width and height are 180 by 120 scaled by screen density,
        // which yields floats, so density 3 gives 540.0 by 360.0.
        String path =  "http://api.map.baidu.com/staticimage?center="+lon+","+lat+"&zoom=11&width="+(180.0F*MobileConfig.getMobileConfig(context).getDensity())+"&height="+(120.0F*MobileConfig.getMobileConfig(context).getDensity())+"&markers="+lon+","+lat;
        Trace.d("map path:"+path);
        return path;
    }

}
