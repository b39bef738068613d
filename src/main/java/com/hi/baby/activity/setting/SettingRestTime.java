/*
 * Shows the stored rest periods as a two-column table and lets the user add or delete one. Periods
 * live in babyData as one comma-separated string of week/HHMMHHMM entries, e.g.
 * "135/08001200,24/13001400". initTableData parses that string into table rows and into
 * startTimeList and stopTimeList, while getTableContent and parseRowData turn the rows back into
 * the string. Adding and deleting both rebuild the string from the rows, store it with setRestTime
 * and then parse it again. A new period comes from two time-picker fields and a week field filled
 * by CustomMultipleChoiceActivity, and checkData must pass before it is appended.
 */
package com.hi.baby.activity.setting;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingRestTime extends BaseListUIActivity implements View.OnClickListener, Table2Adapter.IdelHttpCallback{

    public static final String[] CONTENT_PROJECTION = { "sleep_time"};
    private String strWeek;

    View timePickerStart;
    View timePickerEnd;
    private HttpSendDataTask httpTask;
    private EditText edStart;
    private EditText edEnd;
    private EditText edWeek;
    private int mDelPosition;
    private Table2Adapter adapter;
    private ListView mListView;
    private TableData tableData;
    /**
     * Parallel lists filled by initTableData: index i in both holds the start and stop of the i-th
     * parsed entry as HHMM integers, e.g. 800 and 1200 for "08001200"; checkDupData reads them to
     * find overlaps.
     */
    private ArrayList<Integer> startTimeList = new ArrayList<Integer>();
    private ArrayList<Integer> stopTimeList = new ArrayList<Integer>();
    final  LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * requestCode is not checked, so the "week" extra of any OK result is shown in the week field
     * as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            strWeek = data.getStringExtra("week");
            edWeek.setText(strWeek);
        }
    }
    /**
     * All three case labels fall through to one body, so both picker rows open the same dialog;
     * viewId, kept from the clicked view, decides inside onTimeSet which field gets the result.
     */
    private View.OnClickListener mTimePickerListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            int viewId = v.getId();
            switch(viewId){
            case R.id.picker_start:
            case R.id.picker_end:
            default:
                // The dialog starts at the current time, taken by splitting the HH:mm:ss part of
                // the formatted date; e.g. "21:07:30" gives hour 21 and minute 7.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String mDeviceTime = df.format(new Date());
                String[] strs = mDeviceTime.split(" ")[1].split(":");
                int mHour	    = Integer.valueOf(strs[0]);
                int mMinute     = Integer.valueOf(strs[1]);
                // The final true argument opens the picker in 24-hour mode, matching the HHMM
                // values stored for each period.
                TimePickerDialog timePickDialog = new TimePickerDialog(SettingRestTime.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        StringBuffer strBuffer = new StringBuffer();
                        // Zero-pads both parts so the field always holds HH:mm, e.g. 9 and 5
                        // become "09:05"; checkData later strips the colon and compares the digits
                        // as integers.
                        String strHourOfDay = hourOfDay < 10  ? "0" + String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
                        String strMinute    = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
                        strBuffer.append(strHourOfDay).append(":").append(strMinute);

                        switch(viewId){
                        case R.id.picker_start:
                            edStart.setText(strBuffer.toString());
                            break;
                        case R.id.picker_end:
                            edEnd.setText(strBuffer.toString());
                            break;
                        default:
                            break;
                        }
                    }
                },mHour, mMinute, true);
                timePickDialog.show();
                break;
            }
        }
    };

    private View.OnClickListener mWeekClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            intent.setClass(SettingRestTime.this, CustomMultipleChoiceActivity.class);
            startActivityForResult(intent, 0);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_list_ui);
        addToEditContainer(R.layout.setting2_deactive_edit);
        setTitle(R.string.decative_setting);
        setHelpInfo(getResources().getString(R.string.hint_rest_start) + Utils.getMaxRestNum(this) + getResources().getString(R.string.hint_rest_end));
        initview();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (httpTask != null) {
            httpTask.setCallBack(null);
        }
    }



    private void initview(){
        //初始化时间、和星期控件
        timePickerStart = (LinearLayout)findViewById(R.id.picker_start);
        timePickerEnd   = (LinearLayout)findViewById(R.id.picker_end);
        timePickerStart.setOnClickListener(mTimePickerListener);
        timePickerEnd.setOnClickListener(mTimePickerListener);
        // Both edit fields share the id time_edit, so each is looked up inside its own picker
        // container.
        edStart = (EditText) timePickerStart.findViewById(R.id.time_edit);
        edEnd   = (EditText) timePickerEnd.findViewById(R.id.time_edit);
        edWeek  = (EditText)findViewById(R.id.edit_week);
        edWeek.setOnClickListener(mWeekClickListener);
        hideNormalStatus(true);
        initList();
    }

    /**
     * In demo mode the list view, table data and adapter stay null; the demo check in onClick
     * keeps checkData and updateData, which use them, from running.
     */
    private void initList(){
        if(!BabyMainApplication.getInstance().isDemo()){
            mListView = (ListView) findViewById(R.id.listview);
            tableData = initTableData();
            adapter = new Table2Adapter(this, tableData);
            adapter.setCallback(this);
            mListView.setAdapter(adapter);

        }
    }
    
    private TableData initTableData(){
        int dataIndex = 0;
        String[] arrayData = null;
        if(tableData == null) tableData = new TableData();

        //得到休眠时间数据
        String strData = babyData.getRestTime();

        int length = 0;
        // An empty value or the text "null" counts as no periods. split drops trailing empty
        // pieces, so "135/08001200," gives one piece; that case removes the comma and parses
        // strData itself as the only entry.
        if(!TextUtils.isEmpty(strData) && !"null".equals(strData)){
            
            if(strData.contains(",")){
                arrayData = strData.split(",");
                length = arrayData.length;
                if(length == 1){
                    strData = strData.replace(",", "");
                }
            }else{
                length = 1;
            }

        }
        if(length == 0){
            setNormalStatus(R.string.no_rest_data);
            mListView.setVisibility(View.GONE);
        }else{
            setNormalStatus(null);
            mListView.setVisibility(View.VISIBLE);
        }
        
        Column[] column;
        ArrayList<Row> datas = new ArrayList<Row>();
        String[] strColumns = new String[3];
        startTimeList.clear();
        stopTimeList.clear();
        // length counts pieces, not valid entries: a piece that throws is skipped in the catch,
        // and dataIndex only advances on success, so row indexes stay consecutive.
        for(int i = 0; i < length; i++){
            try{
                String strItemData = (length > 1) ? arrayData[i] : strData;
                String[] strs = strItemData.split("/");

                // 校验时间格式，非数字时抛出异常
                Integer.parseInt(strs[1].substring(0, 2));
                // An entry without '/' or with a time part shorter than eight characters throws
                // here and is dropped. Example: "135/08001200" gives start 800, stop 1200, time
                // column "08:00-12:00" and week column "1,3,5".
                startTimeList.add(Integer.valueOf(strs[1].substring(0, 4)));
                stopTimeList.add(Integer.valueOf(strs[1].substring(4, 8)));
                strColumns[1] = concatTime(strs[1]);//时间列
                strColumns[2] = concatWeek(strs[0]);//设置星期列内容
                column = new Column[]{
                         new Column(0, Row.DataType.TEXT_VIEW, strColumns[1],  0.28f)
                        ,new Column(1, Row.DataType.TEXT_VIEW, strColumns[2],  0.28f)
                };
                datas.add( new Row(dataIndex++, column) );
             }catch(Exception e){
                 CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
                Log.v("Baby", "data "+strData);
            }
        }
        
        tableData.setDatas(datas);
    

        return tableData;
    }
    
   /**
    * "*" or "1234567" become the localized everyday text; any other value gets a comma after every
    * character but the last, e.g. "135" becomes "1,3,5", and "" stays "". parseRowData removes
    * these commas again.
    */
   public String concatWeek(String weekStr){
       int i = 0,j = 1;
       int length = weekStr.length();
       String strRet = null;
       if(weekStr.equals("*") || weekStr.equals("1234567")){//*转换为每天
           strRet = getString(R.string.everyday);
       }else{
           StringBuffer sbRet = new StringBuffer();
           for(; i< length && j < length+1; i++, j++){
               sbRet.append(weekStr.substring(i, j));
               if(j != length) {
                   sbRet.append(",");
               }
           }
           strRet = sbRet.toString();
       }
       return strRet;
   }
   
   /**
    * Formats HHMMHHMM as HH:MM-HH:MM, e.g. "08001200" becomes "08:00-12:00"; empty or null input
    * returns null, and input shorter than six characters throws StringIndexOutOfBoundsException.
    */
   public String concatTime(String timeStr){
       String strRet = null;
       if(TextUtils.isEmpty(timeStr)){
           return strRet;
       }else{
           StringBuffer sbRet = new StringBuffer();
           sbRet.append(timeStr.substring(0, 2)).append(":").append(timeStr.substring(2, 4))
           .append("-").append(timeStr.substring(4, 6)).append(":").append(timeStr.substring(6));
           strRet = sbRet.toString();
       }
       return strRet;
   }

    /**
     * Only the update button is handled, and never in demo mode; a non-null tag skips the save,
     * otherwise the period is saved only when checkData passes.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if(!BabyMainApplication.getInstance().isDemo()){
            switch(id){
            case R.id.btn_update:
                 if(v.getTag() != null){
                    return;
                }else if(!checkData()){
                    return;
                }else{
                    updateData();
                    return;
                }
            }
        }
    }


    /**
     * Each serialized row already ends with a comma, so the new entry is appended without one:
     * "135/08001200," plus week "24" and 13:00-14:00 gives "135/08001200,24/13001400". Parsing the
     * saved string again refreshes the table and both time lists.
     */
    private void updateData(){
        Log.d("Baby", "updateData");
        StringBuffer sbContent = new StringBuffer();
        //保存数据
        sbContent.append(getTableContent());
        sbContent.append(edWeek.getText().toString().replace("/", ""));
        sbContent.append("/").append(edStart.getText().toString().replace(":", ""));
        sbContent.append(edEnd.getText().toString().replace(":", ""));

        babyData.setRestTime(sbContent.toString());

        showEditPanle(false);
        setNormalStatus(getString(R.string.save_success));
        tableData = initTableData();
        adapter.notifyDataChanged(tableData);
        adapter.notifyDataSetChanged();
        showStatusAnimation();
    }

    /**
     * Stops at the first failing check with a toast, in this order: row limit from
     * Utils.getMaxRestNum, missing start or end, missing week, start not before end, then overlap
     * in checkDupData; returns true only when all pass.
     */
    private boolean checkData(){
        boolean bRet = false;
        String timeStart = edStart.getText().toString();
        String timeEnd   = edEnd.getText().toString();
        if(tableData.getRowCount() >= Utils.getMaxRestNum(this)){
            Toast.makeText(this, "数据超过最大限制！", Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(timeStart) && TextUtils.isEmpty(timeEnd)){
            Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show();
        }else if((TextUtils.isEmpty(timeStart) && !TextUtils.isEmpty(timeEnd)) 
                || (TextUtils.isEmpty(timeEnd) && !TextUtils.isEmpty(timeStart))){
            Toast.makeText(this, "请输入休眠时间！", Toast.LENGTH_LONG).show(); 
        }else if(TextUtils.isEmpty(edWeek.getText().toString())){
            Toast.makeText(this, "请输入星期！", Toast.LENGTH_LONG).show();
        }else{
            String sleepTime = babyData.getRestTime();
            // Both fields are non-empty here because earlier branches rejected any empty one.
            // Without the colon the times compare as integers, e.g. "08:00" and "12:00" become 800
            // and 1200; equal times are rejected too.
            if(!TextUtils.isEmpty(timeStart) && !TextUtils.isEmpty(timeEnd)){
                timeStart = timeStart.replace(":", "");
                timeEnd = timeEnd.replace(":", "");
                if( Integer.valueOf(timeStart) >= Integer.valueOf(timeEnd) ){
                    Toast.makeText(this, "输入时间有错误，请检查！", Toast.LENGTH_LONG).show();
                    return bRet;
                }else if(!checkDupData(sleepTime, Integer.valueOf(timeStart), Integer.valueOf(timeEnd))){
                    return bRet;
                }                
            }
            bRet = true;
        }
        return bRet;
    }
    
    /**
     * Rejects the new period when it overlaps an existing one in time and any selected weekday
     * character also appears in that entry's week field, or that entry covers every day ("*").
     */
    private boolean checkDupData(String sleepTime, int newStart, int newStop){
        for(int i = 0; i < startTimeList.size(); i++){
            int oldStart = startTimeList.get(i);
            int oldStop = stopTimeList.get(i);
            String week = null;
            if(isTimeOverlay(newStart, newStop, oldStart, oldStop)){
                // Zero-padding rebuilds the stored time part, e.g. 800 and 1200 give "08001200";
                // the week fields of every stored entry containing it are gathered, so entries
                // with equal times but different weeks are all checked.
                String searchTime = String.format("%04d", oldStart) + String.format("%04d", oldStop);
                String[] timeArray = sleepTime.split(",");
                for(int j = 0; j < timeArray.length; j++){
                    if(timeArray[j].contains(searchTime)){
                        week += timeArray[j].split("/")[0];
                    }
                }
                
                if(!TextUtils.isEmpty(week)){
                    char[] chWeek = edWeek.getText().toString().toCharArray();
                    for(int k = 0; k < chWeek.length; k++){
                        if(week.contains("*") || week.indexOf(chWeek[k]) != -1){
                            Toast.makeText(this, R.string.time_add_again, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Periods are half-open ranges of HHMM integers, so periods that only touch do not overlap:
     * 800-1200 against 1200-1300 is false, against 1100-1300 it is true.
     */
    private boolean isTimeOverlay(int newStart, int newStop, int oldStart, int oldStop){
        if( (newStart < oldStop) &&  (newStop > oldStart)){
            return true;
        }
        return false;
    }
    
    /**
     * Adapter callback for deleting the row at position: the stored string is rebuilt from
     * getTableContent without that entry, each kept entry followed by a comma, then saved and
     * parsed again into tableData.
     */
    @Override
    public void sendDelHttpContent(String tableContent, int position){
        mDelPosition = position;
        StringBuilder stringBuilder = new StringBuilder();
        String[] addressArray;
        int i;
        if(tableContent.contains(getResources().getString(R.string.everyday))){
            tableContent.replace(getResources().getString(R.string.everyday), "*");
        }
        addressArray = new String[]{babyAddr};
        String tableStr = getTableContent();
        String[] rawData = tableStr.split(",");
        for(i = 0; i < rawData.length; i++){
            if(mDelPosition != i){
                stringBuilder.append(rawData[i]);
                stringBuilder.append(",");
            }
        }
        babyData.setRestTime(stringBuilder.toString());
        setNormalStatus(getString(R.string.save_success));
        tableData = initTableData();
        adapter.notifyDataSetChanged();
        showStatusAnimation();
    }
    
    /**
     * Joins each row's non-empty column texts with ';', converts them with parseRowData and adds a
     * comma, e.g. "08:00-12:00" and "1,3,5" become "135/08001200,"; an empty table yields "".
     */
    private String getTableContent(){
        String rowData;
        String columnData;
        String strContent = "";
        for (int i = 0; i < tableData.getRowCount(); i++) {
            rowData = "";
            Row row = tableData.getRowItem(i);
            for (int j = 0; j < row.getColumnCount(); j++) {
                Column column = row.getColumn(j);
                columnData = column.getContent();
                if(!TextUtils.isEmpty(columnData))
                {
                    columnData += ";";
                    rowData += columnData;
                }
            }
            rowData = parseRowData(rowData);
            rowData += ",";
            strContent += rowData;
        }
        return strContent;
    }
    
    /**
     * Reverses concatTime and concatWeek for one row, and also strips a "星期:" prefix and maps the
     * everyday text to "*". split drops the empty piece after the final ';', so two parts give
     * week/time and three give week/first/second.
     */
    String parseRowData(String rawData){
        String timeAm;
        String timePm;
        String week;
        String[] splitData = rawData.split(";");
        String retData;
        if(splitData.length == 2){
            timeAm = splitData[0].replace("-", "").replace(":", "");
            week   = splitData[1].replace("星期:", "").replace(",", "");
            if(week.contains( getResources().getString(R.string.everyday)) ){
                week   = week.replace(getResources().getString(R.string.everyday), "*");
            }
            retData = week + "/" + timeAm;
        }else{
            timeAm = splitData[0].replace("-", "").replace(":", "");
            timePm = splitData[1].replace("-", "").replace(":", "");
            week   = splitData[2].replace("星期:", "").replace(",", "");
            if(week.contains( getResources().getString(R.string.everyday)) ){
                week   = week.replace(getResources().getString(R.string.everyday), "*");
            }
            retData = week + "/" + timeAm + "/" +timePm;
        }
        return retData;
    }

}
