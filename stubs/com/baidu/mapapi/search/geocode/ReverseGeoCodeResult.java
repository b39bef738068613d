// Stand-in for the Baidu Map SDK 3.x ReverseGeoCodeResult: the address of a point (null when none was found).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

/**
 * Lacks the error field that Baidu's result carries.
 */
public class ReverseGeoCodeResult {
	private final LatLng location;
	private final String address;

	ReverseGeoCodeResult(LatLng location, String address) {
		this.location = location;
		this.address = address;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}
}
