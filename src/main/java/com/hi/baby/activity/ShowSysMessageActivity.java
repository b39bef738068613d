package com.hi.baby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hi.baby.R;

/**
 * Shows the full text of a long system message, passed by UpdateService's notification as the
 * String extra "msg".
 */
public class ShowSysMessageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sys_msg);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(18);
		text.setText(getIntent().getStringExtra("msg"));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
