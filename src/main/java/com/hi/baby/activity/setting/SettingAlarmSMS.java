/*
 * Edits two on/off flags packed into the first four hex digits of babyData's alarm-SMS string.
 * initTableLayout turns those digits into a 16-character binary string and sets the power-on
 * switch from bit 0 and the low-power switch from bit 1. It also keeps both loaded bits in fields.
 * updateData writes the switch states back into those two bits, converts them back to uppercase
 * hex and keeps the rest of the string unchanged. It flags a change in babyData only when either
 * bit differs from what was loaded. In demo mode the update button does nothing.
 */
package com.hi.baby.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.MySlipSwitch;
import com.hi.baby.widget.MySlipSwitch.OnSwitchListener;

public class SettingAlarmSMS extends BaseUIActivity{
	private MySlipSwitch powerSMS;
	private MySlipSwitch lowPowerSMS;
	/**
	 * The characters loaded for bits 0 and 1; updateData compares the new switch states with these
	 * to decide the change flag.
	 */
	private char bitPoweron;
	private char bitLowpower;

	public static final String[] CONTENT_PROJECTION =new String[] {
			"alarm_sms",
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_alarm_sms);
		setTitle(R.string.alarm_sms_setting);
		setHelpInfo(getResources().getString(R.string.hint_alarm_sos));

		initview();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initview() {
		powerSMS = (MySlipSwitch) findViewById(R.id.poweron_sms);
		powerSMS.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		powerSMS.setSwitchState(true);

		lowPowerSMS = (MySlipSwitch) findViewById(R.id.lowpower_sms);
		lowPowerSMS.setImageResource(R.drawable.switch_bkg_switch, R.drawable.switch_bkg_switch, R.drawable.switch_btn_slip);
		lowPowerSMS.setSwitchState(true);
		
		initTableLayout();

		setListener();
	}

	private void initTableLayout() {
		Boolean poweron_bool=false;
		Boolean lowpower_bool=false;
		
		String strAlarm = babyData.getAlarmSms(); 
		strAlarm.substring(4);
		// Left padding to 16 keeps leading zeros, so charAt(0) is the highest bit. "8000" gives
		// "1000000000000000", which means power-on only. "4000" converts to 15 digits, is padded
		// to "0100000000000000" and means low-power only.
		String binaryAlarm = StringUtil.leftPading(
				StringUtil.hexString2binaryString(strAlarm.substring(0, 4)),
				"0", 16);
		bitPoweron = binaryAlarm.charAt(0);
		bitLowpower= binaryAlarm.charAt(1);
		
		// An empty or "null" string switches both flags off, whatever bits were read.
		if(TextUtils.isEmpty(strAlarm)||"null".equals(strAlarm)){
			poweron_bool=false;
			lowpower_bool=false;
		} else{
            if(bitPoweron=='1'){
            	poweron_bool=true;
    		}else if(bitPoweron=='0'){
    			poweron_bool=false;
    		}
            if(bitLowpower=='1'){
            	lowpower_bool=true;
    		}else if(bitLowpower=='0'){
    			lowpower_bool=false;
    		}
		}
		powerSMS.setSwitchState(poweron_bool);
		lowPowerSMS.setSwitchState(lowpower_bool);
	}

	public void setListener(){
		// Each listener only copies the new position into its own switch; nothing is saved until
		// the update button is pressed.
		powerSMS.setOnSwitchListener(new OnSwitchListener(){

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					powerSMS.setSwitchState(true);
				}else{
					powerSMS.setSwitchState(false);
				}
			}

		});
		lowPowerSMS.setOnSwitchListener(new OnSwitchListener(){
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					lowPowerSMS.setSwitchState(true);
				}else{
					lowPowerSMS.setSwitchState(false);
				}
			}

		});
	}

	public void onClick(View v) {
		int vId=v.getId();
		super.onClick(v);
		
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch(vId){
			case R.id.btn_update:
				// Saves only when the button carries no tag.
				if (v.getTag() == null) {
					updateData();
				}
				break;
			}
		}
	}
	
	private void updateData(){
		boolean bPowerSMS = powerSMS.getSwitchState();
		boolean bLowPowerSMS = lowPowerSMS.getSwitchState();
		
		char charPoweron='0';
		char charLowpower='0';

		if(bPowerSMS){
			charPoweron='1';
		}
		if(bLowPowerSMS){
			charLowpower='1';
		}	
		// The change flag is false only when both bits equal what initTableLayout loaded.
		if(bitPoweron==charPoweron && bitLowpower==charLowpower){
			babyData.setbChangeAlarmSms(false);
		}else{
			babyData.setbChangeAlarmSms(true);
		}
		
		String strAlarm = babyData.getAlarmSms(); 
		String trigger = strAlarm.substring(0, 4);
		String binaryTrigger = StringUtil.leftPading(
				StringUtil.hexString2binaryString(trigger),
				"0", 16);
		// Only positions 0 and 1 are overwritten. The other 14 bits and everything after the four
		// hex digits are kept, even where the number holds the same four characters.
		binaryTrigger=StringUtil.replace(binaryTrigger, charPoweron, 0);
		binaryTrigger=StringUtil.replace(binaryTrigger, charLowpower, 1);
		// For example, with a stored "8000AB" and both switches on, the bits become
		// "1100000000000000", the hex becomes "C000" and the saved string becomes "C000AB".
		String hexTrigger = StringUtil.binaryString2hexString(binaryTrigger).toUpperCase();
		strAlarm = hexTrigger + strAlarm.substring(4);
				
		babyData.setAlarmSms(strAlarm);
		android.util.Log.v("Baby","alarmsms "+strAlarm);
		setSettingStatus(getResources().getString(R.string.save_success));		
	}
}
