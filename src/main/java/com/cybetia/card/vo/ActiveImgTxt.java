/*
 * Serializable record of an image-and-text activity: id, name, start and end time strings,
 * content, URL and applyNo. It stores values only; every field has both a getter and a setter.
 */
package com.cybetia.card.vo;

import java.io.Serializable;

/**
 * An image-and-text activity and how it can be signed up for (applyNo).
 */
public class ActiveImgTxt implements BusinessData, Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String startTime;
	private String endTime;
	private String content;
	private String url;
	private int applyNo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getApplyNo() {
		return applyNo;
	}

	public void setApplyNo(int applyNo) {
		this.applyNo = applyNo;
	}
}
