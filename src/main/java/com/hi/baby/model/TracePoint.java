package com.hi.baby.model;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

/**
 * One point of a recorded trace: position, time and, once reverse geocoding has answered, its
 * address. flag is 0 when the last answer carried an address and 1 when it did not.
 */
public class TracePoint implements OnGetGeoCoderResultListener {

	public interface CallBack {
		void updateTracePoint(TracePoint p);
	}

	public GeoCoder mMKSearch = null;

	private int index;
	private double latitude;
	private double longitude;
	private String time;
	private String addr = "";
	private int flag = 0;
	private CallBack callBack;

	public TracePoint(double latitude, double longitude, String time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return time;
	}

	public String getAddr() {
		return addr;
	}

	public int getFlag() {
		return flag;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	// 反地理编码结果：保存地址并通知回调
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null || result.getAddress() == null || result.getAddress().length() == 0) {
			flag = 1;
		} else {
			addr = result.getAddress();
			flag = 0;
		}
		if (callBack != null) {
			callBack.updateTracePoint(this);
		}
	}
}
