// Stand-in for the Baidu Map SDK 3.x Marker: an icon whose bottom centre sits on a point.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng position;
	private final BitmapDescriptor icon;

	Marker(LatLng position, BitmapDescriptor icon) {
		this.position = position;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	RectF bounds(MapView view) {
		PointF p = view.toScreen(position);
		int w = icon != null && icon.getBitmap() != null ? icon.getBitmap().getWidth() : 16;
		int h = icon != null && icon.getBitmap() != null ? icon.getBitmap().getHeight() : 16;
		return new RectF(p.x - w / 2f, p.y - h, p.x + w / 2f, p.y);
	}

	@Override
	void draw(MapView view, Canvas canvas, Paint paint) {
		RectF r = bounds(view);
		if (icon != null && icon.getBitmap() != null) {
			canvas.drawBitmap(icon.getBitmap(), r.left, r.top, paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
		}
	}
}
