/*
 * One coupon record that also serves as an ImageWrap, exposing small and big image URLs and colour
 * bitmaps to image-loading code. The static OWN_COUPONDATA list holds the user's own coupons in
 * memory. The static helpers sort that list by status, sort any list by couponType, filter it by
 * category, and free bitmaps outside a visible index range. Bitmaps are transient, so serialized
 * coupons carry only URLs and other values.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

import com.cybetia.card.listener.ImageWrap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One coupon, either offered by a card or claimed by the user (then materialId is the claimed copy);
 * the statics keep and query the user's own coupons in memory.
 */
public class CouponData implements BusinessData, ImageWrap, Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Type passed to CommonUtil.copyCoupon: the small image or the big image.
	 */
	public static final int TYPE_SMALL = 1;
	/**
	 * Any other value makes copyCoupon return without copying.
	 */
	public static final int TYPE_BIG = 2;

	/**
	 * The user's own coupons, kept in memory like CardRuleData.CARD_RULES_EXIST.
	 */
	public static List<CouponData> OWN_COUPONDATA = new ArrayList<CouponData>();

	/**
	 * Frees the bitmaps of every coupon outside the inclusive index range s..e.
	 */
	public static final void cleanImageCache(List<CouponData> datas, int s, int e){
		// Example: 10 coupons with s=3 and e=5 lose the bitmaps at indexes 0-2 and 6-9, while 3-5
		// keep theirs. If s > e every coupon is cleared, and an empty list does nothing.
		for (int i = 0; i < datas.size(); i++) {
			if(i < s || i > e){
				CouponData cd = datas.get(i);
				cd.setSmallColorImage(null);
				cd.setBigColorImage(null);
			}
		}
	}

	/**
	 * 按优惠券状态排序
	 */
	public static final void sortExistCardRules(){
		// Sorts the shared list in place by ascending status, e.g. statuses 2, 0, 1 become 0, 1,
		// 2. Collections.sort is stable, so equal statuses keep their earlier order.
		Collections.sort(OWN_COUPONDATA, new Comparator<CouponData>() {
			@Override
			public int compare(CouponData o1, CouponData o2) {
				return o1.getStatus() - o2.getStatus();
			}
		});
	}

	/**
	 * 按优惠券类型排序
	 */
	public static final void sortExistCardRulesByCoupon(List<CouponData> datas){
		// Descending, so coupons with a higher coupon type come first.
		Collections.sort(datas, new Comparator<CouponData>() {
			@Override
			public int compare(CouponData o1, CouponData o2) {
				// Example: couponType values 1, 3, 2 come out as 3, 2, 1; equal types keep their
				// earlier order because the sort is stable.
				return o2.getCouponType() - o1.getCouponType();
			}
		});
	}

	/**
	 * 在内存中查询自己的优惠券
	 */
	public static final List<CouponData> queryCouponsInMemory(Category contextCategory){
		// Builds a new list each call, but the coupons in it are the same objects as in
		// OWN_COUPONDATA, in the same order. Each coupon's category string goes through
		// Category.getCategory and is matched against contextCategory by Category.compareCategory.
		// An empty OWN_COUPONDATA gives an empty list.
		List<CouponData> list = new ArrayList<CouponData>();
		for (int i = 0; i < OWN_COUPONDATA.size(); i++) {
			CouponData coupon = OWN_COUPONDATA.get(i);
			Category ca = Category.getCategory(coupon.getCategory());
			if(Category.compareCategory(ca, contextCategory)){
				list.add(coupon);
			}
		}
		return list;
	}

	@Override
	public Bitmap getSmallGrayImage() {
		// No grey versions are kept for coupons; both grey getters return null, and isNeedColor
		// reports true.
		return null;
	}

	@Override
	public Bitmap getBigGrayImage() {
		return null;
	}

	@Override
	public boolean isNeedColor() {
		return true;
	}

	private int id;
	private int rid;
	private int materialId;
	private String category;
	private String name;
	private String startTime;
	private String endTime;
	private String eStartTime;
	private String eEndTime;
	private String smallImageUrl;
	private String bigImageUrl;
	private String useTime;
	private int status;
	private String couponNum;
	private String content;
	private String remark;
	private int type;
	private int personSurplus;
	private int totalSurplus;
	private int couponType;
	private String price;
	/**
	 * Transient, so serialized coupons carry no bitmaps; cleanImageCache also sets these to null
	 * to free memory.
	 */
	private transient Bitmap smallColorImage;
	private transient Bitmap bigColorImage;
	/**
	 * Set and read through the ImageWrap interface; it is not serialized as a bitmap, so it
	 * survives serialization as an int.
	 */
	private int imageType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public int getMaterialId() {
		return materialId;
	}

	public void setMaterialId(int materialId) {
		this.materialId = materialId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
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

	public String geteStartTime() {
		return eStartTime;
	}

	public void seteStartTime(String eStartTime) {
		this.eStartTime = eStartTime;
	}

	public String geteEndTime() {
		return eEndTime;
	}

	public void seteEndTime(String eEndTime) {
		this.eEndTime = eEndTime;
	}

	@Override
	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	@Override
	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCouponNum() {
		return couponNum;
	}

	public void setCouponNum(String couponNum) {
		this.couponNum = couponNum;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPersonSurplus() {
		return personSurplus;
	}

	public void setPersonSurplus(int personSurplus) {
		this.personSurplus = personSurplus;
	}

	public int getTotalSurplus() {
		return totalSurplus;
	}

	public void setTotalSurplus(int totalSurplus) {
		this.totalSurplus = totalSurplus;
	}

	public int getCouponType() {
		return couponType;
	}

	public void setCouponType(int couponType) {
		this.couponType = couponType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public Bitmap getSmallColorImage() {
		return smallColorImage;
	}

	public void setSmallColorImage(Bitmap smallColorImage) {
		this.smallColorImage = smallColorImage;
	}

	@Override
	public Bitmap getBigColorImage() {
		return bigColorImage;
	}

	public void setBigColorImage(Bitmap bigColorImage) {
		this.bigColorImage = bigColorImage;
	}

	@Override
	public int getImageType() {
		return imageType;
	}

	@Override
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
}
