/*
 * Signs a user in with account and password. The click handler checks the form and POSTs the
 * credentials to the login URL. A reply with stat 200 saves the parsed user, clears
 * Utils.isExitLogin, opens the home screen and finishes this page. Any other stat shows the
 * server's msg, and an unparsable reply or a network failure shows the generic fetch-failure text.
 */
package com.welvivel.jiesihuo.login;

import android.content.Intent;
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
import com.welvivel.jiesihuo.home.JieSiHuoHomeActivity;
import com.welvivel.jiesihuo.msg.tool.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页：帐号和密码登录
 */
public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {
	private EditText accountEt;
	private EditText passwordEt;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void initializeViews() {
		accountEt = (EditText) findViewById(R.id.accountEt);
		passwordEt = (EditText) findViewById(R.id.passwordEt);
		findViewById(R.id.loginBtn).setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
	}

	@Override
	public void onClick(View v) {
		String account = accountEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();
		// Both fields are trimmed first, so input made only of spaces counts as empty and no
		// request is sent.
		if (account.length() <= 0 || password.length() <= 0) {
			Utils.showMessage("请输入帐号和密码");
			return;
		}
		RequestInformation request = new RequestInformation(UrlHelper.getLoginUrl(), "POST");
		request.setPostParams(UrlHelper.getLoginParams(account, password));
		request.setCallback(new StringCallback() {

			@Override
			public void onCallback(String callback) {
				Trace.d("login callback:" + callback);
				try {
					JSONObject jsonObj = new JSONObject(callback);
					// optInt returns 0 when stat is missing, so such a reply takes the failure
					// branch and shows msg.
					if (jsonObj.optInt("stat") == 200) {
						// The whole reply is saved as the user before the home screen starts, so
						// the home screen can read it.
						JieSiHuoApplication.saveUserInfo(JsonParser.deserializeByJson(callback, LoginUserEntity.class));
						Utils.isExitLogin = false;
						startActivity(new Intent(LoginActivity.this, JieSiHuoHomeActivity.class));
						// Finishing removes the login page from the back stack, so Back from the
						// home screen does not return here.
						finish();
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
}
