/*
 * Shows and edits the alarm list that babyData keeps as a single string, one "weekdays/HHMM,"
 * entry per alarm. initTableData parses that string into a two-column TableData (time, weekdays)
 * shown through Table2Adapter. Saving and deleting both rebuild the string from the table rows
 * through parseRowData, store it with setAlarmList, and then parse it again so the list matches
 * what was stored. A new entry takes its time from the time picker and its weekdays from the
 * "week" result of CustomMultipleChoiceActivity. checkData tests it against the row limit and
 * against existing alarms at the same time, and packDataForDB appends it. In demo mode the table
 * is not built and the update button does nothing.
 */
package com.hi.baby.activity.setting;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseListUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.adapter.Table2Adapter;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpSendDataTask;
import com.hi.baby.model.Column;
import com.hi.baby.model.Row;
import com.hi.baby.model.Row.DataType;
import com.hi.baby.model.TableData;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingAlarm extends BaseListUIActivity implements OnClickListener, Table2Adapter.IdelHttpCallback{
	private LinearLayout dataLayout = null;
	final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.FILL_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	private ListView list;
	private Table2Adapter adapter;
	private TableData tableData;
	private HttpSendDataTask httpTask;
	private ProgressDialog mProgressDialog;

	private String mDelRowData;

	/**
	 * Raw weekday text last returned by the picker; packDataForDB builds the new entry from this
	 * field, while checkData reads the edWeek text.
	 */
	private String strWeek;
	LinearLayout timePicker;
	TextView tvEmpty;
	private EditText edTime;
	private EditText edWeek;

	private TempSettingRestTime.PushMessageReceiver mPushMessageReceiver;
	
	public static final String[] CONTENT_PROJECTION =new String[] {
		"alarm",
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_list_alarm);
		addToEditContainer(R.layout.setting2_alarm_edit);
		// The help text puts the maximum alarm count between two string resources.
		setHelpInfo(getResources().getString(R.string.hint_alarm_start)
				+ Utils.getMaxAlarmNum(this) + getResources().getString(R.string.hint_alarm_end));

		tvEmpty = new TextView(this);
		initview();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (httpTask != null) {
			httpTask.setCallBack(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK result is read as the weekday picker's reply, because that picker is the
		// only activity started for a result here.
		if (resultCode == RESULT_OK) {
			strWeek = data.getStringExtra("week");
			edWeek.setText(strWeek);
		}
	}

	private void initview() {		
		timePicker = (LinearLayout) findViewById(R.id.time_picker_start);
		timePicker.setOnClickListener(mTimePickerListener);
		edTime = (EditText) timePicker.findViewById(R.id.time_edit);

		edWeek = (EditText) findViewById(R.id.edit_week);
		edWeek.setOnClickListener(mWeekClickListener);

		initTableLayout();
	}

	private void initTableLayout(){
		// In demo mode list, tableData and adapter all stay null.
		if (!BabyMainApplication.getInstance().isDemo()) {
			list = (ListView) findViewById(R.id.listLayout_alarm);
			tableData = initTableData();
			adapter = new Table2Adapter(this, tableData);
			adapter.setCallback(this);
			list.setAdapter(adapter);
		}
	}

	/* 格式：星期/时分，多条以逗号分隔，例如 135/0730,1234567/1200, */
	private TableData initTableData() {
		// Reuses the existing TableData, so the instance the adapter already holds receives the
		// new rows through setDatas.
		if (tableData == null) {
			tableData = new TableData();
		}

		String strData = babyData.getAlarmList();
		
		int iRowCount = 0;
		String[] arrayData = null;
		if ((!TextUtils.isEmpty(strData)) 
				&& (!"*/*0".equals(strData))
				&& (!"null".equals(strData))) {
			// For example, "135/0730,1234567/1200," splits into two entries, because String.split
			// drops the trailing empty element.
			if (strData.contains(",")) {
				arrayData = strData.split(",");
				iRowCount = arrayData.length;
			} else {
				iRowCount = 1;
			}
		}
		
		if (iRowCount == 0) {
			setNormalStatus(R.string.no_alarm_data);
			list.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.VISIBLE);
		}
		
		ArrayList<Row> rows = new ArrayList<Row>();
		
		int rowId = 0;
		for (int i = 0; i < iRowCount; i++) {
			try {
				String strTmp = null;
				// With a single entry the commas are stripped, so "135/0730" and "135/0730," both
				// give "135/0730".
				if (iRowCount == 1) {
					strTmp = strData.replace(",", "");
				} else {
					strTmp = arrayData[i];
				}

				// Index 0 holds the weekdays and index 1 the HHMM time, so "135/0730" becomes
				// "07:30" and "1,3,5". An entry with no "/" or fewer than four time digits throws,
				// is reported to CrashHandler and skipped. rowId advances only for rows that
				// parse, so the ids stay consecutive.
				String[] array_row = strTmp.split("/");
				String column1 = concatTime(array_row[1]);
				String column2 = concatWeek(array_row[0]);
				Column[] columns = new Column[] {
						new Column(0, DataType.TEXT_VIEW, column1, 0.3f),
						new Column(1, DataType.TEXT_VIEW, column2, 0.3f) };
				
				rows.add(new Row(rowId++, columns));
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				Log.v("Baby", "data " + strData);
			}
		}
		tableData.setDatas(rows);

		return tableData;
	}

	/**
	 * "*" or "1234567" becomes the everyday label. Any other string has its characters separated
	 * by commas, so "135" becomes "1,3,5" and an empty string becomes "". i and j advance
	 * together, so each substring is exactly one character.
	 */
	public String concatWeek(String str) {
		int len = str.length();
		int i = 0;
		int j = 1;
		String res = "";
		if (str.equals("*") || str.equals("1234567")) {
			return getString(R.string.everyday);
		} else {
			StringBuffer sbRet = new StringBuffer();
			while (i < len && j < len + 1) {
				res = str.substring(i, j);
				sbRet.append(res);
				if (j != len) {
					sbRet.append(",");
				}
				i++;
				j++;
			}
			return sbRet.toString();
		}
	}

	/**
	 * Needs at least four characters and inserts a colon after the second: "0730" becomes "07:30",
	 * and any characters after the fourth are dropped.
	 */
	public String concatTime(String str) {
		StringBuffer sbRet = new StringBuffer();
		sbRet.append(str.substring(0, 2)).append(":").append(
				str.substring(2, 4));
		return sbRet.toString();
	}

	/**
	 * Opens at the current time in 24-hour mode and writes the chosen time zero-padded as HH:mm,
	 * so hour 7 and minute 5 give "07:05". Removing the colon then yields the HHMM form the stored
	 * string uses.
	 */
	private OnClickListener mTimePickerListener = new OnClickListener() {
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			final int mHour = c.get(Calendar.HOUR_OF_DAY);
			final int mMinute = c.get(Calendar.MINUTE);
			TimePickerDialog timePickDialog = new TimePickerDialog(
					SettingAlarm.this, new OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							StringBuffer strBuffer = new StringBuffer();
							final String strHourOfDay;
							final String strminute;
							if (hourOfDay < 10)
								strHourOfDay = "0" + String.valueOf(hourOfDay);
							else {
								strHourOfDay = String.valueOf(hourOfDay);
							}
							if (minute < 10)
								strminute = "0" + String.valueOf(minute);
							else {
								strminute = String.valueOf(minute);
							}
							strBuffer.append(strHourOfDay).append(":").append(
									strminute);
							edTime.setText(strBuffer.toString());
						}
					}, mHour, mMinute, true);
			timePickDialog.setTitle(getResources().getString(R.string.set_time));
			timePickDialog.show();
		}
	};

	/**
	 * Starts the weekday picker with request code 0; its answer arrives in onActivityResult.
	 */
	private OnClickListener mWeekClickListener = new OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SettingAlarm.this,
					CustomMultipleChoiceActivity.class);
			startActivityForResult(intent, 0);
		}

	};

	public void onClick(View v) {
		super.onClick(v);
		int vId = v.getId();
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch (vId) {
			case R.id.btn_update:
				// Saves only when the button carries no tag and checkData passes.
				if (v.getTag() == null && checkData()) {
					updateData();
				}
				break;
			}
		}
	}

	/**
	 * packDataForDB must run before initTableData, because it builds the new string from the rows
	 * currently shown plus the new entry. The table is then parsed again from the stored string
	 * and handed to the adapter.
	 */
	private void updateData() {
		babyData.setAlarmList(this.packDataForDB());
		showEditPanle(false);
		
		setNormalStatus(getString(R.string.save_success));
		tableData = initTableData();
		adapter.notifyDataChanged(tableData);

		list.invalidate();
		list.invalidateViews();
		showStatusAnimation();
	}

	/**
	 * Checks run in order: row limit, empty time, empty weekdays, then a clash with an existing
	 * row. Only the clash check reads the table contents. Returns true only when all of them pass.
	 */
	public boolean checkData() {
		boolean isOK = false;
		if (tableData.getRowCount() >= Utils.getMaxAlarmNum(this)) {
			Toast.makeText(this, R.string.clock_max_error, Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edTime.getText().toString())) {
			Toast.makeText(this, R.string.time_add_empty, Toast.LENGTH_SHORT).show();
		} else {
			String strtime = edTime.getText().toString().replace(":", "");
			String strWeeks = edWeek.getText().toString().replace("/", "");
			// The everyday label is mapped to "1234567", so it clashes with any existing alarm at
			// the same time.
			if (strWeeks.equals(getString(R.string.everyday))) {
				strWeeks = "1234567";
			}
			if (TextUtils.isEmpty(edWeek.getText().toString())) {
				Toast.makeText(this, R.string.week_add_empty, Toast.LENGTH_SHORT).show();
			} else {
				//判断是否存在该时间，若存在时查看星期中是否有相同日,存在提示
				String strTimes = getTableTime();
				String[] weekArray = getTableWeek();
				// times[i] and weekArray[i] share a row index, so a time match is compared only
				// with that row's weekdays. For example, against row "135/0730", a new 07:30 alarm
				// on "24" passes, while one on "3" shows time_add_again.
				if(strTimes.contains(strtime)){
					String[] times = strTimes.split(",");
					for(int i=0;i<times.length;i++){
						if(strtime.equals(times[i])){
							char[] weeks = strWeeks.toCharArray();
							for(int j=0;j<weeks.length;j++){
								if(weekArray[i].indexOf(weeks[j])!=-1){
									//相同
									Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
									return isOK;
								}
							}
						}
					}
				}
				isOK = true;
			}
		}
		return isOK;
	}

	/**
	 * Appends the new entry after the existing rows, with slashes removed from strWeek and the
	 * colon removed from the time. For example, "135/0730," plus weekdays "24" and time "12:00"
	 * gives "135/0730,24/1200,".
	 */
	private String packDataForDB() {
		StringBuffer sbContent = new StringBuffer();
		sbContent.append(this.getTableContent());
		sbContent.append(strWeek.replace("/", "")).append("/").append(
				edTime.getText().toString().replace(":", "")).append(",");
		return sbContent.toString();
	}

	@Override
	public void sendDelHttpContent(String tableContent, int index) {
		mDelRowData = tableContent;

		String[] strUrls = new String[1];
		strUrls[0] = babyAddr;

		String curTableData = this.getTableContent();
		String delRowData = this.parseRowData(mDelRowData);
		babyData.setAlarmList(curTableData.replace(delRowData, ""));
		setNormalStatus(getString(R.string.save_success));
		tableData = initTableData();
		adapter.notifyDataSetChanged();
		showStatusAnimation();
	}

	/**
	 * Rebuilds the stored string from the rows shown: each row's columns are joined with ";" and
	 * passed through parseRowData, so rows "07:30" and "1,3,5" give "135/0730,". An empty table
	 * gives "".
	 */
	private String getTableContent() {
		String strContent = "";
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
			String rowData = "";
			Row row = tableData.getRowItem(rowIndex);
			for (int colIndex = 0; colIndex < row.getColumnCount(); colIndex++) {
				Column column = row.getColumn(colIndex);
				rowData += column.getContent() + ";";
			}
			strContent += parseRowData(rowData);

		}
		return strContent;
	}
	
	/**
	 * Collects column 0 of every row, each followed by a comma, and then removes the colons:
	 * "07:30" and "12:00" give "0730,1200,".
	 */
	private String getTableTime(){
		String strContent = "";
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
			Row row = tableData.getRowItem(rowIndex);
			Column column = row.getColumn(0);//0列为时间
			strContent += column.getContent() + ",";
		}
		strContent = strContent.replace(":", "");
		return strContent;
	}
	
	/**
	 * Returns null when there are no rows; checkData reads it only after a time match, and a match
	 * needs at least one row. The everyday label is written back into the table's column as
	 * "1234567" before the week label and commas are stripped, so "1,3,5" becomes "135".
	 */
	private String[] getTableWeek(){
		String[] strContent = null;
		if(tableData.getRowCount()==0){
			return strContent;
		}
		strContent = new String[tableData.getRowCount()];		
		for (int rowIndex = 0; rowIndex < tableData.getRowCount(); rowIndex++) {
			Row row = tableData.getRowItem(rowIndex);
			Column column = row.getColumn(1);//1列为周
			if(column.getContent().contains(getString(R.string.everyday))){
				column.setContent("1234567");
			}
			strContent[rowIndex] = column.getContent().replace(getResources().getString(R.string.week), "").replace(",", "");
		}
		
		return strContent;
	}

	/**
	 * Reads the time from part 0 and the weekdays from part 1: "07:30;1,3,5;" becomes "135/0730,".
	 * The everyday label is first swapped for the everyday_data string.
	 */
	String parseRowData(String rawData) {
		String[] rows = rawData.split(";");
		if (rows[1].contains(getResources().getString(R.string.everyday))) {
			rows[1] = rows[1].replace(
					getResources().getString(R.string.everyday),
					getResources().getString(R.string.everyday_data));
		}
		String week = rows[1].replace(getString(R.string.week), "").replace(
				",", "");
		String strtime = rows[0].replace(":", "");
		return week + "/" + strtime + ",";
	}
}
