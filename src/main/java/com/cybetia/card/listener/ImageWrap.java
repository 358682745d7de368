/*
 * Describes an image source that offers small and big URLs, an id, a settable type, color and gray
 * Bitmaps in both sizes, and an isNeedColor flag.
 */
package com.cybetia.card.listener;

import android.graphics.Bitmap;

public interface ImageWrap {

	public String getSmallImageUrl();

	public String getBigImageUrl();

	/**
	 * 获得图片的id 可能是 rid 也可能是 rid + cid
	 */
	public int getRid();

	public void setImageType(int type);

	public int getImageType();

	public Bitmap getSmallColorImage();

	public Bitmap getBigColorImage();

	public Bitmap getSmallGrayImage();

	public Bitmap getBigGrayImage();

	public boolean isNeedColor();
}
