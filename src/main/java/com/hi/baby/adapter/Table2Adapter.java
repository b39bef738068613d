/*
 * Shows a table's rows as list item widgets whose kind depends on the settings screen in front:
 * alarm, report-location, rest-time or allow-list rows. getView picks or reuses a widget of that
 * kind and sets its background and divider from the row's place, along with its one-based serial
 * and its column texts. It also wires the widget's delete button to a confirmation dialog.
 * Confirming joins every column of the row with semicolons and hands the result, with the row
 * position, to the callback from setCallback, which must be set before any delete is confirmed.
 */
package com.hi.baby.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hi.baby.R;
import com.hi.baby.activity.setting.CustomDialog;
import com.hi.baby.model.Row;
import com.hi.baby.model.TableData;
import com.hi.baby.widget.AlarmListItemWidget;
import com.hi.baby.widget.AllowListItemWidget;
import com.hi.baby.widget.BaseListItemWidget;
import com.hi.baby.widget.ReportListItemWidget;
import com.hi.baby.widget.RestListItemWidget;

public class Table2Adapter extends BaseAdapter {

	private Context mContext;
	private TableData mTableData;
	/**
	 * One confirmation dialog at a time is shared by all rows; opening a new one first dismisses
	 * any that is showing.
	 */
	private CustomDialog dialog = null;
	BaseListItemWidget itemWidget = null;
	private IdelHttpCallback mCallback;

	public Table2Adapter(Context context, TableData tableData) {
		mContext = context;
		mTableData = tableData;
	}

	/**
	 * Swaps the table without notifying observers, so getCount and getView use the new table on
	 * their next call.
	 */
	public void notifyDataChanged(TableData tableData) {
		mTableData = tableData;
	}

	@Override
	public int getCount() {
		return mTableData.getRowCount();
	}

	@Override
	public Row getItem(int index) {
		return mTableData.getRowItem(index);
	}

	@Override
	public long getItemId(int itemIndex) {
		return mTableData.getItemId(itemIndex);
	}

	@Override
	public View getView(final int rowPosition, View convertView, ViewGroup parent) {		
		final Context context = mContext;
		BaseListItemWidget itemWidget = null;
	  
		// The row widget type depends on which setting screen is in front
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for only the single most recent task; its top activity's class name drives the
        // widget choice below.
        ActivityManager.RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
        String topActivityName = topTask.topActivity.getClassName();		

       // Each branch reuses convertView only if it is already the matching widget class and
       // otherwise builds a new one. A top activity matching none of the four names leaves
       // itemWidget null.
       if (topActivityName.contains("SettingAlarm")) {
			if (convertView != null && convertView instanceof AlarmListItemWidget) {
				itemWidget = (BaseListItemWidget) convertView;
			} else {
				itemWidget = new AlarmListItemWidget(context);
			}
		} else if (topActivityName.contains("SettingReportLocation")) {
			if (convertView != null && convertView instanceof ReportListItemWidget) {
				itemWidget = (BaseListItemWidget) convertView;
			} else {
				itemWidget = new ReportListItemWidget(context);
			}
		} else if (topActivityName.contains("SettingRestTime")) {
			if (convertView != null && convertView instanceof RestListItemWidget) {
				itemWidget = (BaseListItemWidget) convertView;
			} else {
				itemWidget = new RestListItemWidget(context);
			}
		} else if (topActivityName.contains("SettingWhiteList")) {
			if (convertView != null && convertView instanceof AllowListItemWidget) {
				itemWidget = (BaseListItemWidget) convertView;
			} else {
				itemWidget = new AllowListItemWidget(context);
			}
		}
	
		int rowCount = mTableData.getRowCount();
		// The background depends on the row's place. A single row gets serial4 with no divider. In
		// a list of three, the rows get serial1, serial2 and serial3, and the last row has no
		// divider. A recycled view may come from a last or single row, so the divider is turned
		// back on first.
		itemWidget.setDivideLine(true);
		if (rowPosition == 0) {
			if (rowCount == 1) {
				itemWidget.setSerialBg(R.drawable.serial4);
				itemWidget.setDivideLine(false);
			} else {
				itemWidget.setSerialBg(R.drawable.serial1);
			}
		} else if (rowPosition == rowCount - 1) {
			itemWidget.setSerialBg(R.drawable.serial3);
			itemWidget.setDivideLine(false);
		} else {
			itemWidget.setSerialBg(R.drawable.serial2);
		}

		final int columnCount = mTableData.getColumnCount(rowPosition);
		final Row data = getItem(rowPosition);

		itemWidget.setSerial(String.valueOf(rowPosition + 1));//1,2,3,4
		View btnDEL = itemWidget.getButtonView();
		
		btnDEL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				dialog = new CustomDialog(context, R.string.app_name,
						mContext.getString(R.string.del_check),
						new CustomDialog.OnOKButtonClickListener() {
							@Override
							public void onClick() {
								String strContent = "";
								// Every column is sent, each followed by a semicolon: columns
								// 08:00 and 1 give 08:00;1;.
								for (int i = 0; i < columnCount; i++) {
									strContent += data.getViewContent(i) + ";";
								}
								mCallback.sendDelHttpContent(strContent, rowPosition);
								dialog.dismiss();
							}
						});
				dialog.show();
			}
		});

		// Column texts are copied into an array of exactly columnCount entries for the widget.
		String[] itemDatas = new String[columnCount];
		for (int j = 0; j < columnCount; j++) {
			itemDatas[j] = data.getViewContent(j);
		}

		itemWidget.setItemData(itemDatas);

		return itemWidget;
	}

	/**
	 * Receives the semicolon-joined row text and the row's position when a delete is confirmed.
	 */
	public interface IdelHttpCallback {
		void sendDelHttpContent(String str, int pos);
	}

	public void setCallback(IdelHttpCallback callback) {
		mCallback = callback;

	}
}
