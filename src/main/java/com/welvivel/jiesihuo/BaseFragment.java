/*
 * Fragment base that keeps at most one blocking progress dialog open over its activity.
 */
package com.welvivel.jiesihuo;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	private ProgressDialog progressDialog;

	protected void showProgressDialog(String msg) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		cancelProgressDialog();
		// The user can't cancel this dialog; cancelProgressDialog is what dismisses it.
		progressDialog = ProgressDialog.show(getActivity(), null, msg, true, false);
	}

	public void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
