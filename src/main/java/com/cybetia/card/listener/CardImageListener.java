/*
 * Defines the image-type codes, numbered 1 to 11, and the callbacks a component receives while
 * card and coupon images are processed. onSingleImageFinish reports one image by its id and type,
 * with both a color and a gray Bitmap.
 */
package com.cybetia.card.listener;

import android.graphics.Bitmap;

public interface CardImageListener {

	/* 单张图片的类型 */
	/** 小图片 :40x40缩略图 */
	public static final int IMAGE_TYPE_SMALL = 1;
	/** 大图片 :卡券内容大图 */
	public static final int IMAGE_TYPE_BIG = 2;
	/** 验证更新图片 :信息区间的小图标 */
	public static final int IMAGE_TYPE_CHECK_VERSION = 3;
	/** 优惠券小图 */
	public static final int IMAGE_TYPE_COUPON = 4;
	/** 优惠券大图 */
	public static final int IMAGE_TYPE_COUPON_BIG = 5;
	/** 大优惠券url */
	public static final int IMAGE_TYPE_COUPON_BIG_ALL = 6;
	/** 下载激活后大优惠券 */
	public static final int IMAGE_TYPE_COUPON_OWN = 7;
	/** 大优惠券url，激活压层*/
	public static final int IMAGE_TYPE_COUPON_BIG_OWN = 8;
	/** 广告4:3 */
	public static final int IMAGE_TYPE_ACTIVEINFO_BANNER = 9;
	/** 广告大图 */
	public static final int IMAGE_TYPE_ACTIVEINFO_BIG = 10;
	/** 云购催购 */
	public static final int IMAGE_TYPE_CLOUDSHOP = 11;
	/**
	 * 单张图片处理完成 arg0int 图片的id标识 arg1int 图片类型 arg2Bitmap 彩色图片 arg3Bitmap 灰色图片
	 */
	public void onSingleImageFinish(int imageId, int imageType,
			Bitmap colorBitmap, Bitmap grayBitmap);

	/**
	 * Reports a version check as a single flag plus all affected card ids packed into one String.
	 */
	public void onCardsVersionChecked(boolean needUpdate, String cardIds);
}
