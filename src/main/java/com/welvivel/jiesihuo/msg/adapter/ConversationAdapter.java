/*
 * Binds conversation summaries to list rows. setEntities supplies the data, and getView inflates
 * or reuses a row and fills it from one DBChatLstEntity. updateReadStateAndNewMsgTotal then paints
 * the unread count and, for messages the current user sent, the send or read badge. getView tags
 * the badge and count views with the entity's mid plus a suffix, so updateMsgReadState can later
 * find those views in the held ListView and repaint them without rebinding the row. getCount
 * reports zero until setEntities gives a non-empty list.
 */
package com.welvivel.jiesihuo.msg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.msg.customview.RoundImageView;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.tool.EmoticonManager;
import com.welvivel.jiesihuo.msg.tool.Utils;

import java.util.ArrayList;

public class ConversationAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DBChatLstEntity> entities;
	/**
	 * Holds the holder of the row most recently bound in getView; each call overwrites it.
	 */
	private ViewHolder holder;
	private ListView listView;
	/**
	 * Suffixes appended to a mid to build the view tags that updateMsgReadState searches for; they
	 * differ so the badge and the count of one conversation get distinct tags.
	 */
	private static final String READ_SIGNAL = "_READ_SIGNAL";
	private static final String NEW_MSG_TOTAL_SIGNAL = "_NEW_MSG_TOTAL_SIGNAL";

	public ConversationAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
	}

	public void setEntities(ArrayList<DBChatLstEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		// Null and empty lists both report zero rows, so no row is requested before setEntities
		// supplies data.
		return entities != null && entities.size() > 0 ? entities.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view is reused only when it carries a holder; otherwise a fresh row is
		// inflated and its holder is stored as the tag at the end of this branch.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// 加载会话列表项布局
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_msg_list_item, null);

			// 大头像
			holder.faceImg = (RoundImageView) convertView
					.findViewById(R.id.head);
			// 新消息总数
			holder.newMsgTotalTv = (TextView) convertView
					.findViewById(R.id.newMstTotalTv);
			holder.nicknameTv = (TextView) convertView
					.findViewById(R.id.nicknameTv);
			// 最后一条消息时间
			holder.lstUpTimeTv = (TextView) convertView
					.findViewById(R.id.lstUpTimeTv);
			// 发送状态 送达 or 失败 or 已读
			holder.readStateTv = (TextView) convertView
					.findViewById(R.id.readStateTv);
			// 最后一条消息内容
			holder.lstContentTv = (TextView) convertView
					.findViewById(R.id.lstContentTv);
			holder.timeSpiltTv = (TextView) convertView
					.findViewById(R.id.split0);
			// 距离
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			// 性别 年龄
			holder.sex_image = (TextView) convertView
					.findViewById(R.id.sex_age_tv);

			// 情侣 脸部识别（cp，飞吻，陌生人等）
			holder.coupleFaceResultTv = (TextView) convertView
					.findViewById(R.id.coupleFaceResultTv);

			convertView.setTag(holder);
		}

		DBChatLstEntity detailEntity = entities.get(position);

		if (detailEntity != null) {

			ImageLoader
					.getInstance()
					.displayImage(detailEntity.getFace(),
							holder.faceImg,
							JieSiHuoApplication.getGlobalImgOptions());

			// Retags the reused views with this row's mid, replacing the tag of whichever
			// conversation the view showed before, so a lookup by mid lands on the row now showing
			// it.
			holder.readStateTv.setTag(detailEntity.getMid() + READ_SIGNAL);
			holder.newMsgTotalTv.setTag(detailEntity.getMid()
					+ NEW_MSG_TOTAL_SIGNAL);

			holder.nicknameTv.setText(detailEntity.getNickname());

			updateReadStateAndNewMsgTotal(detailEntity, holder.readStateTv,
					holder.newMsgTotalTv);

			holder.lstContentTv.setText(EmoticonManager.getInstance(context).convertMsg(
							detailEntity.getMsg()));

			if (detailEntity.getLstTime() != null
					&& detailEntity.getLstTime().trim().length() > 0) {
				// lstTime holds a number as text and is parsed to a long before formatting; a null
				// or blank value clears the label so a recycled row shows no stale time.
				holder.lstUpTimeTv.setText(Utils.convertDate(Long
						.parseLong(detailEntity.getLstTime())));
			} else {
				holder.lstUpTimeTv.setText("");
			}

			// The separator and the distance are shown or hidden together, so the separator
			// appears only when a distance follows it.
			if (detailEntity.getDistance() != null
					&& detailEntity.getDistance().trim().length() > 0) {
				holder.timeSpiltTv.setVisibility(View.VISIBLE);
				holder.distance.setText(detailEntity.getDistance());
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
				holder.timeSpiltTv.setVisibility(View.GONE);
			}

			// 0 女生, 1 男生
			if (detailEntity.getSex() == null) {
				// A missing sex is written back into the entity as "1", so this bind and later
				// ones take the male branch.
				detailEntity.setSex("1");
			}
			if (detailEntity.getSex().equals("1")) {
				holder.sex_image.setBackgroundResource(R.drawable.sex_male);
			} else {
				holder.sex_image.setBackgroundResource(R.drawable.sex_female);
			}

			// The age is set as text on the same view whose background marks the sex.
			holder.sex_image.setText(detailEntity.getAge());

		}
		return convertView;
	}

	/**
	 * 更新消息状态和更新未读消息数
	 * 
	 * @param detailEntity
	 */
	private void updateReadStateAndNewMsgTotal(DBChatLstEntity detailEntity,
			TextView readStateTv, TextView newMsgTv) {
		// Both views are required; when updateMsgReadState finds no matching row, a lookup yields
		// null and nothing is repainted.
		if (readStateTv != null && newMsgTv != null) {
			if (newMsgTv != null) {
				// A count of zero hides the bubble; any other value, e.g. 3, is shown as the text
				// "3".
				if (detailEntity.getNewMsgTotal() != 0) {
					newMsgTv.setText(detailEntity.getNewMsgTotal() + "");
					newMsgTv.setVisibility(View.VISIBLE);
				} else {
					newMsgTv.setVisibility(View.GONE);
				}
			}

			// sendUid is compared as text with the logged-in user's uid, so the badge shows only
			// when the user sent the last message; otherwise it is hidden.
			if (String.valueOf(detailEntity.getSendUid()).equals(
					JieSiHuoApplication.getUserInfo().getUid())) {
				readStateTv.setVisibility(View.VISIBLE);
				if (detailEntity.getSendState() == MsgDetailDBManager.SEND_SUCC) {
					if (detailEntity.getIs_read() == MsgDetailDBManager.ALREADY_READ) {
						// For a read message, updatePartReadState is called with this mid before
						// the badge is painted.
						MsgDetailDBManager.getInstance().updatePartReadState(
								detailEntity.getMid());
						readStateTv
								.setText("\u5df2\u8bfb");
						readStateTv
								.setBackgroundResource(R.drawable.is_read_yes_bg);
						readStateTv.setTextColor(JieSiHuoApplication.mContext
								.getResources().getColor(
										R.color.already_read_font_color));
					} else {
						readStateTv
								.setText("\u9001\u8fbe");
						readStateTv.setBackgroundResource(R.drawable.is_read_no);
						readStateTv.setTextColor(JieSiHuoApplication.mContext
								.getResources().getColor(
										R.color.no_read_font_color));
					}
				} else if (detailEntity.getSendState() == MsgDetailDBManager.SEND_ING) {
					readStateTv.setText("\u53d1\u9001\u4e2d");
					readStateTv.setBackgroundResource(R.drawable.is_read_no);
					readStateTv.setTextColor(JieSiHuoApplication.mContext
							.getResources()
							.getColor(R.color.no_read_font_color));
				} else {
					readStateTv
							.setText("\u53d1\u9001\u5931\u8d25");
					readStateTv.setBackgroundResource(R.drawable.is_read_no);
					readStateTv.setTextColor(JieSiHuoApplication.mContext
							.getResources().getColor(R.color.red));
				}
			} else {
				readStateTv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Repaints one conversation's badge and count in place, finding the views by the tags getView
	 * set; if the row is not on screen the lookups return null and nothing changes.
	 */
	public void updateMsgReadState(final DBChatLstEntity entity) {
		if (entity != null) {

			TextView readStateTv = null;
			TextView newMsgTotalTv = null;

			if (entity != null) {
				readStateTv = (TextView) listView.findViewWithTag(entity
						.getMid() + READ_SIGNAL);
				newMsgTotalTv = (TextView) listView
						.findViewWithTag(entity.getMid()
								+ NEW_MSG_TOTAL_SIGNAL);
			}

			updateReadStateAndNewMsgTotal(entity, readStateTv, newMsgTotalTv);
		}
	}

	/**
	 * Caches a row's child views as its tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		/**
		 * 大头像
		 */
		RoundImageView faceImg;

		/**
		 * 新消息总数
		 */
		TextView newMsgTotalTv;

		/**
		 * 消息状态(送达, 失败, 已读)
		 */
		TextView readStateTv;
		/**
		 * 最后一条消息时间
		 */
		TextView lstUpTimeTv;
		/**
		 * 最后一条消息内容
		 */
		TextView lstContentTv;

		/***
		 * 相遇时间与距离之间的分割符
		 */
		TextView timeSpiltTv;
		/**
		 * 相遇距离
		 */
		TextView distance;

		/**
		 * 昵称
		 */
		TextView nicknameTv;

		/**
		 * 性别年龄
		 */
		TextView sex_image;

		/**
		 * 情侣 脸部识别 （cp,飞吻,陌生人等）
		 */
		TextView coupleFaceResultTv;
	}
}
