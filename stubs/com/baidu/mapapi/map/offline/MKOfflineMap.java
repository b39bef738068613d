// Stand-in for the Baidu Map SDK 3.x MKOfflineMap: the city list comes from /offline_cities.txt;
// a "download" adds 10% every 500 ms on the main looper, reported as TYPE_DOWNLOAD_UPDATE.
// Downloaded maps are kept for the whole process, as files would be.
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	static final long STEP_MS = 500;

	private static final Map<Integer, MKOLSearchRecord> records = new LinkedHashMap<Integer, MKOLSearchRecord>();
	private static final ArrayList<MKOLSearchRecord> topLevel = new ArrayList<MKOLSearchRecord>();
	private static final ArrayList<MKOLSearchRecord> hot = new ArrayList<MKOLSearchRecord>();
	private static final Map<Integer, MKOLUpdateElement> local = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(local.values())) {
				if (e.status == MKOLUpdateElement.DOWNLOADING) {
					e.ratio = Math.min(100, e.ratio + 10);
					if (e.ratio == 100) {
						e.status = MKOLUpdateElement.FINISHED;
					}
					if (listener != null) {
						listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
					}
				}
			}
			schedule();
		}
	};

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		synchronized (records) {
			if (records.isEmpty()) {
				load();
			}
		}
		schedule();
		return true;
	}

	private static void load() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					MKOfflineMap.class.getResourceAsStream("/offline_cities.txt"), "UTF-8"));
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.trim().split("\\|");
				if (line.startsWith("#") || f.length < 2) {
					continue;
				}
				if (f[0].equals("hot")) {
					for (int i = 1; i < f.length; i++) {
						hot.add(records.get(Integer.parseInt(f[i])));
					}
					continue;
				}
				MKOLSearchRecord r = new MKOLSearchRecord();
				r.cityID = Integer.parseInt(f[0]);
				r.cityName = f[1];
				r.size = Integer.parseInt(f[2]);
				records.put(r.cityID, r);
				MKOLSearchRecord parent = records.get(Integer.parseInt(f[3]));
				if (parent == null) {
					topLevel.add(r);
				} else {
					if (parent.childCities == null) {
						parent.childCities = new ArrayList<MKOLSearchRecord>();
					}
					parent.childCities.add(r);
					parent.size += r.size;
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void schedule() {
		handler.removeCallbacks(step);
		for (MKOLUpdateElement e : local.values()) {
			if (e.status == MKOLUpdateElement.DOWNLOADING) {
				handler.postDelayed(step, STEP_MS);
				return;
			}
		}
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		return new ArrayList<MKOLSearchRecord>(hot);
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		return new ArrayList<MKOLSearchRecord>(topLevel);
	}

	public ArrayList<MKOLSearchRecord> searchCity(String name) {
		ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord r : records.values()) {
			if (r.cityName.contains(name)) {
				found.add(r);
			}
		}
		return found;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return local.get(cityID);
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return local.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(local.values());
	}

	public boolean start(int cityID) {
		MKOLUpdateElement e = local.get(cityID);
		if (e == null) {
			MKOLSearchRecord r = records.get(cityID);
			if (r == null) {
				return false;
			}
			e = new MKOLUpdateElement();
			e.cityID = r.cityID;
			e.cityName = r.cityName;
			e.size = r.size;
			local.put(cityID, e);
		}
		if (e.status != MKOLUpdateElement.FINISHED) {
			e.status = MKOLUpdateElement.DOWNLOADING;
		}
		schedule();
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = local.get(cityID);
		if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
			return false;
		}
		e.status = MKOLUpdateElement.SUSPENDED;
		return true;
	}

	public boolean remove(int cityID) {
		return local.remove(cityID) != null;
	}

	public void destroy() {
		handler.removeCallbacks(step);
		listener = null;
	}
}
