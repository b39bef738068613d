/*
 * Settings sub-screen that adds its own layout through the parent's addToContainer, then binds a
 * close button, a status line, a subtitle and a footer hint.
 */
package com.hi.baby.activity.Base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hi.baby.R;

public class BaseSubSettingUIActivity extends BaseSettingUIActivity implements
		View.OnClickListener {
	private Button mBtnClose;
	private TextView mTVSettingStatus;
	private TextView mTVNotifyInfo;
	private TextView mTVSubTitle1;
	private LinearLayout mPartSubMain;

	@Override
	public void onClick(View v) {
		// The parent handles the click first, then the close button finishes the screen.
		super.onClick(v);
		if (v == mBtnClose) {
			finish();
		}

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addToContainer(R.layout.base_sub_setting_ui_activity);

		mPartSubMain = (LinearLayout) findViewById(R.id.part_sub_main);
		mBtnClose = (Button) findViewById(R.id.btn_close);
		mTVSettingStatus = (TextView) findViewById(R.id.status);
		// The status starts with the please-set text until setSettingStatus replaces it.
		mTVSettingStatus.setText(R.string.setting_please);
		mTVSubTitle1 = (TextView) findViewById(R.id.title_view);

		mTVNotifyInfo = (TextView) findViewById(R.id.foot_hint);
	}

	/**
	 * Null leaves the text unchanged, as in setSubTitle1 and setNotifyInfo.
	 */
	public void setSettingStatus(String status) {
		if (status != null) {
			mTVSettingStatus.setText(status);
		}
	}

	public void setSubTitle1(String Title) {
		if (Title != null) {
			mTVSubTitle1.setText(Title);
		}
	}
	
	@Deprecated
	public void setNotifyInfo(String info){
		if(info != null){
			mTVNotifyInfo.setText(info);
		}
	}
	
	/**
	 * Works only after onCreate has found part_sub_main; the layout is inflated with no parent.
	 */
	public void addToSubContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartSubMain.addView(layout);
		}
	}
}
