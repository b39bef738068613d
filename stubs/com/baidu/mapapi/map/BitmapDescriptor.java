// Stand-in for the Baidu Map SDK 3.x BitmapDescriptor: an icon drawn on the map.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final int resId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resId, Bitmap bitmap) {
		this.resId = resId;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The drawable resource the icon was made from (stand-in test hook). */
	public int getResId() {
		return resId;
	}
}
