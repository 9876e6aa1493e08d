/*
 * Shows the logged-in user's conversation list: it loads entries from the local chat-list cache
 * into an in-memory list, sorts them, and hands that list to a ConversationAdapter inside a
 * pull-to-refresh view. A broadcast receiver registered in onCreateView calls back into this
 * fragment to insert or update single entries, refresh the whole list, or change the title for
 * connection state. Group entries that arrive without a face image first go through a network
 * lookup, and they are inserted whether or not that lookup succeeds. Deleting one conversation or
 * clearing all of them first asks the server, then removes the local cache rows and tells other
 * screens through a total-count broadcast.
 */
package com.welvivel.jiesihuo.msg;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.lib.net.callback.StringCallback;
import com.jack.utils.Trace;
import com.jack.utils.UrlHelper;
import com.welvivel.jiesihuo.ActivityStackManager;
import com.welvivel.jiesihuo.BaseEntity;
import com.welvivel.jiesihuo.BaseFragment;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.home.TitleNavView;
import com.welvivel.jiesihuo.msg.adapter.ConversationAdapter;
import com.welvivel.jiesihuo.msg.dbhelper.DBChatLstManager;
import com.welvivel.jiesihuo.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.jiesihuo.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.jiesihuo.msg.entity.ConversaCompare;
import com.welvivel.jiesihuo.msg.entity.DBChatLstEntity;
import com.welvivel.jiesihuo.msg.listener.UpdateMsgFragmentListener;
import com.welvivel.jiesihuo.msg.receiver.UpdateMsgFragmentReciever;
import com.welvivel.jiesihuo.msg.tool.Utils;
import com.welvivel.jiesihuo.pull.widget.PullToRefreshView;
import com.welvivel.jiesihuo.views.CustomDialog;
import com.welvivel.jiesihuo.views.CustomDialogListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgFragment extends BaseFragment implements TitleNavView.TitleListener,
		PullToRefreshView.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		UpdateMsgFragmentListener
{

	private PullToRefreshView mFragmentMsgLst;
	private ConversationAdapter adapter;
	/**
	 * Time cursor passed to getCacheLst: on a reload it is derived from the newest cached list
	 * time, and when loading more it is the lstTime of the last shown entry.
	 */
	private String lastTime = null;
	private UpdateMsgFragmentReciever updateReceiver;
	private LinearLayout loadingLayout;
	private TextView msgInfoTv;
	private TitleNavView titleView;
	/**
	 * Backing list shared with the adapter through setEntities. addConversationEntity keeps one
	 * entry per mid, and every insert path re-sorts it with ConversaCompare.
	 */
	private ArrayList<DBChatLstEntity> showConversationEntities = new ArrayList<DBChatLstEntity>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Trace.d("msgFragment oncreateView");
		ActivityStackManager.getInstance().pushActivity(getActivity());
		View view = inflater.inflate(R.layout.city_love_msg_layout, null);
		
		titleView = new TitleNavView(view.findViewById(R.id.topLayout), "消息", this,
				false);
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingLayout.setVisibility(View.VISIBLE);
		msgInfoTv = (TextView) view.findViewById(R.id.msgInfoTv);
		view.setVisibility(View.VISIBLE);
		mFragmentMsgLst = (PullToRefreshView) view
				.findViewById(R.id.mConversationMsgLst);
		mFragmentMsgLst.setOnRefreshListener(this);
		mFragmentMsgLst.setOnItemClickListener(this);
		mFragmentMsgLst.setOnItemLongClickListener(this);
		adapter = new ConversationAdapter(getActivity(), mFragmentMsgLst);
		mFragmentMsgLst.setAdapter(adapter);
		JieSiHuoApplication.isRequestConverationNetData = false;
		// Only a receiver left over from an earlier view is unregistered here, so a rebuilt view
		// does not deliver each broadcast twice.
		if (updateReceiver != null)
		{// 视图重建时先注销之前的广播
			getActivity().unregisterReceiver(updateReceiver);
		}
		updateReceiver = new UpdateMsgFragmentReciever();
		updateReceiver.setListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welvivel.jiesihuo.update.fragment_ui");
		intentFilter
				.addAction("com.welvivel.jiesihuo.update.read_state_fragment");
		intentFilter.addAction("com.welvivel.jiesihuo.refresh_ui");
		intentFilter.addAction("com.welvivel.jiesihuo.msgfragment.newmsgtotal.ui");
		getActivity().registerReceiver(updateReceiver, intentFilter);
		// Runs after adapter and list exist, because onCheckIsLogin returns early while either is
		// null.
		onCheckIsLogin();
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Trace.d("onresume");
		// Application-wide flag that is true only while this fragment is between onResume and
		// onStop.
		JieSiHuoApplication.isCurrConversaUI = true;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		JieSiHuoApplication.isCurrConversaUI = false;
	}

	public void onBack()
	{

	}

	public void onTopRightEvent()
	{
		showClearConversationDialog();
	}

	public void onCheckIsLogin()
	{
		if (adapter == null || mFragmentMsgLst == null)
		{
			return;
		}
		// The list needs uid and nickname, but loadData checks only uid.
		if (JieSiHuoApplication.getUserInfo() != null
				&& JieSiHuoApplication.getUserInfo().getUid() != null
				&& JieSiHuoApplication.getUserInfo().getNickname() != null)
		{
			titleView.setRightBtnText("清空");
			// Mode 0 is the mode loadData treats as a first load from the cache.
			mFragmentMsgLst.initRefresh(0);
		} else
		{
			if (showConversationEntities != null)
			{
				showConversationEntities.clear();
				adapter.notifyDataSetChanged();
			}
			titleView.setTitle("消息");
			loadingLayout.setVisibility(View.GONE);
			mFragmentMsgLst.setVisibility(View.GONE);
			msgInfoTv.setText("您还未登陆，请先登陆!");
			msgInfoTv.setVisibility(View.VISIBLE);
			titleView.setRightBtnText("");
		}
	}
	
	/**
	 * A false argument keeps the title on the receiving-in-progress text until a later call passes
	 * true.
	 */
	public void onUpdateReciverMsgState(boolean isSocketConnectSucc)
	{
		if(titleView != null)
		{
			if(isSocketConnectSucc)
			{
				titleView.setTitle("消息");
			}
			else
			{
				titleView.setTitle("消息接收中...");
			}
		}
	}
	
	
	

	public void onUpdateMsgFragment(DBChatLstEntity entity)
	{
		Trace.d("onUpdateMsgFragment 更新  msg:" + entity.getMsg() + " sendstate:"
				+ entity.getSendState() + " face:" + entity.getFace());
		if (msgInfoTv.getVisibility() == View.VISIBLE)
		{
			msgInfoTv.setVisibility(View.GONE);
		}
		// An entry with a non-blank face is shown at once. Otherwise group info is fetched first,
		// and addGroupFace inserts the entry on every outcome.
		if (entity.getFace() != null && entity.getFace().trim().length() > 0)
		{
			addConversationEntity(entity);
		} else
		{
			addGroupFace(entity);
		}
	}

	public void onUpdateSendState(DBChatLstEntity entity)
	{
		Trace.d("onUpdateSendState 更新 : " + "msg:" + entity.getMsg()
				+ " sendstate:" + entity.getSendState() + " readState:"
				+ entity.getIs_read());
		if (msgInfoTv.getVisibility() == View.VISIBLE)
		{
			msgInfoTv.setVisibility(View.GONE);
		}
		if (entity != null && showConversationEntities != null
				&& showConversationEntities.size() > 0)
		{
			for (DBChatLstEntity showEntity : showConversationEntities)
			{
				// Matches on mid and updates only the first match. The send state is forced to
				// SEND_SUCC whatever state the incoming entity carries, and the other fields are
				// copied from it.
				if (showEntity.getMid().equals(entity.getMid()))
				{
					showEntity.setSendState(MsgDetailDBManager.SEND_SUCC);
					Trace.d("已经读取的状态：" + entity.getIs_read());
					showEntity.setIs_read(entity.getIs_read());
					showEntity.setMsg(entity.getMsg());
					showEntity.setMsgType(entity.getMsgType());
					showEntity.setNewMsgTotal(entity.getNewMsgTotal());
					showEntity.setSyncNetTime(entity.getSyncNetTime());
					showEntity.setLstTime(entity.getLstTime());
					adapter.updateMsgReadState(showEntity);
					break;
				}
			}
		}
	}

	@Override
	public void onRefreshFragmentUI()
	{
		Trace.d("onRefreshFragmentUI 更新");
		// Clearing first matters: loadData only reloads in mode 0 when the list is empty, so
		// without this the refresh would keep stale entries.
		showConversationEntities.clear();
		mFragmentMsgLst.initRefresh(0);
	}

	public void onRefresh(int mode)
	{
		loadData(mode);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// List positions are offset by one from the backing list, so position 1 maps to index 0.
		DBChatLstEntity entity = showConversationEntities.get(position - 1);
		if (entity != null)
		{
			// 单聊
			if (entity.getChatType() == 0)
			{
				ChatMsgActivity.startChatMsgActivity(getActivity(),
						entity.getMid(), entity);
			} else
			{
				if (entity.getFace() == null
						|| entity.getFace().trim().length() <= 0)
				{
					addGroupFace(entity);
				}
				GroupChatMsgActivity.startChatMsgActivity(getActivity(),
						entity.getMid(), entity);
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id)
	{
		DBChatLstEntity entity = showConversationEntities.get(position - 1);
		if (entity != null)
		{
			showDelConversationDialog(entity);
		}
		// Returning false reports the long press as not consumed.
		return false;
	}

	private void showDelConversationDialog(final DBChatLstEntity entity)
	{
		CustomDialog customDialog = new CustomDialog(getActivity(),
				new CustomDialogListener()
				{
					public void onDialogClosed(int closeType)
					{
						switch (closeType)
						{
						// Close type 1 is the confirm action, and every other value leaves the
						// conversation untouched.
						case 1:
							onDelConversation(entity);
							break;
						default:
							break;
						}
					}
				});
		customDialog.setCustomMessage("是否删除该会话？");
		customDialog.setCancelable(true);
		customDialog.setType(2);
		if (customDialog != null)
		{
			customDialog.show();
		}
	}

	private void addGroupFace(final DBChatLstEntity entity)
	{
		RequestInformation request = new RequestInformation(
				"http://phone.example/group/info?id=" + entity.getMid(), "GET");
		Trace.d("url:http://phone.example/group/info?id=" + entity.getMid());
		request.setCallback(new StringCallback()
		{
			@Override
			public void onFailure(AppException ex)
			{
				addConversationEntity(entity);
			}
			@Override
			public void onCallback(String callback)
			{
				// Every branch ends in addConversationEntity, so a failed or malformed lookup
				// still shows the entry, just without the server face and name.
				if(callback == null)
				{
					addConversationEntity(entity);
				}
				else
				{
					Trace.d("add face callback:" + callback);
					try
					{
						JSONObject jsonObj = new JSONObject(callback);
						if (jsonObj.optInt("stat") == 200)
						{
							String face = jsonObj.optString("face");
							entity.setFace(face);
							String groupName = jsonObj.optString("name");
							entity.setNickname(groupName);
							// The entry is shown before the face and name are written to the
							// chat-list cache, so a failed write does not hide it.
							addConversationEntity(entity);
							DBChatLstManager.getInstance().updateFaceAndName(entity);
						}
						else
						{
							addConversationEntity(entity);
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
						addConversationEntity(entity);
					}
				}
			
			}
		});
		request.execute();

	}

	private void onDelConversation(final DBChatLstEntity entity)
	{
		showProgressDialog("正在删除该会话，请稍候...");
		// The server deletion comes first, and local caches are removed only after it replies with
		// stat 200.
		RequestInformation request = new RequestInformation(UrlHelper
				.getDelConversationUrl(entity.getMid()), "GET");

		request.setCallback(new StringCallback()
		{
			@Override
			public void onFailure(AppException ex)
			{
				cancelProgressDialog();
				Utils.showMessage(Utils.trans(R.string.get_info_fail));
			}
			@Override
			public void onCallback(String callback)
			{
				cancelProgressDialog();
				Trace.d("callback:" + callback);
				try
				{
					JSONObject jsonObj = new JSONObject(callback);
					int stat = jsonObj.optInt("stat");
					if (stat == 200)
					{
						String mid = entity.getMid();
						DBChatLstManager.getInstance().delCacheLstDB(
								entity.getMid(), entity.getOwnerUid());
						// Type 1 clears the group message cache, and any other type clears the
						// single-chat message cache.
						if (entity.getChatType() == 1)
						{
							GroupMsgDBManger.getInstance().delCacheConversation(
									mid);
						} else
						{
							MsgDetailDBManager.getInstance()
									.delCacheConversation(mid);
						}
						// remove uses the same entity object the dialog captured, so it drops
						// exactly the long-pressed row.
						showConversationEntities.remove(entity);
						 JieSiHuoApplication.mContext
				           .sendBroadcast(new Intent(
				               "com.welvivel.jiesihuo.update.chatmsg.total.msg"));
						adapter.setEntities(showConversationEntities);
						adapter.notifyDataSetChanged();
					} else
					{
						 Utils.showMessage(jsonObj.optString("msg"));
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			
			}
		});
		request.execute();

	}

	private void showClearConversationDialog()
	{
		CustomDialog customDialog = new CustomDialog(getActivity(),
				new CustomDialogListener()
				{
					public void onDialogClosed(int closeType)
					{
						switch (closeType)
						{
						case 1:
							clearMsgLst();
							break;
						default:
							break;
						}
					}
				});
		customDialog.setCustomMessage("是否清空所有会话？");
		customDialog.setCancelable(true);
		customDialog.setType(2);
		if (customDialog != null)
		{
			customDialog.show();
		}

	}

	private void clearMsgLst()
	{
		showProgressDialog("正在清空，请稍候...");
		RequestInformation request = new RequestInformation(UrlHelper
				.getCleanMsgUrl(), "GET");
		request.setCallback(new JsonCallback<BaseEntity>()
		{

			@Override
			public void onCallback(BaseEntity callback)
			{
				cancelProgressDialog();
				if (callback == null)
				{
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
				else if (callback.getStat() == 200)
				{
					// Only conversations currently loaded in memory have their local cache rows
					// deleted. Rows not yet paged in through mode 1 stay in the databases.
					for (DBChatLstEntity entity : showConversationEntities)
					{
						String mid = entity.getMid();
						DBChatLstManager.getInstance().delCacheLstDB(
								entity.getMid(), entity.getOwnerUid());
						if (entity.getChatType() == 1)
						{
							GroupMsgDBManger.getInstance().delCacheConversation(
									mid);
						} else
						{
							MsgDetailDBManager.getInstance()
									.delCacheConversation(mid);
						}
					}
					// The count broadcast is sent before the list is emptied, after the caches are
					// gone, so any receiver reading the databases sees the cleared state.
					JieSiHuoApplication.mContext
			           .sendBroadcast(new Intent(
			               "com.welvivel.jiesihuo.update.chatmsg.total.msg"));
					showConversationEntities.clear();
					adapter.setEntities(showConversationEntities);
					adapter.notifyDataSetChanged();
					msgInfoTv.setText("暂无聊天消息");
					msgInfoTv.setVisibility(View.VISIBLE);
				}
				else
				{
					Utils.showMessage(callback.getMsg());
				}
			}

			@Override
			public void onFailure(AppException ex)
			{
				cancelProgressDialog();
			}
		}.setReturnType(BaseEntity.class));
		request.execute();
	}

	private void loadData(int mode)
	{
		Trace.d("update msgFragment ");
		if (JieSiHuoApplication.getUserInfo() == null
				|| JieSiHuoApplication.getUserInfo().getUid() == null)
		{
			return;
		}
		// The refresh indicator completes before loading, because the cache reads below are
		// synchronous.
		mFragmentMsgLst.onRefreshComplete(mode);
		loadingLayout.setVisibility(View.GONE);
		// Mode 0 with a non-empty list does nothing beyond hiding the loading view, which is why
		// onRefreshFragmentUI clears the list first.
		if (mode == 0 && showConversationEntities.size() <= 0)
		{
			lastTime = DBChatLstManager.getInstance().getRecentChatLstTime(
					Integer.parseInt(JieSiHuoApplication.getUserInfo().getUid()));
			if (lastTime != null && lastTime.trim().length() > 0)
			{
				// Shifts the cursor 10 past the newest cached time, so a stored "1000" becomes
				// "1010" before the query.
				lastTime = "" + (Long.parseLong(lastTime) + 10L);
			}
			Trace.d("select lastTime:" + lastTime);
			ArrayList<DBChatLstEntity> cacheData = DBChatLstManager
					.getInstance().getCacheLst(JieSiHuoApplication.getUserInfo().getUid(), lastTime);
			if (cacheData != null && cacheData.size() > 0)
			{
				// Unlike the load-more branch below, this broadcast is sent only while the
				// activity exists and is not finishing.
				if(getActivity() != null && !getActivity().isFinishing())
				{
					getActivity().sendBroadcast(
							new Intent("com.welvivel.jiesihuo.update.chatmsg.total.msg"));
				}
				msgInfoTv.setVisibility(View.GONE);
				mFragmentMsgLst.setVisibility(View.VISIBLE);
				showConversationEntities.addAll(cacheData);
				// 排序改用旧版归并排序
				System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
				Collections.sort(showConversationEntities,
						new ConversaCompare());
				adapter.setEntities(showConversationEntities);
				adapter.notifyDataSetChanged();
			} else
			{
				mFragmentMsgLst.enableFooter(false);
				msgInfoTv.setText("暂无聊天消息");
				msgInfoTv.setVisibility(View.VISIBLE);
			}
		} else if (mode == 1)
		{

			if (showConversationEntities == null
					|| showConversationEntities.size() <= 0)
			{
				mFragmentMsgLst.enableFooter(false);
			} else
			{
				// Paging continues from the oldest-shown position, taking the last element's
				// lstTime after sorting. For example, if the last row has lstTime "900", the next
				// page is queried with "900".
				lastTime = showConversationEntities.get(
						showConversationEntities.size() - 1).getLstTime();
				ArrayList<DBChatLstEntity> cacheData = DBChatLstManager
						.getInstance().getCacheLst(JieSiHuoApplication.getUserInfo().getUid(),
								lastTime);
				// An empty page turns the footer off, which ends further load-more attempts until
				// a reload.
				if (cacheData != null && cacheData.size() > 0)
				{
					getActivity().sendBroadcast(
							new Intent("com.welvivel.jiesihuo.update.chatmsg.total.msg"));
					showConversationEntities.addAll(cacheData);
					Collections.sort(showConversationEntities,
							new ConversaCompare());
					adapter.setEntities(showConversationEntities);
					adapter.notifyDataSetChanged();
				} else
				{
					mFragmentMsgLst.enableFooter(false);
				}
			}
		}
	}

	/**
	 * Builds a copy without any entry that has the same mid, appends the new entity, then sorts.
	 * An updated conversation therefore replaces its old row instead of duplicating it, and its
	 * sorted position follows ConversaCompare.
	 */
	private void addConversationEntity(DBChatLstEntity entity)
	{
		ArrayList<DBChatLstEntity> tempLst = new ArrayList<DBChatLstEntity>();
		if (entity != null && showConversationEntities != null
				&& showConversationEntities.size() > 0)
		{
			for (DBChatLstEntity showEntity : showConversationEntities)
			{
				if (!showEntity.getMid().equals(entity.getMid()))
				{
					tempLst.add(showEntity);
				}
			}
		}
		showConversationEntities.clear();
		tempLst.add(entity);
		showConversationEntities.addAll(tempLst);
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		Collections.sort(showConversationEntities, new ConversaCompare());
		// The adapter is reattached to the list before new entities are set.
		mFragmentMsgLst.setAdapter(adapter);
		adapter.setEntities(showConversationEntities);
		adapter.notifyDataSetChanged();
	}

	public void onDestroy()
	{
		super.onDestroy();
		Trace.d("ondestroy 销毁 fragment");
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(updateReceiver);
	}

    @Override
    public void onUpdateNewMsgTotalUI(DBChatLstEntity entity)
    {
        
    }

}
