// Stand-in for the Baidu Map SDK 3.x CircleOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
	private LatLng center;
	private int radius;
	private int fillColor = 0xFF000000;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	@Override
	Overlay getOverlay() {
		if (center == null) {
			throw new IllegalStateException("when you add circle, you must set the center");
		}
		return new Circle(center, radius, fillColor);
	}
}
