// Stand-in for the Baidu Map SDK 3.x Circle: a filled circle of a radius in metres.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
	private final LatLng center;
	private final int radius;
	private final int fillColor;

	Circle(LatLng center, int radius, int fillColor) {
		this.center = center;
		this.radius = radius;
		this.fillColor = fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public int getRadius() {
		return radius;
	}

	@Override
	void draw(MapView view, Canvas canvas, Paint paint) {
		PointF p = view.toScreen(center);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);
		canvas.drawCircle(p.x, p.y, view.metersToPixels(radius, center.latitude), paint);
	}
}
