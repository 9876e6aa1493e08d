/*
 * Base for the app's fragment activities: it registers each instance with ActivityStackManager on
 * create, unregisters it on destroy, and fixes the setup order as layout, then views, then data.
 */
package com.welvivel.jiesihuo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStackManager.getInstance().pushActivity(this);
		// Because of this order, initializeData can rely on fields set in initializeViews.
		setContentView();
		initializeViews();
		initializeData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStackManager.getInstance().popActivity(this);
	}

	protected abstract void setContentView();

	protected abstract void initializeViews();

	protected abstract void initializeData();
}
