/*
 * Holds one card the user owns. copyCard lets an existing instance take on all values of a fresher
 * one in place, so every reference to that instance sees the new data.
 */
package com.cybetia.card.vo;

/**
 * One card the user owns (the user-card id, its card rule rid, number, level and state).
 */
public class CardRealData implements BusinessData {
	/**
	 * Copies every field of newCard into this card.
	 */
	public void copyCard(CardRealData newCard){
		// newCard must not be null. Any field added to the class must also be copied here, or
		// in-place updates would silently keep the old value.
		this.id=newCard.getId();
		this.rid=newCard.getRid();
		this.cardNO=newCard.getCardNO();
		this.level=newCard.getLevel();
		this.fav=newCard.isFav();
		this.startTime=newCard.getStartTime();
		this.endTime=newCard.getEndTime();
		this.expired=newCard.isExpired();
		this.memo=newCard.getMemo();
	}

	private int id;
	private int rid;
	private String cardNO;
	private int level;
	private boolean fav;
	private String startTime;
	private String endTime;
	private boolean expired;
	private String memo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isFav() {
		return fav;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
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

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
