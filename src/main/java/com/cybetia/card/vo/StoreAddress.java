/*
 * Plain mutable holder for one store of a card, with no logic. Unlike the other value types beside
 * it, it implements neither BusinessData nor Serializable.
 */
package com.cybetia.card.vo;

/**
 * A store of a card: its address, phones separated by "," and coordinates ("" = none).
 */
public class StoreAddress {
	private int id;
	private String address;
	/**
	 * Starts as "", so getPhone returns null only after setPhone(null). Latitude and longitude
	 * have no default and start as null.
	 */
	private String phone = "";
	private String latitude;
	private String longitude;

	public void setId(int id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
