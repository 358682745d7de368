/*
 * Serializable card entry of a card activity, holding the card id, its image URL and the loaded
 * image.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A card of a card activity, with its image URL and image.
 */
public class ActiveCardItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int cardId;
	private String url;
	/**
	 * Transient, so the bitmap is left out of serialization and a deserialized item has a null
	 * image until it is loaded again from url.
	 */
	private transient Bitmap image;

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
