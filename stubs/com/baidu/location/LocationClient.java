// Stand-in for the Baidu location SDK 4.x LocationClient: requestLocation answers with the device's
// last known fix (GPS if the option opens it, then network), on the main thread. Coordinates are
// passed on as the device gives them.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** Returns 0 when a request is made, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location fix = option.openGps ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
				if (fix == null) {
					fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				// With no last known fix no listener is called at all, whereas the Baidu client
				// still calls onReceiveLocation with an error location type.
				if (fix == null) {
					return;
				}
				BDLocation location = new BDLocation();
				location.setLatitude(fix.getLatitude());
				location.setLongitude(fix.getLongitude());
				location.setRadius(fix.getAccuracy());
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}
}
