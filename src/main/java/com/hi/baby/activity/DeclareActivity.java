/*
 * Shows a disclaimer screen once, before ChangeTerminalActivity opens. Whether the user agreed is
 * kept as a boolean in the app's private SharedPreferences. If it is already true, onCreate goes
 * straight on without building any layout. Otherwise the disclaimer text is shown with every
 * occurrence of the app name in red. Agreeing stores true and moves on, and disagreeing stores
 * false and just closes.
 */
package com.hi.baby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hi.baby.R;

public class DeclareActivity extends Activity implements View.OnClickListener
{
	private TextView mText;
	private Button mBtnAgree;
	private Button mBtnDisAgree;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    // An activity that has already agreed finishes within onCreate and never inflates its
	    // layout, so the view fields stay null on this path.
	    if (readPreference_ForAgree()) {
	    	startNextActivity();
	    	finish();
	    }
	    else {
	    	// requestFeature has to be called before setContentView, or Android throws.
	    	getWindow().requestFeature(Window.FEATURE_NO_TITLE); //无标题条
	    	setContentView(R.layout.declare_activity);

		    mText = (TextView) findViewById(R.id.text);
		    mBtnAgree = (Button) findViewById(R.id.agree);
		    mBtnDisAgree = (Button) findViewById(R.id.disagree);
		    
		    mBtnAgree.setOnClickListener(this);
		    mBtnDisAgree.setOnClickListener(this);
		    
		    setupText();
	    }
	}

	private void setupText() {
		String mSWName = getString(R.string.shouhubao);
		
		int nNameLen = mSWName.length();
		String strFullString = getString(R.string.disclaimer_content);
		SpannableStringBuilder mFullString = new SpannableStringBuilder(strFullString);
		// nIndex is relative to the shrinking remainder, and nIndexBase converts it back into the
		// full text. For name "AB" in "xABxAB", red spans go on 1..3 and then 4..6, and the loop
		// stops when the remainder is empty.
		int nIndex = strFullString.indexOf(mSWName);
		int nIndexBase = 0;
		while (nIndex >= 0) {
			mFullString.setSpan(new ForegroundColorSpan(Color.RED), nIndexBase + nIndex, nIndexBase+ nIndex + nNameLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			strFullString = strFullString.substring(nIndex + nNameLen);
			nIndexBase += nIndex + nNameLen;
			nIndex = strFullString.indexOf(mSWName);
		}
		mText.setText(mFullString);
	}
	
	private boolean readPreference_ForAgree()
	{
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
	    // Returns false when the key has never been written, so a fresh install always shows the
	    // disclaimer.
	    return sp.getBoolean(Utils.PRE_KEY_DECLARE_AGREE, false);
	}
	
	private void writePreference(boolean bAgree)
	{
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor me = sp.edit();
		me.putBoolean(Utils.PRE_KEY_DECLARE_AGREE, bAgree);
		// commit writes synchronously, so the choice is stored before startNextActivity or finish
		// runs.
		me.commit();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.agree:
			writePreference(true);
			startNextActivity();
			finish();
			break;
		case R.id.disagree:
			writePreference(false);
			finish();
			break;
		default:
			break;
		}
		
	}
	
	private void startNextActivity()
	{
		startActivity(new Intent().setClass(this, ChangeTerminalActivity.class));
	}
}
