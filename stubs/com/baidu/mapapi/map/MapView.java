// Stand-in for the Baidu Map SDK 3.x MapView: draws its BaiduMap plainly (background, overlays,
// my location, scale bar; no tiles), places the info window and turns taps into map/marker clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {
	private static final double METERS_PER_DEGREE = 111320;
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean scaleControl = true;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		// the stand-in draws no zoom controls of its own
	}

	public void showScaleControl(boolean show) {
		scaleControl = show;
		invalidate();
	}

	/**
	 * Empty here, whereas the Baidu view pauses and resumes its map rendering in these calls.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.hideInfoWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			@Override
			public void run() {
				map.onLoaded();
			}
		});
	}

	private float pixelsPerDegree() {
		return (float) (256 * Math.pow(2, map.getMapStatus().zoom) / 360 * getResources().getDisplayMetrics().density);
	}

	private static double mercator(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	PointF toScreen(LatLng p) {
		LatLng t = map.getMapStatus().target;
		float ppd = pixelsPerDegree();
		return new PointF((float) (getWidth() / 2 + (p.longitude - t.longitude) * ppd),
				(float) (getHeight() / 2 - (mercator(p.latitude) - mercator(t.latitude)) * ppd));
	}

	LatLng fromScreen(float x, float y) {
		LatLng t = map.getMapStatus().target;
		float ppd = pixelsPerDegree();
		double m = mercator(t.latitude) - (y - getHeight() / 2) / ppd;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(m)))),
				t.longitude + (x - getWidth() / 2) / ppd);
	}

	float metersToPixels(double meters, double lat) {
		return (float) (meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(lat))) * pixelsPerDegree());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? 0xFF3B4A3A : 0xFFF2EFE9);
		for (Overlay o : map.getOverlays()) {
			o.draw(this, canvas, paint);
		}
		MyLocationData d = map.getLocationData();
		if (map.isMyLocationEnabled() && d != null) {
			PointF p = toScreen(new LatLng(d.latitude, d.longitude));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x301E88E5);
			canvas.drawCircle(p.x, p.y, metersToPixels(d.accuracy, d.latitude), paint);
			paint.setColor(0xFF1E88E5);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
		if (scaleControl) {
			drawScale(canvas);
		}
	}

	private void drawScale(Canvas canvas) {
		double perPixel = 1 / metersToPixels(1, map.getMapStatus().target.latitude);
		int meters = 1;
		for (int step : new int[] { 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000 }) {
			if (step / perPixel > 100) {
				break;
			}
			meters = step;
		}
		float len = (float) (meters / perPixel);
		float y = getHeight() - 16;
		paint.setColor(0xFF333333);
		paint.setStrokeWidth(3);
		canvas.drawLine(16, y, 16 + len, y, paint);
		paint.setTextSize(20);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(meters >= 1000 ? meters / 1000 + "公里" : meters + "米", 16, y - 8, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow w = map.getInfoWindow();
		if (w != null) {
			View v = w.view;
			PointF p = toScreen(w.position);
			int x = (int) p.x - v.getMeasuredWidth() / 2;
			int y = (int) p.y - v.getMeasuredHeight() + w.yOffset;
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift is handled and every event is consumed, so the map cannot be dragged
		// or pinch-zoomed, unlike the Baidu map.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			List<Overlay> overlays = map.getOverlays();
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i) instanceof Marker) {
					Marker m = (Marker) overlays.get(i);
					RectF r = m.bounds(this);
					if (r.contains(event.getX(), event.getY())) {
						map.performMarkerClick(m);
						return true;
					}
				}
			}
			map.performMapClick(fromScreen(event.getX(), event.getY()));
		}
		return true;
	}
}
