/*
 * Plain mutable holder for one message-centre entry with no logic, so every value is exactly what
 * its filler set; ints are 0 and strings null until then. As a BusinessData it can go through the
 * same paths as the app's other data objects.
 */
package com.cybetia.card.vo;

/**
 * A message of the user's message centre.
 */
public class MessageData implements BusinessData {
	private int id;
	private String content;
	private String sender;
	private String sendTime;
	private String title;
	/**
	 * This is an int, not a boolean. No values for it, type or infoType are defined here, so read
	 * them where the messages are filled and shown.
	 */
	private int read;
	private int type;
	private int ownerID;
	private int infoType;
	private String jumpFlag;
	private String imageURL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(int ownerID) {
		this.ownerID = ownerID;
	}

	public int getInfoType() {
		return infoType;
	}

	public void setInfoType(int infoType) {
		this.infoType = infoType;
	}

	public String getJumpFlag() {
		return jumpFlag;
	}

	public void setJumpFlag(String jumpFlag) {
		this.jumpFlag = jumpFlag;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
