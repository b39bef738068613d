// Stand-in for the Baidu Map SDK 3.x MapStatusUpdate: a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final LatLng target;
	private final float zoom;
	private final float zoomBy;

	MapStatusUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	MapStatus apply(MapStatus s, float min, float max) {
		float z = Float.isNaN(zoom) ? s.zoom + zoomBy : zoom;
		return new MapStatus(Math.max(min, Math.min(max, z)), target != null ? target : s.target);
	}
}
