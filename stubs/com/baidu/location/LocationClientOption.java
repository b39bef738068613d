// Stand-in for the Baidu location SDK 4.x LocationClientOption.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		// the stand-in passes the device's coordinates on unchanged
	}

	public void setScanSpan(int scanSpan) {
		// the stand-in locates only on requestLocation
	}
}
