/*
 * Sends an immediate wake command for the device and waits for its result. Pressing the update
 * button starts TempRestThread, which shows a progress dialog, sends the command built by
 * packAddHttpContent through msgService off the UI thread, and stores the query command from
 * packGetHttpContent in httpGetContent. PushMessageReceiver, registered in onCreate and
 * unregistered in onDestroy, handles the "SLEEP_NOW" broadcast that carries a result. It ends the
 * wait and either closes the activity or shows a failure dialog. A time picker fills the time
 * field with the chosen time as HH:mm.
 */
package com.hi.baby.activity.setting;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;

import java.util.Calendar;

/**
 * 立即歇息或唤醒
 */
public class TempSettingRestTime extends BaseUIActivity {

    public static final String[] CONTENT_PROJECTION = new String[] {
            "sleep_time_temp", // 0
    };

    public static final int MAX_ROW = 5;
    private PushMessageReceiver mPushMessageReceiver;

    /**
     * Sent as the last field of the wake command built by packAddHttpContent.
     */
    private static String WAKE_FLAG = "#";

    private EditText edTime;

    private LinearLayout timePicker;
    LinearLayout timeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addToMainContainer(R.layout.temp_setting_rest);
        setTitle(getResources().getString(R.string.rest_now_setting));
        setHelpInfo(getResources().getString(R.string.temp_rest_hint));
        timeLayout = (LinearLayout) findViewById(R.id.time_layout);
        initview();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        mPushMessageReceiver = new PushMessageReceiver();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("SLEEP_NOW");
        registerReceiver(mPushMessageReceiver, pushfilter);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.sleep_radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int arg1) {
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.wake_now) {
                }
            }
        });
    }

    private void initview() {
        edTime = (EditText) findViewById(R.id.time_edit);
        timePicker = (LinearLayout) findViewById(R.id.time_picker_end);
        timePicker.setOnClickListener(mTimePickerListener);
        TextView tvHint = (TextView) findViewById(R.id.tvHint);
        tvHint.setText(R.string.wake_hint1);
        // The function button carries the wake-now label and is active from the start.
        setupFunctionButton(getResources().getString(R.string.wake_now), null);
        setFunctionButtonActive(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPushMessageReceiver);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);
        // Demo mode never sends the command.
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
                case R.id.btn_update:
                    // checkData accepts every input, so any click on the untagged update button
                    // sends the command.
                    if (v.getTag() == null) {
                        if (checkData()) {
                            new TempRestThread().start();
                        }
                    }
                    break;
            }
        }
    }

    private View.OnClickListener mTimePickerListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The dialog opens at the current hour and minute, in 24-hour mode.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            final int mHour = calendar.get(Calendar.HOUR_OF_DAY);
            final int mMinute = calendar.get(Calendar.MINUTE);
            TimePickerDialog timePickDialog = new TimePickerDialog(TempSettingRestTime.this,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                            StringBuffer strBuffer = new StringBuffer();
                            String strHourOfDay = "";
                            // Hour and minute are zero-padded: 7 and 5 give "07:05", while 14 and
                            // 30 give "14:30".
                            if (hourOfDay < 10) {
                                strHourOfDay = "0" + String.valueOf(hourOfDay);
                            } else {
                                strHourOfDay = String.valueOf(hourOfDay);
                            }

                            String strMinute = "";
                            if (minutes < 10) {
                                strMinute = "0" + String.valueOf(minutes);
                            } else {
                                strMinute = String.valueOf(minutes);
                            }
                            strBuffer.append(strHourOfDay).append(":").append(strMinute);
                            edTime.setText(strBuffer.toString());
                        }
                    }, mHour, mMinute, true);
            timePickDialog.show();

        }
    };

    private String packGetHttpContent() {
        // Query command: "HFWAPK--GETXM," followed by the device address and password, separated
        // by commas.
        return "HFWAPK--GETXM," + babyAddr + "," + babyPassword;
    }

    private boolean checkData() {
        return true;
    }

    /**
     * 组合立即唤醒的设置命令
     */
    private String packAddHttpContent() {
        // Gives "HFWAPK--XM,<address>,<password>,#".
        return "HFWAPK--XM," + babyAddr + "," + babyPassword + "," + WAKE_FLAG;
    }

    private class TempRestThread extends Thread {

        /**
         * The constructor runs on the thread that creates the object, here the UI thread in
         * onClick, so the progress dialog is up before run starts.
         */
        public TempRestThread() {
            showProgressDialog(R.string.temp_wake_wait);
        }

        public void run() {
            // Sends the set command off the UI thread; mBaseHandler is passed to sendHttpSetCmd,
            // and the returned text is kept in smsContent.
            String httpContent = packAddHttpContent();
            httpGetContent = packGetHttpContent();
            smsContent = msgService.sendHttpSetCmd(mBaseHandler, httpContent);

        }
    }

    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "SLEEP_NOW" action is handled, and a null action is ignored.
            if (action != null) {
                if ("SLEEP_NOW".equals(action)) {
                    String strExtra = intent.getStringExtra("result");
                    // Every result first releases the lock and closes the progress dialog.
                    setLock(false);
                    closeProgressDailog();
                    // A result containing "SUCCESS" shows a toast and closes the activity, exactly
                    // "ERROR" shows the failure dialog, and any other result only ends the wait.
                    if (strExtra.contains("SUCCESS")) {
                        mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                                getString(R.string.wake_now_open_success)).sendToTarget();
                        finish();
                    } else if ("ERROR".equals(strExtra)) {
                        showHintDialog(R.string.wake_now_open_failure);
                    }
                    // For an ordered broadcast, this stops it from reaching lower-priority
                    // receivers.
                    abortBroadcast();
                }
            }
        }
    }

}
