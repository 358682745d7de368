/*
 * Pairs a card rid with a coupon type value and has no logic.
 */
package com.cybetia.card.vo;

/**
 * A card rid that has coupons, with the coupon type of that card.
 */
public class CouponCard implements BusinessData {
	private int rid;
	private int type;

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
