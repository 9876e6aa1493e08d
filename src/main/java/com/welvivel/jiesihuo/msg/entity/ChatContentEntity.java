/*
 * One holder for the body of every chat message type. Each type sets only the fields listed for it
 * in the class note and leaves the rest null, so readers must choose fields by the message type.
 * All fields are Strings, including lat, lon and time, so callers convert numbers themselves.
 */
package com.welvivel.jiesihuo.msg.entity;

/**
 * 聊天内容(socket消息的data，序列化后存入DBChatMsgEntity的msg)
 * 0文字{msg}，1图片{small,url,localPhotoPath}，2位置{lat,lon,address}，
 * 3语音{url,time,localRecordUrl}，6网页{img,title,url,memo}，100提示{msg}
 */
public class ChatContentEntity {
	private String msg;
	/**
	 * Shared by the image, voice and web types; what it points to depends on the message type.
	 */
	private String url;
	private String small;
	private String localPhotoPath;
	private String localRecordUrl;
	private String localVideoUrl;
	private String time;
	private String address;
	private String lat;
	private String lon;
	private String img;
	private String title;
	private String memo;

	public ChatContentEntity() {
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * The setters store values unchecked, so null or empty text stays exactly as given.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getLocalPhotoPath() {
		return localPhotoPath;
	}

	public void setLocalPhotoPath(String localPhotoPath) {
		this.localPhotoPath = localPhotoPath;
	}

	public String getLocalRecordUrl() {
		return localRecordUrl;
	}

	public void setLocalRecordUrl(String localRecordUrl) {
		this.localRecordUrl = localRecordUrl;
	}

	public String getLocalVideoUrl() {
		return localVideoUrl;
	}

	public void setLocalVideoUrl(String localVideoUrl) {
		this.localVideoUrl = localVideoUrl;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
