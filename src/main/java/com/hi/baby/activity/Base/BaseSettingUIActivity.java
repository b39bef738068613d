package com.hi.baby.activity.Base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.hi.baby.R;

/**
 * Base for the settings menu: a scrolling container that the subclass fills with addToContainer.
 * The title goes to the action bar.
 */
public class BaseSettingUIActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout mPartContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.base_setting_ui_activity);
		mPartContainer = (LinearLayout) findViewById(R.id.part_container);
	}

	/**
	 * Inflated without a parent; views are appended in call order.
	 */
	public void addToContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartContainer.addView(layout);
		}
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void onClick(View v) {
	}
}
