/*
 * Callback to show a map at a latitude, longitude and address.
 */
package com.welvivel.jiesihuo.msg.listener;

public interface ShowMapListener {

	void onShowMap(String lat, String lng, String address);
}
