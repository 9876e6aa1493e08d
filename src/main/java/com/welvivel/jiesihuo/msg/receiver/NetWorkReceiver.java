/*
 * Watches system connectivity broadcasts and tells a NetWorkListener whether a usable network
 * exists, logging the network type name when one does. Each broadcast re-reads the active network
 * from ConnectivityManager, so the listener may be told of reconnection several times in a row.
 * setListener must be called before the receiver gets a broadcast.
 */
package com.welvivel.jiesihuo.msg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jack.utils.Trace;

/**
 * 定义网络状态的监听器;用于在网络不可用时显示 网络错误状态;
 */
public class NetWorkReceiver extends BroadcastReceiver {
    private ConnectivityManager connectivityManager;
    private NetworkInfo info;

    public interface NetWorkListener {
        void onNetWorkReconn(); // 当有网络恢复正常时的操作方法

        void onNetWorkError(); // 当断网时更新为断网状态

    }

    private NetWorkListener listener;

    public void setListener(NetWorkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, and that case counts as
            // a network error here.
            if (info != null && info.isAvailable()) {
                Trace.d("网络恢复 正常");
                String name = info.getTypeName();
                Trace.d("当前网络名称：" + name + " isAvailable:" + info.isAvailable());
                listener.onNetWorkReconn();
            } else {
                Trace.d("网络异常");
                listener.onNetWorkError();
            }
        }
    }
}
