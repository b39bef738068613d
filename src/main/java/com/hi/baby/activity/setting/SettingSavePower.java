/*
 * Shows and saves the save-power SMS switch, kept as one bit inside the alarm SMS string. The
 * first four hex characters of getAlarmSms() are converted to binary and left-padded with '0' to
 * 16 characters, and the character at index 3 is the flag. initTableLayout reads it into the
 * switch and bitSavePower; updateData writes the switch back at that index, rebuilds the hex
 * prefix and keeps the rest of the string.
 */
package com.hi.baby.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.MySlipSwitch;

public class SettingSavePower extends BaseUIActivity{
    public static final String[] CONTENT_PROJECTION = { "alarm_sms"};
    
    private MySlipSwitch savePowerSMS;
    /**
     * Flag character read when the screen opened; updateData compares the new value with it to set
     * babyData's change flag, and it is not refreshed after a save.
     */
    private char bitSavePower; //省电短信

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_save_power);
        setTitle(R.string.setting_save_power);
        setHelpInfo(getResources().getString(R.string.hint_save_power));
        initview();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    private void initview(){
        savePowerSMS = (MySlipSwitch)findViewById(R.id.savepower_sms); 
        savePowerSMS.setImageResource(R.drawable.switch_bkg_switch,    
                R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip); 
        // This initial state is overwritten by initTableLayout right after.
        savePowerSMS.setSwitchState(true);
        initTableLayout();
        setListener(); 
    }
    
   private void initTableLayout()  {
       Boolean savepower_bool = false;
       // getAlarmSms() needs at least four characters or substring throws. For a padded value such
       // as 0001000000000000, index 3 is '1' and the switch turns on; any character other than '0'
       // or '1' leaves it off.
       String binaryStr = StringUtil.leftPading(StringUtil.hexString2binaryString(babyData.getAlarmSms().substring(0, 4)), "0", 16);
       bitSavePower = binaryStr.charAt(3);
       if(TextUtils.isEmpty(binaryStr) || "null".equals(binaryStr)){
           savepower_bool = false;
       }else if(bitSavePower == '0'){
           savepower_bool = false;
       }else if(bitSavePower == '1'){
           savepower_bool = true;
       }

       savePowerSMS.setSwitchState(savepower_bool);

   }

    public void setListener() {  
        savePowerSMS.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {  
            @Override  
            public void onSwitched(boolean isSwitchOn) {  
                if (isSwitchOn) {  
                    savePowerSMS.setSwitchState(true);  
                } else {  
                    savePowerSMS.setSwitchState(false);  
                }  
            }  
        });  
    } 
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);
        if(!BabyMainApplication.getInstance().isDemo()){
            switch(id){
            case R.id.btn_update:
                 // A non-null tag skips the save; otherwise updateData runs and falls through to
                 // the cancel case's return.
                 if(v.getTag() != null){
                    return;
                }else{
                    updateData();
                }
            case R.id.btn_cancel:
                return;
            }
        }
    }
    

    private void updateData(){
       Boolean bSavePower = savePowerSMS.getSwitchState();
       char charSavePower;
       if(bSavePower == true){
           charSavePower = '1';
       }else{
           charSavePower = '0';
       }
       // The change flag is true only when the new state differs from the one loaded in
       // initTableLayout.
       if(bitSavePower != charSavePower){//省电短信指令格式变化
           babyData.setbChangeShengdian(true);
       }else{
           babyData.setbChangeShengdian(false);
       }
       //保存数据库
       String strAlarm = babyData.getAlarmSms();
       String trigger       = strAlarm.substring(0, 4);
       String triggerBinary = StringUtil.hexString2binaryString(trigger);
       triggerBinary = StringUtil.leftPading(triggerBinary, "0", 16);
       // Index 3 of the padded binary string is set to the new flag; the hex result, upper-cased,
       // replaces only the first four characters of the alarm string.
       triggerBinary = StringUtil.replace(triggerBinary, charSavePower, 3);
       //保存trigger
       triggerBinary = StringUtil.binaryString2hexString(triggerBinary);
       strAlarm = triggerBinary.toUpperCase() + strAlarm.substring(4);
       babyData.setAlarmSms(strAlarm);
       Log.v("Baby", "setAlarmSms "+strAlarm);
       
       setSettingStatus(getResources().getString(R.string.save_success));
       // The toast is posted through mBaseHandler with EVENT_SHOW_TOAST, its text chosen by the
       // new switch state.
       if(bSavePower){
           mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                   getString(R.string.save_power_open)).sendToTarget();         
       }else{
           mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                   getString(R.string.save_power_close)).sendToTarget();   
       }

    }
}
