/*
 * Mutable holder for one pushed message: its text, its image and the tap target given by skipType,
 * skipId and skipUrl, with no logic of its own. It is both a BusinessData and Serializable, so one
 * object can be passed as business data and also written into an object stream.
 */
package com.cybetia.card.vo;

import java.io.Serializable;

/**
 * A pushed message and where tapping it leads (skipType, skipId, skipUrl).
 */
public class PushMsgData implements BusinessData, Serializable {
	private static final long serialVersionUID = 1L;

	private int pushId;
	private String title;
	private String content;
	/**
	 * No skipType values are defined here; the code handling the tap decides which of skipId and
	 * skipUrl applies.
	 */
	private int skipType;
	private int skipId;
	private String skipUrl;
	private String imageUrl;

	public int getPushId() {
		return pushId;
	}

	public void setPushId(int pushId) {
		this.pushId = pushId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getSkipType() {
		return skipType;
	}

	public void setSkipType(int skipType) {
		this.skipType = skipType;
	}

	public int getSkipId() {
		return skipId;
	}

	public void setSkipId(int skipId) {
		this.skipId = skipId;
	}

	public String getSkipUrl() {
		return skipUrl;
	}

	public void setSkipUrl(String skipUrl) {
		this.skipUrl = skipUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
