// Stand-in for the Baidu Map SDK 3.x Overlay: something drawn on a BaiduMap until removed.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Overlay {
	BaiduMap map;

	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}

	abstract void draw(MapView view, Canvas canvas, Paint paint);
}
