/*
 * Holds the state of one tracked device: address, password, URL, binding flag, several settings
 * strings and a list of trace points. Most members are plain get/set pairs. The settings setters
 * turn empty input into Utils.DATA_IS_NULL. userId and channelId each have their own lock. A
 * getter that finds its id empty waits briefly for the matching setter's notify. If the id is
 * still empty, it stores the result of Utils.getRondomWithBase for a fixed base string. isBinded
 * needs the flag plus both ids.
 */
package com.hi.baby.model;

import android.text.TextUtils;
import android.util.Log;

import com.hi.baby.activity.Utils;

import java.util.ArrayList;

public class BabyData {
	// 宝贝信息

	private String babyAddr;
	private String babyPassword;
	private String babyUrl;
	private String userId;
	private String channelId;
	private String version;
	private boolean bBinded;
	private boolean isLAProject;

	/**
	 * Settings fields start as the four-letter string "null", not a null reference, so their
	 * getters never return null before a setter runs.
	 */
	private String keyNumber = "null";

	private String reportTime = "null";
	private String restTime = "null";
	private String sosNumber = "null";
	private String allowNumber = "null";
	private String alarmList = "null";
	private String alarmSms = "null";

	private String tempRestTime;
	private boolean bChangeMaster = false;
	private boolean bChangeShengdian = false;
	private boolean bChangeAlarmSms = false;

	private String dwInfo = null;

	/**
	 * Starts as an empty list; getRecordList returns this same reference, so callers that add to
	 * it change this object's list.
	 */
	private ArrayList<TracePoint> recordList = new ArrayList<TracePoint>();

	/**
	 * Separate locks mean a thread waiting for the user id does not block one reading or setting
	 * the channel id.
	 */
	private final Object oUserIDLock = new Object();
	private final Object oChannelIDLock = new Object();
	private final String TAG = "Baby-BabyData";

	public BabyData() {
	}

	public boolean isLAProject() {
		return isLAProject;
	}

	public void setLAProject(boolean isLAProject) {
		this.isLAProject = isLAProject;
	}

	public String getDwInfo() {
		return dwInfo;
	}

	public void setDwInfo(String dwInfo) {
		this.dwInfo = dwInfo;
	}

	public boolean isbChangeAlarmSms() {
		return bChangeAlarmSms;
	}

	public void setbChangeAlarmSms(boolean bChangeAlarmSms) {
		this.bChangeAlarmSms = bChangeAlarmSms;
	}

	public boolean isbChangeShengdian() {
		return bChangeShengdian;
	}

	public void setbChangeShengdian(boolean bChangeShengdian) {
		this.bChangeShengdian = bChangeShengdian;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isMasterChanged() {
		return bChangeMaster;
	}

	public void setMasterChange(boolean changed) {
		bChangeMaster = changed;
	}

	public ArrayList<TracePoint> getRecordList() {
		return recordList;
	}

	public void setRecordList(ArrayList<TracePoint> recordList) {
		this.recordList = recordList;
	}

	/**
	 * ArrayList.set only replaces an existing slot; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException instead of appending.
	 */
	public void modifyRecordList(int index, TracePoint recordPoint) {
		this.recordList.set(index, recordPoint);
	}

	public String getBabyAddr() {
		return babyAddr;
	}

	public void setBabyAddr(String babyAddr) {
		this.babyAddr = babyAddr;
	}

	public String getBabyPassword() {
		return babyPassword;
	}

	public void setBabyPassword(String babyPassword) {
		this.babyPassword = babyPassword;
	}

	public String getBabyUrl() {
		return babyUrl;
	}

	public void setBabyUrl(String babyUrl) {
		this.babyUrl = babyUrl;
	}

	public String getUserId() {
		synchronized (oUserIDLock) {
			if (TextUtils.isEmpty(this.userId)) {
				try {
					Log.d(TAG, "getUserId wait");
					// wait releases oUserIDLock, so setUserId can enter and notify; after 5000 ms,
					// a notify or an interrupt, the code re-checks below.
					oUserIDLock.wait(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (TextUtils.isEmpty(this.userId)) {
				// The fallback is stored in the field, so from then on setUserId sees a non-empty
				// id and ignores its argument.
				this.userId = Utils.getRondomWithBase("60853885830000");
			}

			return this.userId;
		}
	}

	public void setUserId(String userId) {
		Log.d(TAG, "setUserId");
		synchronized (oUserIDLock) {
			// Only the first non-empty id is kept; a later call, even with a different value,
			// changes nothing but still notifies.
			if (TextUtils.isEmpty(this.userId)) {
				this.userId = userId;
			}

			Log.d(TAG, "userId notify");
			// notify wakes at most one thread waiting in getUserId; any other waiter continues
			// when its 5000 ms timeout ends.
			oUserIDLock.notify();
		}
	}

	public String getChannelId() {
		synchronized (oChannelIDLock) {
			if (TextUtils.isEmpty(this.channelId)) {
				try {
					Log.d(TAG, "getChannelId wait");
					// The wait is only 1 ms, so an unset channel id almost immediately turns into
					// the fallback value stored below.
					oChannelIDLock.wait(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (TextUtils.isEmpty(this.channelId)) {
				this.channelId = Utils.getRondomWithBase("442357057070000");
			}

			return channelId;
		}
	}

	public void setChannelId(String channelId) {
		Log.d(TAG, "setChannelId");
		synchronized (oChannelIDLock) {
			if (TextUtils.isEmpty(this.channelId)) {
				this.channelId = channelId;
			}

			Log.d(TAG, "userId notify");
			oChannelIDLock.notify();
		}
	}

	public boolean isBinded() {
		// Because both id getters store a fallback, once they have been called this result depends
		// only on the bBinded flag.
		return bBinded && !TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(userId);
	}

	public void setBinded(boolean bBinded) {
		this.bBinded = bBinded;
	}

	public String getKeyNumber() {
		return keyNumber;
	}

	public void setKeyNumber(String keyNumber) {
		// Null and "" both become Utils.DATA_IS_NULL; the same rule holds for every settings
		// setter below.
		if (TextUtils.isEmpty(keyNumber)) {
			this.keyNumber = Utils.DATA_IS_NULL;
		} else {
			this.keyNumber = keyNumber;
		}
	}

	public String getReportTime() {
		return reportTime;
	}

	public void setReportTime(String reportTime) {
		if (TextUtils.isEmpty(reportTime)) {
			this.reportTime = Utils.DATA_IS_NULL;
		} else {
			this.reportTime = reportTime;
		}
	}

	public String getRestTime() {
		return restTime;
	}

	public void setRestTime(String restTime) {
		if (TextUtils.isEmpty(restTime)) {
			this.restTime = Utils.DATA_IS_NULL;
		} else {
			this.restTime = restTime;
		}
	}

	public String getSosNumber() {
		return sosNumber;
	}

	public void setSosNumber(String sosNumber) {
		if (TextUtils.isEmpty(sosNumber)) {
			this.sosNumber = Utils.DATA_IS_NULL;
		} else {
			this.sosNumber = sosNumber;
		}
	}

	public String getAllowNumber() {
		return allowNumber;
	}

	public void setAllowNumber(String allowNumber) {
		if (TextUtils.isEmpty(allowNumber)) {
			this.allowNumber = Utils.DATA_IS_NULL;
		} else {
			this.allowNumber = allowNumber;
		}
	}

	public String getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(String alarmList) {
		if (TextUtils.isEmpty(alarmList)) {
			this.alarmList = Utils.DATA_IS_NULL;
		} else {
			this.alarmList = alarmList;
		}
	}

	public String getAlarmSms() {
		return alarmSms;
	}

	public void setAlarmSms(String alarmSms) {
		if (TextUtils.isEmpty(alarmSms)) {
			this.alarmSms = Utils.DATA_IS_NULL;
		} else {
			this.alarmSms = alarmSms;
		}
	}

	public String getTempRestTime() {
		return tempRestTime;
	}

	public void setTempRestTime(String tempRestTime) {
		this.tempRestTime = tempRestTime;
	}
}
