/*
 * Binds a list of group chat messages to a ListView and picks one of several row layouts by
 * message type (text, picture, location, voice, web card, follow notice) and by whether the
 * message came in or went out. The owner calls setEntities and setListener before the list is
 * shown. getView then inflates or reuses a row, fills it from the message's JSON payload, and
 * wires clicks to the three listeners or to the audio manager singleton. Rows carry string tags
 * built from a message lid or audio file name plus a fixed suffix, so onStartPlayImgAnimation,
 * onStopPlayImgAnimation and updateMsgSendState can update a visible row in place without
 * rebinding the list. Whether a row shows its send time depends on the gap to the previous
 * message, and the result is cached on the message itself.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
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
 * Lint's NewApi check is silenced for the whole class, so calls to platform APIs newer than the
 * minimum SDK are not flagged here.
 */
@SuppressLint("NewApi")
public class GroupMsgAdapter extends BaseAdapter implements ChatAudioListener
{

    /**
     * Suffix appended to a message's lid to tag its sending spinner; updateMsgSendState looks the
     * spinner up by the same string, so both sides must build it identically.
     */
    private static final String PROGRESS_SIGNAL = "_PROGRESS_SIGNAL";

    /**
     * Suffix appended to a message's lid to tag its send-failed icon; updateMsgSendState looks the
     * icon up with the same concatenation.
     */
    private static final String SEND_FAIL_SIGNAL = "_SEND_FAIL_SIGNAL";

    /**
     * Suffix appended to a message's lid to tag the unread dot on incoming voice rows;
     * onStartPlayImgAnimation hides the dot it finds under this tag.
     */
    private static final String VOICE_POINT_SINAL = "_VOICE_POINT_SINAL";

    /**
     * Suffix appended to the audio file name from getFileName to tag a voice row's play icon, so
     * both playback callbacks can start or stop its animation.
     */
    private static final String VOICE_SINGAL = "_VOICE_SINGAL";

    /**
     * Gap in minutes used by isShowTime; a message at most this close to the previous one hides
     * its time label.
     */
    private static final int SHOW_TIME_GAP = 5;

    /**
     * The two values getItemViewType returns; the ListView recycles rows only within one type, so
     * an incoming row is never handed back for an outgoing message.
     */
    public interface IMsgViewType
    {
        int IMVT_COM_MSG = 0;

        int IMVT_TO_MSG = 1;
    }

    /**
     * Messages in display order, held by reference rather than copied; the entry at position - 1
     * is the one used for the time-gap check at position.
     */
    private ArrayList<DBChatMsgEntity> entities;

    private LayoutInflater mInflater;

    private ListView listView;

    /**
     * Holder of the row bound most recently; each type branch in getView sets it from the recycled
     * row's tag or from a fresh inflate before the fields are filled.
     */
    private ViewHolder viewHolder = null;

    /**
     * Send time in seconds of the message before the one being bound, or 0 when there is none;
     * getView sets it just before isShowTime reads it.
     */
    long oldTime = 0;

    private SendMsgAndLookUserInfoListener listener;

    private BrowsePhotoListener browsePhotoListener;

    private ShowMapListener mapListener;

    private Activity context;

    public GroupMsgAdapter(Activity context, ListView listView)
    {

        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        // Registers this adapter with the audio manager singleton, so playback start and stop
        // arrive at onStartPlayImgAnimation and onStopPlayImgAnimation.
        ChatMsgAudioManager.getInstance().setListener(this);

    }

    public void setEntities(ArrayList<DBChatMsgEntity> entities)
    {
        // getView and getItemViewType index this list directly; getCount reports 0 until it is
        // set, so no row is requested before then.
        this.entities = entities;
    }

    public void setListener(SendMsgAndLookUserInfoListener listener, BrowsePhotoListener browsePhotoListener,
            ShowMapListener mapListener)
    {
        // These listeners are read only inside click handlers created by getView, so they must be
        // set before the user taps a row, not before binding.
        this.listener = listener;
        this.browsePhotoListener = browsePhotoListener;
        this.mapListener = mapListener;
    }

    @Override
    public int getCount()
    {
        // Null and empty lists both give 0, so the ListView asks for no rows until setEntities
        // supplies messages.
        return (entities != null && entities.size() > 0) ? entities.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, boxed, rather than the message; callers that need the
        // message index the list they passed to setEntities.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only direction decides the view type, so a recycled row of the same direction may still
        // hold another message type's layout; getView detects this by checking the holder's
        // fields.
        DBChatMsgEntity entity = entities.get(position);

        return entity.isComMsg() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of distinct values getItemViewType can return, here IMVT_COM_MSG
        // and IMVT_TO_MSG.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Each branch handles one type and direction pair: it takes the holder from a recycled
        // row, keeps the row only if that holder has the widgets this layout needs, and otherwise
        // inflates the matching layout. For example, an incoming text message handed a recycled
        // incoming picture row finds tvContent null, so a fresh text layout is inflated.
        if (entities.get(position).getType() == 0 /* text */
                && entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A non-null tvContent shows a text layout, and a non-null tvUserName shows the
            // incoming variant that carries the sender's name.
            if (convertView == null
                    || ((viewHolder != null && (viewHolder.tvContent == null || viewHolder.tvUserName == null))))
            {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so the root element's layout_ attributes in the XML
                // are not applied; the ListView supplies its own params when it adds the row.
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);

                viewHolder.tvContent = (MyTextView) convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userNameTv);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);

                convertView.setTag(viewHolder);
            }

        }
        else if (entities.get(position).getType() == 0 /* text */
                && !entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // sendFailLayout marks the outgoing variant, which also carries the sending spinner
            // and the fail icon bound at the end of getView.
            if (convertView == null
                    || ((viewHolder != null && (viewHolder.sendFailLayout == null || viewHolder.tvContent == null))))
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                viewHolder.tvContent = (MyTextView) convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
                viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
                viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
                convertView.setTag(viewHolder);
            }

        }
        else if (entities.get(position).getType() == 3 /* voice record */
                && entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // chatting_audio_layout proves a voice layout, and tvUserName proves the incoming
            // variant.
            if (convertView == null
                    || ((viewHolder != null && (viewHolder.chatting_audio_layout == null || viewHolder.tvUserName == null))))
            {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.chatting_item_audio_left, null);
                viewHolder.chatting_audio_layout = (RelativeLayout) convertView
                        .findViewById(R.id.chatting_audio_layout);
                viewHolder.audioPlayImg = (ImageView) convertView.findViewById(R.id.audioPlayImg);
                viewHolder.audioTimeTv = (TextView) convertView.findViewById(R.id.audioTimeTv);
                viewHolder.chatAudioImg = (ImageView) convertView.findViewById(R.id.chatAudioImg);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);

                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userNameTv);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);

                convertView.setTag(viewHolder);
            }

        }
        else if (entities.get(position).getType() == 3 /* voice record */
                && !entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (convertView == null
                    || (viewHolder != null && viewHolder.chatting_audio_layout == null || viewHolder.sendFailLayout == null))
            {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.chatting_item_audio_right, null);
                viewHolder.chatting_audio_layout = (RelativeLayout) convertView
                        .findViewById(R.id.chatting_audio_layout);
                viewHolder.audioPlayImg = (ImageView) convertView.findViewById(R.id.audioPlayImg);
                viewHolder.audioTimeTv = (TextView) convertView.findViewById(R.id.audioTimeTv);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
                viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
                viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
                convertView.setTag(viewHolder);
            }
        }
        else if (entities.get(position).getType() == 1 /* picture */
                && entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // chatting_content_mask_iv proves a picture layout; tvUserName marks the incoming
            // side.
            if (convertView == null
                    || (viewHolder != null && (viewHolder.chatting_content_mask_iv == null || viewHolder.tvUserName == null)))
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chatting_item_pic_left, null);
                viewHolder.chatting_content_mask_iv = (RoundImageView) convertView
                        .findViewById(R.id.chatting_content_mask_iv);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userNameTv);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                convertView.setTag(viewHolder);
            }

        }
        else if (entities.get(position).getType() == 1 /* picture */
                && !entities.get(position).isComMsg())
        {

            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The outgoing picture row also needs sendFailLayout, because the send-state block at
            // the end of getView uses its spinner and fail icon.
            if (convertView == null
                    || (viewHolder != null && (viewHolder.chatting_content_mask_iv == null || viewHolder.sendFailLayout == null)))
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chatting_item_pic_right, null);
                viewHolder.chatting_content_mask_iv = (RoundImageView) convertView
                        .findViewById(R.id.chatting_content_mask_iv);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
                viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
                viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
                convertView.setTag(viewHolder);
            }
        }
        else if (entities.get(position).getType() == 2 /* location */
                && !entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // localtionImg proves a location layout; sendFailLayout marks the outgoing side.
            if (convertView == null
                    || (viewHolder != null && (viewHolder.localtionImg == null || viewHolder.sendFailLayout == null)))
            {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.chatting_item_msg_location_right, null);
                viewHolder.localtionImg = (RoundImageView) convertView.findViewById(R.id.locationImg);
                viewHolder.chattingLocationLayout = (RelativeLayout) convertView
                        .findViewById(R.id.chattingLocationLayout);
                viewHolder.locationAdressTV = (TextView) convertView.findViewById(R.id.locationAdressTV);
                viewHolder.downMapProgress = (ProgressBar) convertView.findViewById(R.id.downMapProgress);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.sendFailLayout = (LinearLayout) convertView.findViewById(R.id.sendFailLayout);
                viewHolder.sendFailImg = (ImageView) convertView.findViewById(R.id.sendFailImg);
                viewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.sendingProgress);
                convertView.setTag(viewHolder);
            }
        }
        else if (entities.get(position).getType() == 2 /* location */
                && entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (convertView == null
                    || (viewHolder != null && (viewHolder.localtionImg == null || viewHolder.tvUserName == null)))
            {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.chatting_item_msg_location_left, null);
                viewHolder.localtionImg = (RoundImageView) convertView.findViewById(R.id.locationImg);
                viewHolder.chattingLocationLayout = (RelativeLayout) convertView
                        .findViewById(R.id.chattingLocationLayout);
                viewHolder.locationAdressTV = (TextView) convertView.findViewById(R.id.locationAdressTV);
                viewHolder.downMapProgress = (ProgressBar) convertView.findViewById(R.id.downMapProgress);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userNameTv);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                convertView.setTag(viewHolder);
            }
        }
        else if (entities.get(position).getType() == 6 /* web page */
                && entities.get(position).isComMsg())
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled incoming web row is kept only if the image, the clickable card and the
            // name label are all present.
            if (convertView == null
                    || (viewHolder != null && (viewHolder.webViewImg == null || viewHolder.webLayout == null || viewHolder.tvUserName == null)))
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chatting_item_web_left, null);

                viewHolder.webViewImg = (RoundImageView) convertView.findViewById(R.id.webviewImg);
                viewHolder.headImg = (RoundImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.webLayout = (LinearLayout) convertView.findViewById(R.id.webLayout);
                viewHolder.webMemoTv = (TextView) convertView.findViewById(R.id.webMemoTv);
                viewHolder.webTitleTv = (TextView) convertView.findViewById(R.id.webTitleTv);

                viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.userNameTv);
                convertView.setTag(viewHolder);
            }
        }
        else if (101 == entities.get(position).getType()
                || 100 == entities.get(position).getType()) // follow notice or prompt
        {
            if (convertView != null)
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // attentPromptTv exists only in the notice layout, so its presence is enough to reuse
            // the row.
            if (convertView == null || (viewHolder != null && viewHolder.attentPromptTv == null))
            {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.chat_item_attent, null);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.attentPromptTv = (TextView) convertView.findViewById(R.id.attentPromptTv);

                convertView.setTag(viewHolder);
            }
        }

        final DBChatMsgEntity entity = entities.get(position);

        // Notice and prompt rows always show their time and skip the head image, name, time-gap
        // and send-state handling in the else branch.
        if (viewHolder.attentPromptTv != null
                && (101 == entity.getType() || 100 == entity
                        .getType()))
        {
            // add_time holds epoch seconds as a decimal string; Long.parseLong throws
            // NumberFormatException if it is null or not numeric.
            viewHolder.tvSendTime.setText(Utils.convertDate(Long.parseLong(entity.getAdd_time())));

            if (100 == entity.getType())
            {
                try
                {

                    // A prompt's payload is a JSON object whose "msg" field is shown as is; on
                    // malformed JSON the stack trace is printed and the label is not set.
                    JSONObject json = new JSONObject(entity.getMsg());
                    viewHolder.attentPromptTv.setText(json.optString("msg"));

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {

                // Follow-notice text is fixed and chosen only by direction: the incoming wording
                // says the other side followed you, the outgoing wording says you followed them.
                if (entity.isComMsg())
                {

                    viewHolder.attentPromptTv.setText("对方已关注了你");
                }
                else
                {
                    viewHolder.attentPromptTv.setText("你已关注了对方");
                }

            }
        }
        else
        {
            if (entities.get(position).isComMsg())
            {
                // The name label appears only when the message carries a nickname; otherwise it is
                // set to GONE and takes no space.
                if (viewHolder.tvUserName != null)
                {
                    if (entity.getSend_nickname() != null)
                    {
                        viewHolder.tvUserName.setText(entity.getSend_nickname());
                        viewHolder.tvUserName.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.tvUserName.setVisibility(View.GONE);
                    }

                }
                else
                {
                    Trace.d("tv userName is null send name:" + entity.getSend_nickname());
                }

                // The sender's face path goes through Utils.getImgUrl before loading, with options
                // that show no default image.
                ImageLoader.getInstance().displayImage(Utils.getImgUrl(entity.getSend_face()), viewHolder.headImg,
                        JieSiHuoApplication.getNoDefaultImgOptions());
                // A new click listener is set on each bind and replaces any listener left from the
                // row's earlier message; because position is captured, a tap opens the profile of
                // the message at that position.
                viewHolder.headImg.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The listener is notified first, and only then is ProfileActivity started
                        // with the sender's uid.
                        listener.onLookFriendInfo();

                        Intent profile_intent = new Intent(context, ProfileActivity.class);
                        profile_intent.putExtra(ProfileActivity.PROFILE_UID, entities.get(position).getSend_uid());
                        context.startActivity(profile_intent);
                    }
                });

            }
            else
            {
                // Outgoing rows show the signed-in user's face straight from the stored user info,
                // without going through Utils.getImgUrl.
                ImageLoader.getInstance().displayImage(JieSiHuoApplication.getUserInfo().getFace(),
                        viewHolder.headImg, JieSiHuoApplication.getNoDefaultImgOptions());
            }

            // Example: if the previous message has add_time "1000", oldTime becomes 1000. The
            // first row, or a previous row with no add_time, gives 0, which isShowTime treats as
            // always show.
            if ((position > 0) && (entities.get(position - 1).getAdd_time() != null))
            {
                oldTime = Long.parseLong(entities.get(position - 1).getAdd_time());
            }
            else
            {
                oldTime = 0;
            }

            // The decision is computed only while isCompareTime is false, and setShowTime stores
            // it on the message for later binds to reuse.
            if (!entity.isCompareTime() && entity.getAdd_time() != null)
            {
                entity.setShowTime(isShowTime(Long.parseLong(entity.getAdd_time()), oldTime));
            }

            // A message without add_time hides its time label whatever the cached flag says.
            if (entity.isShowTime() && entity.getAdd_time() != null)
            {
                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                viewHolder.tvSendTime.setText(Utils.convertDate(Long.parseLong(entity.getAdd_time())));
            }
            else
            {
                viewHolder.tvSendTime.setVisibility(View.GONE);
            }

            if (entity.getType() == 0)
            {
                // The text payload is JSON whose "msg" field goes through the emoticon manager's
                // convertMsg before display; on malformed JSON the text is not set.
                if (viewHolder.tvContent != null && entity.getMsg() != null)
                {
                    try
                    {

                        JSONObject json = new JSONObject(entity.getMsg());
                        viewHolder.tvContent.setText(EmoticonManager.getInstance(context).convertMsg(
                                json.optString("msg")));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // A long press offers to copy the displayed text; returning false leaves the
                    // event unconsumed.
                    viewHolder.tvContent.setOnLongClickListener(new View.OnLongClickListener()
                    {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            showCopyDialog(((TextView) v).getText().toString());
                            return false;
                        }
                    });

                }
                else
                {
                    Trace.d("tvcontent is null type:" + entity.getType());
                }

            }
            else if (entity.getType() == 1)
            {
                // The picture payload is deserialised into ChatContentEntity; a thumbnail URL from
                // getSmall takes precedence over a local file path.
                final ChatContentEntity chatContentEntity = JsonParser.deserializeByJson(
                        entity.getMsg(), ChatContentEntity.class);

                if (viewHolder.chatting_content_mask_iv != null)
                {
                    try
                    {
                        if (chatContentEntity.getSmall() != null)
                        {
                            ImageLoader.getInstance().displayImage(chatContentEntity.getSmall(),
                                    viewHolder.chatting_content_mask_iv, JieSiHuoApplication.getGlobalImgOptions());
                        }
                        else if (chatContentEntity.getLocalPhotoPath() != null
                                && FileUtil.isFileExist(chatContentEntity.getLocalPhotoPath()))
                        {
                            // A local photo is used only if its file still exists. An
                            // OutOfMemoryError while decoding or loading is caught and printed,
                            // which leaves the image view unset rather than ending the app.
                            viewHolder.chatting_content_mask_iv.setImageDrawable(ImageUtil.createDrawableOfSampleSize(
                                    chatContentEntity.getLocalPhotoPath(), 400, 400));
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }

                }
                else if (viewHolder.chatting_content_mask_iv == null)
                {

                    Trace.d("chatting_content_mask_iv is null type:" + entity.getType());
                }

                // A tap hands the raw JSON payload, not the parsed entity, to the browse listener.
                viewHolder.chatting_content_mask_iv.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        browsePhotoListener.onBrowseChatPhoto(entity.getMsg());
                    }
                });

            }
            else if (entity.getType() == 6)
            {
                Trace.d("msg:" + entity.getMsg());
                try
                {
                    // The web card payload is JSON with img, title, url and memo fields copied
                    // into an AdEntity; org.json's optString returns an empty string for a missing
                    // field, never null.
                    JSONObject jsonObj = new JSONObject(entity.getMsg());

                    final AdEntity adEntity = new AdEntity();
                    adEntity.setImg(jsonObj.optString("img"));
                    adEntity.setTitle(jsonObj.optString("title"));
                    adEntity.setUrl(jsonObj.optString("url"));
                    adEntity.setMemo(jsonObj.optString("memo"));
                    if (viewHolder.webLayout != null)
                    {
                        // A tap passes the whole AdEntity to the listener, which decides how its
                        // url is opened.
                        viewHolder.webLayout.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                listener.onOpenWebUrl(adEntity);
                            }
                        });
                        if (adEntity.getMemo() != null)
                        {
                            viewHolder.webMemoTv.setVisibility(View.VISIBLE);
                            viewHolder.webMemoTv.setText(adEntity.getMemo());
                        }
                        else
                        {
                            viewHolder.webMemoTv.setVisibility(View.GONE);
                        }
                        viewHolder.webTitleTv.setText(adEntity.getTitle());

                        ImageLoader.getInstance().displayImage(adEntity.getImg(), viewHolder.webViewImg,
                                JieSiHuoApplication.getGlobalImgOptions());
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (3 == entity.getType())
            {
                // The unread dot exists only on incoming voice rows. It is visible while the read
                // state is NO_READ and is tagged so onStartPlayImgAnimation can hide it when
                // playback begins.
                if (entities.get(position).isComMsg() && viewHolder.chatAudioImg != null)
                {
                    viewHolder.chatAudioImg.setTag(entities.get(position).getLid() + VOICE_POINT_SINAL);
                    if (entities.get(position).getReadState() == GroupMsgDBManger.NO_READ)
                    {
                        viewHolder.chatAudioImg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.chatAudioImg.setVisibility(View.GONE);
                    }
                }

                final ChatContentEntity contentEntity = JsonParser.deserializeByJson(
                        entity.getMsg(), ChatContentEntity.class);

                if (contentEntity != null)
                {
                    // The play icon is tagged with this file name; both playback callbacks rebuild
                    // the same tag from the message to find it again.
                    String fileName = getFileName(contentEntity);

                    if (viewHolder.audioPlayImg != null)
                    {
                        viewHolder.audioPlayImg.setTag(fileName + VOICE_SINGAL);

                        // 1 = playing
                        if (entity.getTemp_play_state() == 1)
                        {
                            // Restoring the animation from temp_play_state keeps a recycled row in
                            // step with playback that started or stopped while the row was off
                            // screen.
                            startPlayAudioAnima(viewHolder.audioPlayImg, entity.isComMsg());
                        }
                        else
                        {
                            stopPlayAudioAnim(viewHolder.audioPlayImg, entity.isComMsg());
                        }

                    }

                }

                if (contentEntity != null && contentEntity.getTime() != null)
                {
                    // Duration is stored as a decimal string of seconds; parseInt throws
                    // NumberFormatException on any other text.
                    final int time = Integer.parseInt(contentEntity.getTime());

                    if (viewHolder.audioTimeTv != null)
                    {
                        viewHolder.audioTimeTv.setText(time + "s\"");
                    }
                    if (viewHolder.chatting_audio_layout != null)
                    {
                        viewHolder.chatting_audio_layout.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                // entities.get(position) is read at tap time, and the whole list
                                // goes to the audio manager together with the tapped message.
                                ChatMsgAudioManager.getInstance().initAudioData(entities, entities.get(position));
                            }
                        });

                        // Bubble width grows 4 pixels per second from a 120-pixel base and is
                        // capped at screen width minus 200. Example: 10 s gives 160; 300 s gives
                        // 1320, which is capped to 880 on a 1080-pixel-wide screen.
                        int width = time * 4 + 120;

                        if (width > MobileConfig.getMobileConfig(context).getWidth() - 200)
                        {
                            width = MobileConfig.getMobileConfig(context).getWidth() - 200;
                        }
                        // The cast relies on the bubble's parent being a RelativeLayout in both
                        // voice layouts; height is reset to WRAP_CONTENT along with the new width.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.chatting_audio_layout
                                .getLayoutParams();
                        params.width = width;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        viewHolder.chatting_audio_layout.setLayoutParams(params);
                    }

                }
            }
            else if (entity.getType() == 2)
            {
                // The location payload supplies the address text and the lat and lon strings used
                // both for the preview and for the tap.
                final ChatContentEntity contentEntity = JsonParser.deserializeByJson(
                        entity.getMsg(), ChatContentEntity.class);

                if (viewHolder.locationAdressTV != null)
                {
                    viewHolder.locationAdressTV.setText(contentEntity.getAddress());
                }

                if (viewHolder.localtionImg != null)
                {
                    Trace.d("viewholder.locationImg is not null");
                    // The preview is a static map image whose URL getMapUrl builds from the
                    // coordinates.
                    ImageLoader.getInstance().displayImage(getMapUrl(contentEntity.getLat(), contentEntity.getLon()),
                            viewHolder.localtionImg, JieSiHuoApplication.getGlobalImgOptions());
                    viewHolder.localtionImg.setVisibility(View.VISIBLE);
                }
                else
                {
                    Trace.d("map chat content is null");
                }

                if (viewHolder.chattingLocationLayout != null)
                {
                    // A tap forwards latitude, longitude and address to the map listener.
                    viewHolder.chattingLocationLayout.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            mapListener.onShowMap(contentEntity.getLat(), contentEntity.getLon(),
                                    contentEntity.getAddress());
                        }
                    });
                }

            }

            // Outgoing rows are retagged on every bind, so the spinner and fail-icon tags always
            // follow the message now in the row; updateMsgSendState finds them by these tags.
            if (entity.getLid() != null && !entities.get(position).isComMsg())
            {
                viewHolder.sendingProgress.setTag(entity.getLid() + PROGRESS_SIGNAL);
                viewHolder.sendFailImg.setTag(entity.getLid() + SEND_FAIL_SIGNAL);
            }

            if (!entities.get(position).isComMsg())
            {
                // 0 = send failed, 1 = sending
                if (entity.getSendState() == GroupMsgDBManger.SEND_FAIL)
                {
                    // Only a failed message gets a click listener on the fail layout; a tap asks
                    // the listener to resend the message at this position.
                    viewHolder.sendFailLayout.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {

                            listener.onSendMsgFailAgainSend(entities.get(position));
                        }
                    });
                    viewHolder.sendFailImg.setVisibility(View.VISIBLE);
                    viewHolder.sendingProgress.setVisibility(View.GONE);
                }
                else if (entity.getSendState() == GroupMsgDBManger.SEND_ING)
                {
                    viewHolder.sendingProgress.setVisibility(View.VISIBLE);
                    viewHolder.sendFailImg.setVisibility(View.GONE);
                }
                else
                {
                    viewHolder.sendFailImg.setVisibility(View.GONE);
                    viewHolder.sendingProgress.setVisibility(View.GONE);
                }
            }

        }

        return convertView;
    }

    @Override
    public void onStartPlayImgAnimation(DBChatMsgEntity chatMsgEntity)
    {
        if (listView != null && chatMsgEntity != null)
        {
            // Setting temp_play_state on the message lets getView redraw the animation if the row
            // is recycled and rebound during playback.
            chatMsgEntity.setTemp_play_state(1);

            if (chatMsgEntity.isComMsg())
            {
                ImageView chatAudioImg = (ImageView) listView.findViewWithTag(chatMsgEntity.getLid()
                        + VOICE_POINT_SINAL);
                if (chatAudioImg != null)
                {
                    chatAudioImg.setVisibility(View.GONE);
                }

                // The first playback of an incoming voice message marks it read both in the
                // database and in memory, after hiding its unread dot if that row is on screen.
                GroupMsgDBManger.getInstance().updateReadState(chatMsgEntity.getLid());
                chatMsgEntity.setReadState(GroupMsgDBManger.ALREADY_READ);
            }

            ChatContentEntity chatContentEntity = JsonParser.deserializeByJson(
                    chatMsgEntity.getMsg(), ChatContentEntity.class);
            // The play icon is found by the same file-name tag getView set; if the row is off
            // screen, findViewWithTag returns null and startPlayAudioAnima does nothing.
            ImageView playImg = (ImageView) listView.findViewWithTag(getFileName(chatContentEntity) + VOICE_SINGAL);

            startPlayAudioAnima(playImg, chatMsgEntity.isComMsg());
        }
        else
        {
            // Either missing input is only logged; no state changes in this case.
            if (listView == null)
            {
                Trace.d("listview is null");
            }

            if (chatMsgEntity == null)
            {
                Trace.d("chatmsgEntity is null");
            }

        }
    }

    @Override
    public void onStopPlayImgAnimation(DBChatMsgEntity chatMsgEntity)
    {
        if (listView != null && chatMsgEntity != null)
        {
            // Mirrors onStartPlayImgAnimation: clears temp_play_state to 0 and resets the icon to
            // its still frame if the row is visible.
            chatMsgEntity.setTemp_play_state(0);
            ChatContentEntity chatContentEntity = JsonParser.deserializeByJson(
                    chatMsgEntity.getMsg(), ChatContentEntity.class);
            ImageView playImg = (ImageView) listView.findViewWithTag(getFileName(chatContentEntity) + VOICE_SINGAL);
            stopPlayAudioAnim(playImg, chatMsgEntity.isComMsg());
        }
        else
        {
            if (listView == null)
            {
                Trace.d("listview is null");
            }

            if (chatMsgEntity == null)
            {
                Trace.d("chatmsgEntity is null");
            }
        }
    }

    private void showCopyDialog(final String message)
    {
        // The dialog is built only while the activity is not finishing, which avoids attaching a
        // window to an activity that is going away.
        if (!context.isFinishing())
        {
            final View view = context.getLayoutInflater().inflate(R.layout.chat_text_copy_popupwindow, null);
            final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            Button popupbtn = (Button) view.findViewById(R.id.popbtn);
            popupbtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The clipboard comes from the application context. The text is stored as a
                    // plain-text clip labelled "copy", the dialog closes, and a confirmation is
                    // shown through Utils.showMessage.
                    ClipboardManager cm = (ClipboardManager) JieSiHuoApplication.mContext
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copy", message);
                    cm.setPrimaryClip(clip);
                    dialog.dismiss();

                    Utils.showMessage("已经复制成功！！！");
                }
            });

            dialog.show();
        }
    }

    private boolean isShowTime(long currTime, long oldTime)
    {
        // Both arguments are epoch seconds. If either is 0, the method returns true, so the time
        // label is shown.
        boolean isShowTime = true;

        if (oldTime != 0 && currTime != 0)
        {
            // Formatting uses the device's default time zone, so the hour comparison below works
            // on local hours.
            SimpleDateFormat sdfDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String oldTimeStr = sdfDetail.format(new Date(oldTime * 1000));
            String currTimeStr = sdfDetail.format(new Date(currTime * 1000));

            // The first 14 characters, "yyyy-MM-dd HH:", identify the date and hour; within the
            // same hour only the minute fields are compared. Example: 10:03 then 10:07 gives 4,
            // which does not exceed 5, so the label is hidden; 10:03 then 10:09 gives 6, so it is
            // shown. A current minute earlier than the old one gives a negative difference and is
            // hidden.
            String startCurrTimeStr = currTimeStr.substring(0, 14);
            String startOldTimeStr = oldTimeStr.substring(0, 14);

            if (startCurrTimeStr.equals(startOldTimeStr))
            {
                String currMinStr = currTimeStr.substring(14, 16);
                String oldMinStr = oldTimeStr.substring(14, 16);

                if (Integer.parseInt(currMinStr) - Integer.parseInt(oldMinStr) <= SHOW_TIME_GAP /* Min */)
                {
                    isShowTime = false;
                }

            }
            else
            {
                // Across an hour boundary, whole-minute counts since the epoch are compared.
                // Example: 10:58:30 then 11:02:10 differ by 4 minute counts, so the label is
                // hidden; 10:55 then 11:01 differ by 6, so it is shown.
                isShowTime = currTime / 60 - oldTime / 60 > SHOW_TIME_GAP;
            }
        }
        return isShowTime;
    }

    /**
     * Updates an outgoing message's spinner and fail icon in place, finding them by the lid tags
     * getView set. If the row is not on screen it returns early, and getView applies the state
     * from the message the next time it binds that row.
     */
    public void updateMsgSendState(final DBChatMsgEntity entity)
    {
        ImageView sendFailImg = null;
        ProgressBar sendingProgress = null;

        if (entity.getLid() != null)
        {
            sendFailImg = (ImageView) listView.findViewWithTag(entity.getLid() + SEND_FAIL_SIGNAL);
            sendingProgress = (ProgressBar) listView.findViewWithTag(entity.getLid() + PROGRESS_SIGNAL);
        }

        if (sendFailImg == null)
        {
            Trace.d("sendfail img is null");

            return;
        }

        if (sendingProgress == null)
        {
            Trace.d("sending progress is null");

        }

        if (!entity.isComMsg())
        {
            // 0 = send failed, 1 = sending
            if (entity.getSendState() == GroupMsgDBManger.SEND_FAIL)
            {
                sendFailImg.setVisibility(View.VISIBLE);
                sendingProgress.setVisibility(View.GONE);
            }
            else if (entity.getSendState() == GroupMsgDBManger.SEND_ING)
            {
                sendFailImg.setVisibility(View.GONE);
                sendingProgress.setVisibility(View.VISIBLE);
            }
            else
            {
                sendFailImg.setVisibility(View.GONE);
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    private String getFileName(ChatContentEntity entity)
    {
        // Returns the last path segment of the remote URL or, if that is null, of the local
        // recording URL; for example, a URL ending "/v/abc.amr" yields "abc.amr". A null entity
        // yields an empty name.
        String fileName = "";

        if (entity == null)
        {
            return fileName;
        }

        String url = null;
        if (entity.getUrl() != null)
        {
            url = entity.getUrl();
        }
        else if (entity.getLocalRecordUrl() != null)
        {
            url = entity.getLocalRecordUrl();
        }
        fileName = url.substring(url.lastIndexOf("/") + 1); // 获取文件名

        return fileName;
    }

    private void startPlayAudioAnima(ImageView img, boolean isComing)
    {

        // A null view means the row is off screen, so nothing is animated.
        if (img == null)
        {
            return;
        }

        // Sets the direction's frame-animation drawable as the background and starts it; the cast
        // requires audio_play_left and audio_play_right to be animation drawables.
        img.setBackgroundResource(isComing ? R.drawable.audio_play_left : R.drawable.audio_play_right);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();
    }

    private void stopPlayAudioAnim(ImageView img, boolean isComing)
    {
        if (img == null)
        {
            return;
        }

        // Replacing the background with the direction's still frame also removes the running
        // animation from view.
        img.setBackgroundResource(isComing ? R.drawable.audio_play_left_00 : R.drawable.audio_play_right_00);
    }

    public void stopPlay()
    {
        // stopPlay and ondestroy both only stop the audio manager's current playback.
        ChatMsgAudioManager.getInstance().stopPlayAudio();
    }

    public void ondestroy()
    {
        ChatMsgAudioManager.getInstance().stopPlayAudio();
    }

    /**
     * One holder class serves every layout. Fields that a layout lacks stay null, and getView uses
     * those nulls both to tell layouts apart when recycling and to skip work for absent widgets.
     */
    class ViewHolder
    {
        LinearLayout sendFailLayout;

        ImageView sendFailImg;

        ProgressBar sendingProgress;

        RoundImageView headImg;

        MyTextView tvContent;

        TextView tvSendTime;

        TextView tvUserName;

        TextView attentPromptTv;

        RelativeLayout chatting_audio_layout;

        ImageView audioPlayImg;

        TextView audioTimeTv;

        ImageView chatAudioImg;

        RoundImageView chatting_content_mask_iv;

        RoundImageView localtionImg;

        RelativeLayout chattingLocationLayout;

        TextView locationAdressTV;

        ProgressBar downMapProgress;

        ImageView testImg;

        ImageView testHeadImg;

        boolean isComMsg = true;

        RoundImageView webViewImg;

        LinearLayout webLayout;

        TextView webTitleTv;

        TextView webMemoTv;
    }

    private String getMapUrl(String lat, String lon)
    {
        // Builds a static map image request centred on lon,lat with a marker at the same point,
        // zoom 11, and a size of 180 by 120 scaled by screen density. The float products keep a
        // decimal point: density 2.0 gives width 360.0 and height 240.0.
        String path = "http://api.map.baidu.com/staticimage?center=" + lon + "," + lat + "&zoom=11&width="
                + 180.00f * MobileConfig.getMobileConfig(context).getDensity() + "&height=" + 120.00f
                * MobileConfig.getMobileConfig(context).getDensity() + "&markers=" + lon + "," + lat;

        Trace.d("map path:" + path);

        return path;
    }

}
