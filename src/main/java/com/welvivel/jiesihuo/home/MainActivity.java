/*
 * Routes the launch: when JieSiHuoApplication.getUserInfo returns a user it starts
 * JieSiHuoHomeActivity, otherwise LoginActivity, and then it finishes itself so it leaves no
 * screen behind.
 */
package com.welvivel.jiesihuo.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.JieSiHuoApplication;
import com.welvivel.jiesihuo.login.LoginActivity;

/**
 * 启动页：已登录进入首页，未登录进入登录页
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isLogin = JieSiHuoApplication.getUserInfo() != null;
		Trace.d("main isLogin:" + isLogin);
		startActivity(new Intent(this, isLogin ? JieSiHuoHomeActivity.class : LoginActivity.class));
		finish();
	}
}
