// Stand-in for the Baidu Map SDK 3.x GeoCoder: reverse geocoding answered by android.location.Geocoder,
// delivered to the listener on the caller's looper.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private static Geocoder sGeocoder;
	private static Context sContext;
	private OnGetGeoCoderResultListener listener;

	/** The host geocoder all GeoCoders ask, one per initialized application (stand-in test hook). */
	public static synchronized Geocoder getHostGeocoder() {
		if (sContext != SDKInitializer.getContext()) {
			sContext = SDKInitializer.getContext();
			sGeocoder = new Geocoder(sContext);
		}
		return sGeocoder;
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng p = option.location;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		new Handler(looper).post(new Runnable() {
			@Override
			public void run() {
				String address = null;
				try {
					// This blocks whichever looper thread runs it, often the main one, while
					// Baidu's GeoCoder does its lookup off that thread.
					List<Address> list = getHostGeocoder().getFromLocation(p.latitude, p.longitude, 1);
					if (list != null && !list.isEmpty()) {
						address = list.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					// no address
				}
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(p, address));
				}
			}
		});
		// Always true here, unlike Baidu's, which can return false.
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
