/*
 * Callback that receives each decoded socket message together with its raw JSON text.
 */
package com.welvivel.jiesihuo.msg.socket;

import com.welvivel.jiesihuo.msg.socket.entity.BaseSocketEntity;

/**线程回调监听
 *
 */
public interface OnMsgReceiveListener {

	public void onMsgReceived(BaseSocketEntity data, String strData);

}
