package com.welvivel.jiesihuo.views;

/**
 * 自定义对话框关闭的回调
 */
public interface CustomDialogListener {

	/**
	 * @param closeType 1: 确定；0: 取消
	 */
	void onDialogClosed(int closeType);
}
