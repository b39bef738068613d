// Stand-in for the Baidu Map SDK 3.x BitmapDescriptorFactory.
package com.baidu.mapapi.map;

import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId,
				BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId));
	}
}
