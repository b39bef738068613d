package com.hi.baby.activity.setting;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.hi.baby.model.TableData;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingReportLocation extends BaseListUIActivity implements View.OnClickListener,
        Table2Adapter.IdelHttpCallback {

    private LinearLayout dataLayout = null;
    private TextView tvStatus = null;
    public static final String[] CONTENT_PROJECTION = { "report_time", "reportTimeStatus" };

    private RadioButton rd_start;
    private RadioButton rd_stop;
    private EditText edStartTime;
    private EditText edStopTime;
    private EditText edInterval;
    private EditText edWeek;
    /**
     * Week selection returned by CustomMultipleChoiceActivity; packAddDataForDB removes any "/"
     * from it before storing.
     */
    private String strWeek;
    private Table2Adapter adapter;
    private ListView mListView;
    /**
     * Start times of the parsed rows as HHMM integers, parallel to stopTimeArray, so "0800"
     * becomes 800; checkData scans both arrays for overlaps, so they are rebuilt every time
     * initTableData runs.
     */
    private int[] startTimeArray;
    private int[] stopTimeArray;
    private TableData tableData;
    private LinearLayout mPartInfo;
    
    private HttpSendDataTask httpTask;

    final LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    
    // 时间选择
    private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
    	@Override
    	public void onClick(final View v) {
    		/**
             * 获取当前时间
             */
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            int mHour = c.get(Calendar.HOUR_OF_DAY);
            int mMinute = c.get(Calendar.MINUTE);
            
            // Both picker layouts share this listener, so the clicked view's id decides which edit
            // field receives the chosen time.
            final long viewId = v.getId();
            // The dialog opens in 24-hour mode at the current time.
            TimePickerDialog timePickDialog= new TimePickerDialog(SettingReportLocation.this,
                    new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    StringBuffer strBuffer = new StringBuffer();
                    // Zero-pads to two digits so the text is always HH:MM, for example 9 and 5
                    // give "09:05"; packAddDataForDB copies these digits into the stored entry,
                    // which initTableData later slices at fixed offsets 0-4 and 4-8.
                    String strHourOfDay = hourOfDay < 10 ? "0" + String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
                    String strMinute = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                    strBuffer.append(strHourOfDay).append(":").append(strMinute);
                    if(viewId == R.id.time_picker_start){
                        edStartTime.setText(strBuffer.toString());
                    } else {
                        edStopTime.setText(strBuffer.toString());
                    }
                }  
            }, mHour, mMinute, true);   
            timePickDialog.show(); 
    	}
	};

    // 开启时允许编辑时间段，关闭时禁止
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only the start button enables the picker layouts and input fields; any other checked
            // id disables all of them.
            boolean clickable = checkedId == R.id.start_report;
            timePickerStart.setClickable(clickable);
            timePickerEnd.setClickable(clickable);
            edStartTime.setClickable(clickable);
            edStopTime.setClickable(clickable);
            edInterval.setClickable(clickable);
            edWeek.setClickable(clickable);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result is read as a week selection from the
        // "week" extra.
        if (resultCode == RESULT_OK) {
            strWeek = data.getStringExtra("week");
            edWeek.setText(strWeek);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_list_ui);
        addToEditContainer(R.layout.settting2_report_location_edit);
        setHelpInfo(getResources().getString(R.string.report_hint_start) + Utils.getMaxReportNum(this) 
        		+ getResources().getString(R.string.report_hint_end));
        
        // The edit panel must be set up first because initTableData, called from initList, checks
        // rd_start or rd_stop.
        setupEditPanel();
        initList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(httpTask != null) {
            // Detaches the callback so a pending HTTP task does not report into an activity that
            // has stopped.
            httpTask.setCallBack(null);
        }
    }
    
    private void initList() {
        mListView = (ListView) findViewById(R.id.listview);
        tableData = initTableData();
        adapter = new Table2Adapter(this, tableData);
        // Row deletions from the adapter come back through sendDelHttpContent.
        adapter.setCallback(this);
        mListView.setAdapter(adapter);
    }

    private void setupEditPanel() {
        mPartInfo = (LinearLayout) findViewById(R.id.part_info);
        rd_stop = (RadioButton) findViewById(R.id.stop_report);
        rd_start = (RadioButton) findViewById(R.id.start_report);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.start_report) {
	                mPartInfo.setVisibility(View.VISIBLE);
	            } else {
	                mPartInfo.setVisibility(View.INVISIBLE);
	            }
				
			}
		});
        
        // Sets the initial visibility because the listener above fires only on later changes;
        // initTableData then checks a button, which fires it again.
        if (rd_stop.isChecked()) {
            mPartInfo.setVisibility(View.INVISIBLE);
        } else {
            mPartInfo.setVisibility(View.VISIBLE);
        }
        
        timePickerStart = (LinearLayout)findViewById(R.id.time_picker_start);
        timePickerEnd = (LinearLayout)findViewById(R.id.time_picker_end);
        timePickerStart.setOnClickListener(mTimePickerListener);
        timePickerEnd.setOnClickListener(mTimePickerListener);
        
        // Both picker layouts hold a child with the same id, so each edit field is looked up
        // inside its own picker.
        edStartTime = (EditText) timePickerStart.findViewById(R.id.time_edit);
        edStopTime = (EditText) timePickerEnd.findViewById(R.id.time_edit);

        edInterval = (EditText) findViewById(R.id.edit_interval);
        edWeek = (EditText) findViewById(R.id.edit_week);
        edWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(SettingReportLocation.this, CustomMultipleChoiceActivity.class);
                // The result arrives in onActivityResult with request code 0.
                startActivityForResult(intent, 0);
            }

        });
    }

    private String getTableContent() {
        String tempRowData = "";
        String strContent = "";
        // Joins each row's column texts with ";" and lets parseRowData turn them into one stored
        // entry; the result ends with a comma, or is empty when there are no rows.
        for(int i=0; i<tableData.getRowCount(); i++) {
            tempRowData = "";
            Row row = tableData.getRowItem(i);
            for(int j=0; j<row.getColumnCount(); j++) {
                Column column = row.getColumn(j);
                tempRowData += column.getContent() + ";";
            }
            strContent += parseRowData(tempRowData);
        }
        return strContent;
    }

    /**
     * Turns one row's joined text back into a stored entry, for example "08:00-12:00;30;1,3,5;"
     * gives time "08001200", interval "30" and week "135", so the result is "135/0800120030,"; the
     * everyday label becomes "*".
     */
    String parseRowData(String rawData) {
        if (rawData.contains(getResources().getString(R.string.everyday))) {
            rawData = rawData.replace(getResources().getString(R.string.everyday), "*");
        }
        String[] splitData = rawData.split(";");
        String time = splitData[0].replace("-", "").replace(":", "");
        String interval = splitData[1].replace(",", "");
        // Removes the week label text and the commas, leaving only day digits or "*".
        String week = splitData[2].replace(getString(R.string.week), "").replace(",", "");
        return week + "/" + time + interval + ",";
    }

    private TableData initTableData() {
        int rowCount = 0;
        Column[] cols;
        String[] strColumns = new String[3];
        String[] arrayData = null;
        // An existing TableData object is reused and refilled, so later calls return the same
        // instance.
        if (tableData == null) {
            tableData = new TableData();
        }
        String strData = babyData.getReportTime();
        if (TextUtils.isEmpty(strData) || "*/*0".equals(strData) || "null".equals(strData)) {
            rowCount = 0;
            rd_stop.setChecked(true);
            setNormalStatus(getResources().getText(R.string.stop_report).toString());
        } else {
            rd_start.setChecked(true);
            setNormalStatus(getResources().getText(R.string.start_report).toString());
            // A single entry may be stored with or without a trailing comma; split drops trailing
            // empty strings, so "135/0800120030," gives length 1 and the comma is stripped so the
            // entry is parsed whole.
            if (strData.contains(",")) {
                arrayData = strData.split(",");
                rowCount = arrayData.length;
                if (rowCount == 1) {
                    strData = strData.replace(",", "");
                }
            } else {
                rowCount = 1;
            }
        }
        if (rowCount == 0) {
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
        ArrayList<Row> datas = new ArrayList<Row>();
        startTimeArray = new int[rowCount];
        stopTimeArray = new int[rowCount];
        String[] arraySubData;
        int startTimeIndex = 0;
        int stopTimeIndex = 0;
        int dataIndex = 0;
        // Each entry splits on "/" into week and digits, so "135/0800120030" gives start 800, stop
        // 1200, column 0 "08:00-12:00", column 1 "30" and column 2 "1,3,5".
        for (int i = 0; i < rowCount; i++) {
            try {
                String strItemData = rowCount > 1 ? arrayData[i] : strData;
                arraySubData = strItemData.split("/");
                startTimeArray[startTimeIndex++] = Integer.valueOf(arraySubData[1].substring(0, 4));
                stopTimeArray[stopTimeIndex++] = Integer.valueOf(arraySubData[1].substring(4, 8));
                strColumns[0] = concatTime(arraySubData[1]);
                strColumns[1] = arraySubData[1].substring(8);
                strColumns[2] = concatWeek(arraySubData[0]);

                cols = new Column[] { new Column(0, Row.DataType.TEXT_VIEW, strColumns[0], 0.1f),
                        new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 0.28f),
                        new Column(2, Row.DataType.TEXT_VIEW, strColumns[2], 0.18f) };
                datas.add(new Row(dataIndex++, cols));
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
                Log.v("Baby", "data " + strData);
            }
        }
        tableData.setDatas(datas);
        return tableData;
    }

    public String concatWeek(String str) {
        String s;
        // "*" or all seven digits show the everyday label; otherwise commas go between the
        // characters, so "135" becomes "1,3,5" and an empty string stays empty.
        if (str.equals("*") || str.equals("1234567")) {
            s = getString(R.string.everyday);
        } else {
            int length = str.length();
            int start = 0;
            int end = 1;
            StringBuffer sbRet = new StringBuffer();
            while (start < length && end < length + 1) {
                sbRet.append(str.substring(start, end));
                if (end != length) {
                    sbRet.append(",");
                }
                start++;
                end++;
            }
            s = sbRet.toString();
        }
        return s;
    }

    public String concatTime(String str) {
        StringBuffer sbRet = new StringBuffer();
        // Needs at least eight digits; "0800120030" gives "08:00-12:00", and anything after offset
        // 8 is ignored.
        sbRet.append(str.substring(0, 2)).append(":").append(str.substring(2, 4)).append("-")
                .append(str.substring(4, 6)).append(":").append(str.substring(6, 8));
        return sbRet.toString();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // In demo mode nothing beyond the base class's click handling happens.
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
            case R.id.btn_update:
                // Only a button with no tag starts validation and saving.
                if (v.getTag() == null) {
                    if (checkData()) {
                        updateData();
                    }
                }
                break;
            }
        }
    }

    private void updateData() {
        // The packed string holds the existing rows plus the new entry, so initTableData parses
        // them all again and refreshes the overlap arrays.
        babyData.setReportTime(packAddDataForDB());
        showEditPanle(false);
        tableData = initTableData();
        adapter.notifyDataChanged(tableData);
        adapter.notifyDataSetChanged();
        mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.save_success)).sendToTarget();
    }

    private boolean checkData() {
        // Switching off is accepted only when something is stored and reporting is not already
        // off.
        if (rd_stop.isChecked()) {
            String strData = babyData.getReportTime();
            
            if (strData != null && !TextUtils.isEmpty(strData) && !"*/*0".equals(strData)) {
                return true;
            } else {
                Toast.makeText(this, R.string.data_invalidate, Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (tableData.getRowCount() >= Utils.getMaxReportNum(this)) {
            Toast.makeText(this, R.string.data_max_error, Toast.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.isEmpty(edStartTime.getText().toString())) {
            Toast.makeText(this, R.string.input_start_time, Toast.LENGTH_LONG).show();
            return false;
        } else if (TextUtils.isEmpty(edStopTime.getText().toString())) {
            Toast.makeText(this, R.string.input_end_time, Toast.LENGTH_LONG).show();
            return false;
        } else {
            String strStartTime = edStartTime.getText().toString();
            String strStopTime = edStopTime.getText().toString();
            strStartTime = strStartTime.replace(":", "");
            strStopTime = strStopTime.replace(":", "");
            
            String intervalText = edInterval.getText().toString();
            if (TextUtils.isEmpty(intervalText)) {
                Toast.makeText(this, R.string.input_gap_time, Toast.LENGTH_LONG).show();
                edInterval.requestFocus();
                return false;
            } else if (Integer.parseInt(intervalText) < 10) {
                Toast.makeText(this, R.string.input_gap_time_small, Toast.LENGTH_LONG).show();
                edInterval.requestFocus();
                return false;
            } else if (Integer.parseInt(intervalText) > 250) {
                Toast.makeText(this, R.string.input_gap_time_big, Toast.LENGTH_LONG).show();
                edInterval.requestFocus();
                return false;
            } else {
            	String start = edStartTime.getText().toString();
            	String stop = edStopTime.getText().toString();
            	
            	int startHour = Integer.valueOf(start.split(":")[0]);
            	int stopHour = Integer.valueOf(stop.split(":")[0]);
            	int startMinute = Integer.valueOf(start.split(":")[1]);
            	int stopMinute = Integer.valueOf(stop.split(":")[1]);
            	
                // The span is stop minus start in minutes, so 08:00 to 08:30 gives 30, and an
                // interval of 45 is rejected.
                if (Integer.parseInt(intervalText) > (stopHour * 60 + stopMinute - (startHour * 60 + startMinute))) {
                    Toast.makeText(this, R.string.input_gap_time_err, Toast.LENGTH_LONG).show();
                    edInterval.requestFocus();
                    return false;
                }
            }
            if (TextUtils.isEmpty(edWeek.getText().toString())) {
                Toast.makeText(this, R.string.input_week_please, Toast.LENGTH_LONG).show();
                edWeek.requestFocus();
                return false;
            }
            int newStart = Integer.valueOf(strStartTime);
            int newStop = Integer.valueOf(strStopTime);
            // Without ":" the times compare as HHMM integers, which order the same as clock time,
            // so 0830 before 0900 holds; equal or reversed ranges are rejected.
            if (newStart >= newStop) {
                Toast.makeText(this, R.string.time_error, Toast.LENGTH_SHORT).show();
                return false;
            }
            /*** 遍历已有的时间段 */
            String[] strArray = null;
            // For each existing row whose range overlaps the new one, this gathers the week parts
            // of stored entries with the same HHMMhhmm pair; an every-day match or any shared day
            // digit rejects the new entry, and rows that do not overlap are not checked for days.
            for (int i = 0; i < startTimeArray.length; i++) {
                int oldStart = startTimeArray[i];
                int oldStop = stopTimeArray[i];
                String week = null;
                if (isTimeOverlay(newStart, newStop, oldStart, oldStop)) {
                    // Pads back to four digits each, so 800 and 1200 give "08001200", matching the
                    // stored text.
                    String searchTime = String.format("%04d", oldStart) + String.format("%04d", oldStop);
                    String reportTime = babyData.getReportTime();
                    if(!TextUtils.isEmpty(reportTime)) {
                        strArray = reportTime.split(",");
                    }
                    for(int j=0; j<strArray.length; j++) {
                        if (strArray[j].contains(searchTime)) {
                            week = week + strArray[j].split("/")[0];
                        }
                    }
                    if (!TextUtils.isEmpty(week)) {
                        if (week.contains("*")) {
                            Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            char[] chWeek = edWeek.getText().toString().replaceAll("/", "").toCharArray();
                            for (int j = 0; j < chWeek.length; j++) {
                                if (week.indexOf(chWeek[j]) != -1) {
                                    Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private boolean isTimeOverlay(int newStart, int newStop, int oldStart, int oldStop) {
        // Ranges that only touch at an end do not overlap, so 0800-1200 and 1200-1400 give false.
        return newStart < oldStop && newStop > oldStart;
    }

    /**
     * 添加数据
     */
    private String packAddDataForDB() {
        StringBuffer sbContent = new StringBuffer();
        String flag = rd_start.isChecked() ? "1" : "0";
        String s;
        // 关闭
        if (flag.equals("0")) {
            s =  "*/*0";
        } else {
            sbContent.append(getTableContent());
            // "1234567" is stored as "*", which concatWeek shows as every day.
            String week = strWeek.replace("/", "");
            if (week.equals("1234567")) {
                week = "*";
            }
            sbContent.append(week);
            sbContent.append("/");
            sbContent.append(edStartTime.getText().toString().replace(":", ""));
            sbContent.append(edStopTime.getText().toString().replace(":", ""));
            // Leading zeros are dropped, so "030" is stored as "30".
            sbContent.append(edInterval.getText().toString().replaceFirst("^0*", ""));
            s = sbContent.toString();
        }
        return s;
    }

    /**
     * Index of the row being deleted, set by sendDelHttpContent.
     */
    private int mDelPosition = 0;

    @Override
    public void sendDelHttpContent(String tableContent, int position) {
        mDelPosition = position;
        StringBuilder stringBuilder =  new StringBuilder();
        // Rebuilds the stored string from the current rows and skips the entry at the given
        // position; removing the last row leaves an empty string, which initTableData treats as
        // reporting off.
        String[] rowData = getTableContent().split(",");
        
	    for(int i=0; i<rowData.length; i++) {
	        if(mDelPosition != i) {
	            stringBuilder.append(rowData[i])
	            		.append(",");
	        }
	    }
	    babyData.setReportTime(stringBuilder.toString());
        tableData = initTableData();
        adapter.notifyDataSetChanged();
        mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.save_success)).sendToTarget();
    }    
    
    public String getFunctionStatus() {
        String str;
        // When reporting is on, the detail area is also made visible; the returned text is a fixed
        // status message in Chinese.
        if (rd_start.isChecked()) {
            mPartInfo.setVisibility(View.VISIBLE);
            str = "定时定位功能开启";
        } else {
            str = "定时定位功能已经关闭";
        }
        return str;
    }
    
    /**
     * Layouts of the start and stop time pickers; each holds its own time_edit field and opens the
     * time dialog when clicked.
     */
    LinearLayout timePickerStart;
    LinearLayout timePickerEnd;
}
