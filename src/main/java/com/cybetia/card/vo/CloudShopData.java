/*
 * Plain record of a card's cloud shop, keyed by card rid, with the shop URL, image URL, name and
 * the downloaded image.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

/**
 * A cloud shop of a card: its web URL, home image URL, title and downloaded image.
 */
public class CloudShopData implements BusinessData {
	private int rid;
	private String url;
	private String imagURL;
	private String name;
	/**
	 * Null until the image from imagURL has been downloaded and set.
	 */
	private Bitmap image;

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImagURL() {
		return imagURL;
	}

	public void setImagURL(String imagURL) {
		this.imagURL = imagURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
