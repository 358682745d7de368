/*
 * Serializable record of an activity that offers cards: its name, start and end time strings,
 * content text, URL and the card items on offer. It has no logic; fields are set one by one
 * through setters and read through getters.
 */
package com.cybetia.card.vo;

import java.io.Serializable;
import java.util.List;

/**
 * An activity offering cards.
 */
public class ActiveCard implements BusinessData, Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String startTime;
	private String endTime;
	private String content;
	private String url;
	/**
	 * Held by reference; each item's image is transient, so serialized copies carry the URLs only.
	 */
	private List<ActiveCardItem> activeCardItems;

	public void setId(int id) {
		this.id = id;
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

	public List<ActiveCardItem> getActiveCardItems() {
		return activeCardItems;
	}

	public void setActiveCardItems(List<ActiveCardItem> activeCardItems) {
		this.activeCardItems = activeCardItems;
	}
}
