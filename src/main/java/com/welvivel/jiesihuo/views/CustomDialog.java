/*
 * A themed dialog with a message and OK/Cancel buttons. Either button dismisses the dialog and
 * then reports to the listener, with 1 for OK and 0 for Cancel. The constructor starts in the
 * two-button layout.
 */
package com.welvivel.jiesihuo.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvivel.jiesihuo.R;

/**
 * 自定义提示对话框
 * type 1: 只有确定按钮；type 2: 确定和取消按钮
 */
public class CustomDialog extends Dialog {

	private CustomDialogListener listener;
	private TextView dialogMsgTv;
	private Button dialogOkBtn;
	private Button dialogCancelBtn;

	public CustomDialog(Context context, CustomDialogListener listener) {
		super(context, R.style.Theme_dialog);
		this.listener = listener;
		setContentView(R.layout.custom_dialog_layout);
		dialogMsgTv = (TextView) findViewById(R.id.dialogMsgTv);
		dialogOkBtn = (Button) findViewById(R.id.dialogOkBtn);
		dialogCancelBtn = (Button) findViewById(R.id.dialogCancelBtn);
		dialogOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the callback, so the dialog is already closed when the listener
				// runs.
				dismiss();
				if (CustomDialog.this.listener != null) {
					CustomDialog.this.listener.onDialogClosed(1);
				}
			}
		});
		dialogCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (CustomDialog.this.listener != null) {
					CustomDialog.this.listener.onDialogClosed(0);
				}
			}
		});
		// The two-button type is the default until setType is called.
		setType(2);
	}

	/**
	 * 设置提示内容
	 */
	public void setCustomMessage(String msg) {
		dialogMsgTv.setText(msg);
	}

	/**
	 * 1: 只显示确定按钮；2: 显示确定和取消按钮
	 */
	public void setType(int type) {
		// Any value other than 1 shows both buttons; the OK button is made visible in every case.
		if (type == 1) {
			dialogCancelBtn.setVisibility(View.GONE);
		} else {
			dialogCancelBtn.setVisibility(View.VISIBLE);
		}
		dialogOkBtn.setVisibility(View.VISIBLE);
	}
}
