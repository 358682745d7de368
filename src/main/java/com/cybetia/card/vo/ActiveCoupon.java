/*
 * Serializable record of an activity that offers coupons: its name, start and end time strings,
 * content text, URL and the list of coupons on offer. It only stores values and has no logic.
 */
package com.cybetia.card.vo;

import java.io.Serializable;
import java.util.List;

/**
 * An activity offering coupons.
 */
public class ActiveCoupon implements BusinessData, Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String startTime;
	private String endTime;
	private String content;
	private String url;
	/**
	 * Held by reference; the coupons' bitmaps are transient in CouponData, so serialized copies
	 * carry only their URLs.
	 */
	private List<CouponData> couponDatas;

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

	public List<CouponData> getCouponDatas() {
		return couponDatas;
	}

	public void setCouponDatas(List<CouponData> couponDatas) {
		this.couponDatas = couponDatas;
	}
}
