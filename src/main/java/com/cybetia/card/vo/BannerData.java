/*
 * Holds one banner's text, image URL, slipType, id, skipUrl and loaded image. It is not
 * Serializable, so it cannot be passed whole as an intent extra.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

/**
 * A home-page banner: its image and where tapping it leads.
 */
public class BannerData implements BusinessData {
	private String title;
	private String content;
	private String url;
	private int slipType;
	private int id;
	private String skipUrl;
	/**
	 * Filled in separately from url after download; null until then.
	 */
	private Bitmap image;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSlipType() {
		return slipType;
	}

	public void setSlipType(int slipType) {
		this.slipType = slipType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSkipUrl() {
		return skipUrl;
	}

	public void setSkipUrl(String skipUrl) {
		this.skipUrl = skipUrl;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
