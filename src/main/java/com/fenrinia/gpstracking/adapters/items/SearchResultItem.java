package com.fenrinia.gpstracking.adapters.items;

/**
 * One result of an address search: the formatted address and its position.
 */
public final class SearchResultItem {
	public final String name;
	private final double latitude;
	private final double longitude;

	public SearchResultItem(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
