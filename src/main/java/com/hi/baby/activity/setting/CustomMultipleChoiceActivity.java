package com.hi.baby.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;

/**
 * 星期多选: returns RESULT_OK with "week" = the checked days 1 (Monday) .. 7 (Sunday) joined by
 * "/", e.g. "1/3/5". Callers strip the "/".
 */
public class CustomMultipleChoiceActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout mWeekList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_multiple_choice);
		setTitle(R.string.week_choose);

		String[] days = getResources().getStringArray(R.array.week_days);
		mWeekList = (LinearLayout) findViewById(R.id.week_list);
		for (int i = 0; i < mWeekList.getChildCount(); i++) {
			((CheckBox) mWeekList.getChildAt(i)).setText(days[i]);
		}
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		StringBuffer week = new StringBuffer();
		for (int i = 0; i < mWeekList.getChildCount(); i++) {
			if (((CheckBox) mWeekList.getChildAt(i)).isChecked()) {
				if (week.length() > 0) {
					week.append("/");
				}
				week.append(i + 1);
			}
		}
		setResult(RESULT_OK, new Intent().putExtra("week", week.toString()));
		finish();
	}
}
