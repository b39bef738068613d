/*
 * Edits four comma-separated key numbers held in babyData. initViewData splits the stored string
 * into four fields, and getTableContent joins them back with a comma after each one. The save
 * button validates the fields and then writes them back. The first field is the main guardian's
 * number: it is locked unless the login address equals it, and changing it needs the main master's
 * login and a confirmation dialog, which also rewrites the alarm SMS. In demo mode the fields are
 * never looked up, and save clicks do nothing past the base class.
 */
package com.hi.baby.activity.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.utils.LogUtil;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.ClearEditText;

public class SettingAnJianHaoMaActivity extends BaseUIActivity {
	private ClearEditText edKey1;
	private ClearEditText edKey2;
	private ClearEditText edKey3;
	private ClearEditText edKey4;
	public static final String [] CONTENT_PROJECTION = {"key_num"};
	public static final int MAX_ROW = 5;
	/**
	 * Kept as a field so the OK listener inside the dialog can dismiss the dialog it belongs to.
	 */
	private Dialog dialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.settting_anjianhaoma_activity);
		setHelpInfo(getResources().getString(R.string.hint_quick));
		btn_update.setText(getResources().getString(R.string.save));
		// The edit fields are only bound here, so every later use of them relies on the same demo
		// check, as onClick repeats.
		if (!BabyMainApplication.getInstance().isDemo()) {
			initview();
		}
	}
	private void initview()
	{
		mTVSettingStatus.setTextColor(Color.WHITE);
		edKey1 = (ClearEditText)findViewById(R.id.key1);
		edKey2 = (ClearEditText)findViewById(R.id.key2);
		edKey3 = (ClearEditText)findViewById(R.id.key3);
		edKey4 = (ClearEditText)findViewById(R.id.key4);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_4);
		// Hiding the fourth row does not drop it from getTableContent, which still packs its text.
		if (babyData.isLAProject()) {
			layout.setVisibility(View.GONE);
		}else{
			layout.setVisibility(View.VISIBLE);
		}
		initViewData();
		// Runs after initViewData, so the lock check compares the login address with the stored
		// first number.
		setMasterEditable(edKey1.getText().toString());
	}
	
	// Splits the comma-separated key numbers into the four fields
	private void initViewData()
	{
		String strKey = babyData.getKeyNumber();
		LogUtil.log("anjianhaoma Key:"+strKey);
		// A trailing comma lets indexOf find the last segment: "a,b" becomes "a,b,", giving "a",
		// then "b", then -1 twice, so fields 3 and 4 are empty.
		if(strKey.endsWith(",") == false)
		    strKey += ","; 
		
		String [] arrayKey = new String[4];
		for(int index = 0; index < 4; index ++)
		{
			// Segments past the fourth are ignored.
			int indexSymbol = strKey.indexOf(",");
			if(indexSymbol == -1)
			{
				arrayKey[index] = "";
				continue;
			}
			arrayKey[index] = strKey.substring(0, indexSymbol);
			strKey = strKey.substring(indexSymbol + 1);
		}
		edKey1.setText(arrayKey[0]);
		edKey2.setText(arrayKey[1]);
		edKey3.setText(arrayKey[2]);
		edKey4.setText(arrayKey[3]);
	}
	
	private void setMasterEditable(String mastor) {
		String currentUser = Utils.getLoginAddr(this);
		// When another user is logged in, field 1 becomes read-only, focus moves to field 2 and a
		// toast is posted through the base handler.
		if (!currentUser.equals(mastor)) {
			edKey1.setEditable(false);
			edKey2.requestFocus();
			getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, "当前不是主监护人登录，无法修改亲情号码1(主监护人)").sendToTarget();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		super.onClick(v);
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch(id)
			{
			case R.id.btn_update:
				InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(SettingAnJianHaoMaActivity.this.getCurrentFocus().getApplicationWindowToken(),0);
				if(v.getTag() == null)
				{
					String strMainKey = edKey1.getText().toString();
					if (TextUtils.isEmpty(strMainKey)) {
						Toast.makeText(this, R.string.charger_empty, Toast.LENGTH_LONG).show();	
						break;
					}
					String key2 = edKey2.getText().toString().trim();
					String key3 = edKey3.getText().toString().trim();
					String key4 = edKey4.getText().toString().trim();
					//检查输入
					if(!TextUtils.isEmpty(strMainKey) && !StringUtil.isMobleNumner(strMainKey))
					{
						edKey1.requestFocus();
						Toast.makeText(SettingAnJianHaoMaActivity.this,R.string.number_main_fomat_err, Toast.LENGTH_SHORT).show();
						break;
					}
					else if (!TextUtils.isEmpty(key2) && !StringUtil.isMobleOrFixedNumner(key2) && !StringUtil.isEmergencyNumner(key2)) 
					{
						edKey2.requestFocus();
						Toast.makeText(SettingAnJianHaoMaActivity.this,R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
						break;
					}
					else if (!TextUtils.isEmpty(key3) && !StringUtil.isMobleOrFixedNumner(key3) && !StringUtil.isEmergencyNumner(key3)) 
					{
						edKey3.requestFocus();
						Toast.makeText(SettingAnJianHaoMaActivity.this,R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
						break;
					}
					else if (!TextUtils.isEmpty(key4) && !StringUtil.isMobleOrFixedNumner(key4) && !StringUtil.isEmergencyNumner(key4)) 
					{
						edKey4.requestFocus();
						Toast.makeText(SettingAnJianHaoMaActivity.this,R.string.number_anjian_fomat_err, Toast.LENGTH_SHORT).show();
						break;
					}else{
						/**
						 * 如果主监护人没有更变的情况下直接更新按键号码
						 */
						String allKeyNum = babyData.getKeyNumber();
						// Unchanged means the joined text equals the stored string, ignoring case,
						// so a stored string without the trailing comma never matches.
						if (getTableContent().equalsIgnoreCase(allKeyNum)) {
							Toast.makeText(SettingAnJianHaoMaActivity.this, R.string.data_no_mod, Toast.LENGTH_LONG).show();
							break;
						}else if (strMainKey.equals(Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)))) {
							Toast.makeText(SettingAnJianHaoMaActivity.this, R.string.master_err, Toast.LENGTH_LONG).show();
							break;
							/**
							 * 主监护人的设置必须在主监护人的情况下才可以更改//不是主监护人不可以修改。进行提示。不得操作
							 */
						}else if(!allKeyNum.startsWith(strMainKey)){
							if (!Utils.getLoginAddr(this).equals(Utils.getBabyMainMaster(this))) {
								showHintDialog("当前不是主监护人登录，无法修改亲情号码1(主监护人)");
								break;
							}
							dialog = new CustomDialog(this, R.string.quick_phone_number,getString(R.string.masternumber_mod_msg), new CustomDialog.OnOKButtonClickListener() {

								@Override
								public void onClick() {
									dialog.dismiss();
									// Saves only after OK. The alarm SMS keeps its first four
									// characters and takes the new main number as the rest, e.g.
									// "ABCDold" becomes "ABCDnew".
									updateData();
									String alarmSms = babyData.getAlarmSms();
									if (!TextUtils.isEmpty(alarmSms)) {
										babyData.setAlarmSms(alarmSms.substring(0, 4) + strMainKey);
									}
									String loginAddr = Utils.getLoginAddr(SettingAnJianHaoMaActivity.this);
									String babyAddr = Utils.getCurrentBabyAddr(SettingAnJianHaoMaActivity.this, loginAddr);
									if (!loginAddr.equals(babyAddr)) {
										babyData.setMasterChange(true);
									}
								}
							});
							dialog.show();
							break;
						}
						// Reached only when the main number is unchanged, so the save needs no
						// confirmation.
						updateData();
					}
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * If the new key string no longer contains the SOS number as a substring, the SOS number falls
	 * back to field 1.
	 */
	private void updateData(){
		babyData.setKeyNumber(getTableContent());
		String keyNumber = babyData.getKeyNumber();
		if (!keyNumber.contains(babyData.getSosNumber())) {
			babyData.setSosNumber(edKey1.getText().toString());
		}
		setSettingStatus(getString(R.string.save_success));
	}
	/**
	 * Command text: prefix, baby address and password, joined by commas.
	 */
	private String packGetHttpContent(){
		return "HFWAPK--GETNUM,"+babyAddr+","+babyPassword;
	}
	private String packAddHttpContent(){
		return "HFWAPK--SETNUM,"+babyAddr+","+Utils.getBabyPassword(this)+","+getTableContent();
	}
	
	/**
	 * Every field is followed by a comma, so four empty fields give ",,,,", the same shape
	 * initViewData splits.
	 */
	private String getTableContent(){

		StringBuffer sbContent = new StringBuffer();
		String strKey1 = edKey1.getText().toString();
		String strKey2 = edKey2.getText().toString();
		String strKey3 = edKey3.getText().toString();
		String strKey4 = edKey4.getText().toString();

		sbContent.append(strKey1);
		sbContent.append(",");
		sbContent.append(strKey2);
		sbContent.append(",");
		sbContent.append(strKey3);
		sbContent.append(",");
		sbContent.append(strKey4);
		sbContent.append(",");
		return sbContent.toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
