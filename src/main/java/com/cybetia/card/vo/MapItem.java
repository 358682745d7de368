/*
 * Immutable value for one map marker: the constructor sets all five values and there are no
 * setters, so they are only read afterwards. It is Serializable, so a list of markers can be
 * written to an object stream.
 */
package com.cybetia.card.vo;

import java.io.Serializable;

/**
 * A store shown on the map: its card rid, coordinates, name and address.
 */
public class MapItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public MapItem(int rid, double lat, double lng, String name, String address) {
		this.rid = rid;
		this.lat = lat;
		this.lng = lng;
		this.name = name;
		this.address = address;
	}

	private int rid;
	private double lat;
	private double lng;
	private String name;
	private String address;

	public int getRid() {
		return rid;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
