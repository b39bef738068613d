/*
 * Lists the locally stored geofences, reading them through the LocationDB content provider, and
 * offers view, modify or delete for each one. Each row of the query fills two lists at the same
 * index: the displayed names and full FenceData objects. A tapped row's position is saved in
 * mCurPosition. The dialog buttons and the later HTTP callbacks all use that position to choose
 * the fence. View and modify open Map2Activity with the fence and an action string naming the
 * mode. After a successful delete, the activity also hands the fence to Map2Activity and closes.
 */
package com.hi.baby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseListUIActivity;
import com.hi.baby.http.HttpSendDataTask;
import com.hi.baby.model.FenceData;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.utils.LogUtil;

import java.util.ArrayList;

/**
 * In modify mode, lists stored fences by name. Tapping one offers view, modify or delete. Deletion
 * is sent to the server through HttpSendDataTask; the local row goes once the server answers SUCCESS.
 */
public class FenceActivity extends BaseListUIActivity implements View.OnClickListener, HttpSendDataTask.CallBack {

    /**
     * These ints are not final, but FENCE_KEY is read against them in onCreate, so changing them
     * changes which mode shows the list.
     */
    public static int FENCE_ADD = 0;
    public static int FENCE_MODIFY = 1;
    public static String FENCE_KEY = "fence";
    public static String FENCE_LONG = "long";
    public static String FENCE_LATI = "lati";
    /**
     * initModifyView looks these columns up by name. The spellings "latitud" and "longitud" must
     * match the provider's columns, or getColumnIndex returns -1.
     */
    public static final String[] CONTENT_PROJECTION = {
    	"fence_id",
		"fence_name",
		"latitud",
		"longitud",
		"radius",
		"status",
        "condition",
        "type",
        "number",
        "email"
    };
	public static final String[] NAME_PROJECTION = {
		"fence_name"
    };

    /**
     * Index into fenceDataList. It is valid only because the adapter and fenceDataList are filled
     * in the same order by the same loop.
     */
    private int mCurPosition = 0;
    private AlertDialog operationDialog;

    private TextView tvChakan = null;
    private TextView tvXiugai = null;
    private TextView tvShanchu = null;
    private ArrayList<FenceData> fenceDataList = new ArrayList<FenceData>();

    // 列出了围栏的名字
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            // The cast requires the popup_list_item row layout to be a TextView at its root.
            String name = ((TextView) arg1).getText().toString();

            AlertDialog.Builder builder = new AlertDialog.Builder(FenceActivity.this);

            View view = getFence_edit_dialogView(name);

            // Saved before the dialog opens, so the dialog buttons, dbDelData and setResultText
            // all work on this fence, until another row is tapped.
            mCurPosition = arg2;

            builder.setView(view);
            operationDialog = builder.create();
            operationDialog.show();
        }
    };

    // 查看，修改，删除
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Relies on the three TextView fields that getFence_edit_dialogView set when the
            // dialog was built. That always happens before any of these buttons can be clicked.
            initFence_edit_dialogView();
            switch (v.getId()) {
                case R.id.chakan:
                case R.id.xiugai:
                    Intent intent = new Intent();
                    intent.setClass(FenceActivity.this, Map2Activity.class);
                    // View and modify send the same FenceData extra. Only the intent action,
                    // "xiugai" or "chakan", tells Map2Activity which mode to use.
                    intent.putExtra("fence", fenceDataList.get(mCurPosition));
                    LogUtil.log("status " + fenceDataList.get(mCurPosition).getStatus());
                    if (v.getId() == R.id.xiugai) {
                        intent.setAction("xiugai");
                    } else {
                        intent.setAction("chakan");
                    }
                    if (operationDialog != null) {
                        operationDialog.dismiss();
                    }
                    startActivity(intent);
                    break;
                case R.id.shanchu:
                    if (operationDialog != null) {
                        operationDialog.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(FenceActivity.this);
                    builder.setMessage(getResources().getString(R.string.del_check));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {

                            // 发送信息给后台, 成功后在 dbDelData 中删除
                            String httpContent = "HFWAPK--DELFENCE,"
                                    + Utils.getCurrentBabyAddr(FenceActivity.this, Utils.getLoginAddr(FenceActivity.this)) + ","
                                    + Utils.getBabyPassword(FenceActivity.this) + ","
                                    + fenceDataList.get(mCurPosition).getFenceId();

                            dialog.dismiss();

                            HttpSendDataTask httpTask = new HttpSendDataTask(FenceActivity.this);
                            // The callback is set before execute, so the task's results reach
                            // dbDelData and setResultText on this activity.
                            httpTask.setCallBack(FenceActivity.this);
                            httpTask.execute(new String[]{httpContent, null, "DEL_DATA"});
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            dialog.dismiss();
                        }
                    });
                    // With cancel disabled, the dialog can only be closed with OK or Cancel.
                    builder.setCancelable(false);
                    builder.create().show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inflated with no parent. The three option fields are replaced each time a row is tapped, so
     * they always point at the dialog that is currently open.
     */
    private View getFence_edit_dialogView(String name) {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fence_menu, null);
        TextView tv = (TextView) view.findViewById(R.id.neirong);
        tv.setText(getString(R.string.fence) + ":" + name);
        tvChakan = (TextView) view.findViewById(R.id.chakan);
        tvXiugai = (TextView) view.findViewById(R.id.xiugai);
        tvShanchu = (TextView) view.findViewById(R.id.shanchu);
        tvChakan.setOnClickListener(mOnclickListener);
        tvXiugai.setOnClickListener(mOnclickListener);
        tvShanchu.setOnClickListener(mOnclickListener);

        return view;
    }

    private void initFence_edit_dialogView() {
        // A resource id of 0 removes each option's background.
        tvChakan.setBackgroundResource(0);
        tvShanchu.setBackgroundResource(0);
        tvXiugai.setBackgroundResource(0);
    }

    // 只有修改模式才显示围栏列表
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int fenceType = getIntent().getIntExtra(FENCE_KEY, FENCE_ADD);
        // The condition reduces to fenceType == FENCE_MODIFY. In any other mode, nothing is added
        // to the main container.
        if (fenceType != FENCE_ADD && fenceType == FENCE_MODIFY) {
            addToMainContainer(R.layout.fence_list);
            hideButtons();
            initModifyView();
        }
    }

    private void initModifyView() {
        ArrayList<String> nameList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // No selection or sort order is given, so every fence is read, in whatever order the
            // provider returns them.
            cursor = getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, CONTENT_PROJECTION, null, null, null);
            // With no fences, EVENT_SHOW_TOAST reports it and the list is never set up. The finally
            // block still closes the cursor.
            if (cursor == null || cursor.getCount() == 0) {
                getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.no_fence_data)).sendToTarget();
                return;
            }
            LogUtil.log("fence count: " + cursor.getCount());
            while (cursor.moveToNext()) {
                int fenceId = cursor.getInt(cursor.getColumnIndex("fence_id"));
                String name = cursor.getString(cursor.getColumnIndex("fence_name"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitud"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitud"));
                float radius = cursor.getFloat(cursor.getColumnIndex("radius"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String condition = cursor.getString(cursor.getColumnIndex("condition"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                // Name and FenceData are appended together, which keeps list positions and
                // fenceDataList indexes aligned.
                nameList.add(name);

                FenceData fenceData = new FenceData();
                fenceData.setFenceId(fenceId);
                fenceData.setFenceName(name);
                fenceData.setLatitud(latitude);
                fenceData.setLongitud(longitude);
                fenceData.setRadius(radius);
                fenceData.setStatus(status);
                fenceData.setCondition(condition);
                fenceData.setType(type);
                fenceData.setNumber(number);
                fenceData.setEmail(email);

                fenceDataList.add(fenceData);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when at least one row was read, because the empty case returns inside the
        // try.
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_list_item, nameList));
        listView.setDivider(getResources().getDrawable(R.drawable.baseline));
        listView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Empty callback kept to satisfy HttpSendDataTask.CallBack.
     */
    @Override
    public void dbSaveData() {

    }

    @Override
    public void dbDelData() {
        // 删除
        String select = "fence_id = " + fenceDataList.get(mCurPosition).fenceId;
        getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, select, null);
    }

    @Override
    public void setResultText(String result, boolean bSuccess) {
        // On success the user sees a toast, and Map2Activity gets the deleted fence with action
        // "shanchu". On failure the list stays open behind a hint dialog.
        if(bSuccess) {
            getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.fence_del_success)).sendToTarget();
            Intent intent = new Intent(FenceActivity.this, Map2Activity.class);
            intent.setClass(this, Map2Activity.class);
            intent.putExtra("fence", fenceDataList.get(mCurPosition));
            intent.setAction("shanchu");
            startActivity(intent);
            finish();
        }
        else {
            showHintDialog(R.string.fence_del_fail);
        }
    }

    @Override
    public void onClick(View arg0) {
        // Every click except btn_next closes the screen.
        if(arg0.getId() != R.id.btn_next) {
            finish();
        }
    }
}
