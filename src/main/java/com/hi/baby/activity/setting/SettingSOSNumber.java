/*
 * Lets the user pick the SOS number from the stored key numbers and saves the choice. initview
 * fills a drop-down from babyData's comma-separated key numbers and preselects the saved SOS
 * number; the update button stores whatever text the drop-down holds.
 */
package com.hi.baby.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.widget.CustomDropDownList;

import java.util.ArrayList;
import java.util.List;

public class SettingSOSNumber extends BaseUIActivity {

    public static final String[] CONTENT_PROJECTION = { "sos_number"};
    private CustomDropDownList selectSOS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_sos_number);
        setTitle(getResources().getString(R.string.sos_setting));
        setHelpInfo(getResources().getString(R.string.hint_sos));
        selectSOS = (CustomDropDownList)this.findViewById(R.id.selectSos);
        initview();
    }

    private void initview() {
       // The drop-down gets an empty list first, so in demo mode or after a parse failure it stays
       // empty.
       List<String> list = new ArrayList<String>();
       selectSOS.setData(list);

       if(!BabyMainApplication.getInstance().isDemo()){
           try {
               String keyNUmber = babyData.getKeyNumber();
               // A null key-number string makes split throw, which the catch logs; blank pieces
               // such as the middle of "a,,b" are skipped.
               String[] keys = keyNUmber.split(",");
               for (int i = 0; i < keys.length && keys.length > 0 ; i++) {
                   if (keys[i] != null && !"".equals(keys[i].trim())) {
                       list.add(keys[i]);
                   }
               }
           } catch (Exception e) {
               Log.e("BabyLog", "SettingSOSNumber 数据解析错误 e="+e.toString());
           }
           selectSOS.setData(list);
           String sosNumber = babyData.getSosNumber();
           // The text "null" counts as empty and leaves the drop-down text unset.
           if(!TextUtils.isEmpty(sosNumber)  && !"null".equals(sosNumber)){
               selectSOS.setText(sosNumber);
           }
       }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        super.onClick(v);
        if(!BabyMainApplication.getInstance().isDemo()){
               switch(id){
                // After updateData this case falls into the cancel case's return; in demo mode
                // nothing is saved.
                case R.id.btn_update:
                     updateData();
                case R.id.btn_cancel:
                    return;
               }
        }
    }

    private void updateData(){
        babyData.setSosNumber(selectSOS.getText());
        
        setSettingStatus(getString(R.string.save_success));
    }
}
