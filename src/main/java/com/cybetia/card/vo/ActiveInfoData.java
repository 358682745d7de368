/*
 * Holds one activity item's big and small image URLs, loaded bitmaps, image type and tag id, and
 * exposes them through the image-wrapper interface. Every color and gray bitmap getter returns
 * null and isNeedColor returns false. getBigImageUrl returns url and getSmallImageUrl returns
 * smallURL, so only the plain bitmaps and URLs carry data.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

import com.cybetia.card.listener.ImageWrap;

public class ActiveInfoData implements BusinessData, ImageWrap {
	private String url;
	private Bitmap bigImage;

	private int imageType;

	private Bitmap smallImage;
	private String smallURL;
	
	private int tagId;
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Bitmap getBigImage() {
		return bigImage;
	}
	public void setBigImage(Bitmap image) {
		this.bigImage = image;
	}
	@Override
	public int getImageType() {
		return imageType;
	}
	@Override
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
	public Bitmap getSmallImage() {
		return smallImage;
	}
	public void setSmallImage(Bitmap smallImage) {
		this.smallImage = smallImage;
	}
	public String getSmallURL() {
		return smallURL;
	}
	public void setSmallURL(String smallURL) {
		this.smallURL = smallURL;
	}
	@Override
	public int getRid() {
		return tagId;
	}
	@Override
	public boolean isNeedColor() {
		return false;
	}
	@Override
	public Bitmap getSmallColorImage() {
		
		return null;
	}
	@Override
	public Bitmap getSmallGrayImage() {
		
		return null;
	}
	@Override
	public Bitmap getBigColorImage() {
		return null;
	}
	@Override
	public Bitmap getBigGrayImage() {
		
		return null;
	}
	@Override
	public String getSmallImageUrl() {
		return smallURL;
	}
	@Override
	public String getBigImageUrl() {
		return url;
	}
	public int getTagId() {
		return tagId;
	}
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
}
