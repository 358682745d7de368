/*
 * A list of CouponData with two ways to empty it: one also drops each element's colour images, the
 * other leaves the elements untouched.
 */
package com.cybetia.card.vo;

import java.util.ArrayList;

public class CouponList extends ArrayList<CouponData> {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void clear(){
		// Nulls both images on every element before removal, so any other holder of these elements
		// also loses the images; a null element throws NullPointerException.
		CouponData couponData = null;
		for(int i=0;i<size();i++){
			couponData = get(i);
			couponData.setSmallColorImage(null);
			couponData.setBigColorImage(null);
		}
		super.clear();
	}
	
	/**
	 * Bypasses the overridden clear, so the removed elements keep their images.
	 */
	public void clearWithoutImg(){
		super.clear();
	}

}
