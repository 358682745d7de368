/*
 * Plain city record with id, name, province, an int isHot flag and the content version of the
 * city; used as a BusinessData value.
 */
package com.cybetia.card.vo;

/**
 * A city of the city list, with the version of its card content.
 */
public class CityData implements BusinessData {
	public CityData() {
	}

	/**
	 * id is left at 0 by both constructors; only setId assigns it.
	 */
	public CityData(String name, String province, int isHot, int contentVersion) {
		this.name = name;
		this.province = province;
		this.isHot = isHot;
		this.contentVersion = contentVersion;
	}

	private int id;
	private String name;
	private String province;
	private int isHot;
	private int contentVersion;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}
}
