/*
 * Shows an ad's web page in a WebView under a title bar. The AdEntity passed in the intent under
 * KEY_AD_ENTITY supplies the title and the URL. INTENT_SEND_POSITION_KEY only decides whether a
 * right-hand send button appears. Back from either the title bar or the hardware key first walks
 * the WebView's history and closes only when none is left. The send button sets the static
 * isSendBaiduMap flag, then finishes.
 */
package com.welvivel.jiesihuo.msg.web;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jack.utils.Trace;
import com.welvivel.jiesihuo.BaseFragmentActivity;
import com.welvivel.jiesihuo.R;
import com.welvivel.jiesihuo.home.TitleNavView;

public class AdWebViewActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {
	public static final String KEY_AD_ENTITY = "KEY_AD_ENTITY";
	public static final String INTENT_SEND_POSITION_KEY = "INTENT_SEND_POSITION_KEY";
	private AdEntity entity;
	/**
	 * Static, so the value stays after this activity finishes; this class only ever sets it to
	 * true.
	 */
	public static boolean isSendBaiduMap = false;
	private WebView mActivityAdWebView;
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_adview);
	}
	@Override
	protected void initializeViews() {
		entity = (AdEntity)getIntent().getSerializableExtra(KEY_AD_ENTITY);
		boolean isShowSendPos = getIntent().getBooleanExtra(INTENT_SEND_POSITION_KEY, false);
		TitleNavView topBar = new TitleNavView(findViewById(R.id.top), "title", this, false);
		topBar.setShowLeft(true);
		if (isShowSendPos) {
			topBar.setRightBtnText("发 送");
		}
		if (entity != null && entity.getTitle() != null) {
			topBar.setTitle(entity.getTitle());
		}
		mActivityAdWebView = (WebView) findViewById(R.id.mActivityAdWebView);
		WebSettings webSettings = mActivityAdWebView.getSettings();
		// JavaScript and DOM storage are switched on for pages that need scripts or local storage.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// WebView加载web资源  
		mActivityAdWebView.setWebViewClient(new SimpleWebViewClient());  
		Trace.d("web url:" +entity.getUrl());
		mActivityAdWebView.loadUrl(entity.getUrl());
	}
	
	@Override
	protected void initializeData() {
		
	}
	
	/* 
	 * 覆盖默认的后退键功能 
	 */  
	@Override
	public void onBackPressed(){
		// Pages visited inside the WebView are undone one at a time before the activity closes.
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();  
		} else {
			super.onBackPressed();
			finish();
		}
	}
	private class SimpleWebViewClient extends WebViewClient {
		/**
		 * Every clicked link loads in this same WebView instead of an outside browser, which
		 * builds the history that canGoBack walks; returning true marks the navigation as handled.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	/**
	 * Title bar back: the same history walk as the hardware key, calling finish directly when
	 * nothing is left.
	 */
	@Override
	public void onBack() {
		if (mActivityAdWebView.canGoBack()) {
			mActivityAdWebView.goBack();  
		} else {
			finish();
		}
	}
	@Override
	public void onTopRightEvent() {
		// Set before finish so the flag is already true once this activity closes.
		isSendBaiduMap = true;
		finish();
	}
}
