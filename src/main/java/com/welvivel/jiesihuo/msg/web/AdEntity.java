/*
 * A serializable bean for a web-card message holding title, url, image and memo strings, with no
 * logic beyond getters and setters.
 */
package com.welvivel.jiesihuo.msg.web;

import java.io.Serializable;

/**
 * 网页卡片(消息类型6)
 */
public class AdEntity implements Serializable {

	/**
	 * A fixed version id lets stored instances deserialize while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String url;
	private String img;
	private String memo;

	public AdEntity() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
