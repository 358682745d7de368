/*
 * Mutable holder for one locally kept physical card and its two photos, with no logic, so getters
 * return exactly what was set. Each photo appears twice, as a stored image name and as a decoded
 * Bitmap. The two are independent: setting one never updates the other.
 */
package com.cybetia.card.vo;

import android.graphics.Bitmap;

/**
 * A physical card the user keeps locally, with its photos and the e-card it is bound to (cardRuleId 0 = unbound).
 */
public class PhysicalCard implements BusinessData {
	private int id;
	private int userId;
	private int pCardId;
	private String pCardName;
	private String pCardNum;
	private String eCardNum;
	private int cardRuleId;
	private String frontImageName;
	private String backImageName;
	/**
	 * A Bitmap held here keeps its pixels in memory for as long as this object is reachable. It
	 * stays null until a caller decodes one and sets it.
	 */
	private Bitmap frontImage;
	private Bitmap backImage;
	private String remarks;
	/**
	 * Defaults to false on a new instance. Its getter is getIsChoice, not an is-prefixed name,
	 * which matters to anything that finds accessors by name.
	 */
	private boolean isChoice;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getpCardId() {
		return pCardId;
	}

	public void setpCardId(int pCardId) {
		this.pCardId = pCardId;
	}

	public String getpCardName() {
		return pCardName;
	}

	public void setpCardName(String pCardName) {
		this.pCardName = pCardName;
	}

	public String getpCardNum() {
		return pCardNum;
	}

	public void setpCardNum(String pCardNum) {
		this.pCardNum = pCardNum;
	}

	public String geteCardNum() {
		return eCardNum;
	}

	public void seteCardNum(String eCardNum) {
		this.eCardNum = eCardNum;
	}

	public int getCardRuleId() {
		return cardRuleId;
	}

	public void setCardRuleId(int cardRuleId) {
		this.cardRuleId = cardRuleId;
	}

	public String getFrontImageName() {
		return frontImageName;
	}

	public void setFrontImageName(String frontImageName) {
		this.frontImageName = frontImageName;
	}

	public String getBackImageName() {
		return backImageName;
	}

	public void setBackImageName(String backImageName) {
		this.backImageName = backImageName;
	}

	public Bitmap getFrontImage() {
		return frontImage;
	}

	public void setFrontImage(Bitmap frontImage) {
		this.frontImage = frontImage;
	}

	public Bitmap getBackImage() {
		return backImage;
	}

	public void setBackImage(Bitmap backImage) {
		this.backImage = backImage;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public boolean getIsChoice() {
		return isChoice;
	}

	public void setIsChoice(boolean isChoice) {
		this.isChoice = isChoice;
	}
}
