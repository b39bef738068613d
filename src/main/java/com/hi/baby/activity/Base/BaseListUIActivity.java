/*
 * List-style settings screen built on BaseActivity. onCreate sets a fixed layout with a main body
 * and an edit body, which subclasses fill through addToMainContainer and addToEditContainer. The
 * add and cancel buttons swap the two bodies with slide and fade animations. A status strip shows
 * the text given to setNormalStatus, and optional help text appears as a popup from the action-bar
 * menu. dealWithSMSResult reports a command's outcome through msgService and then calls the save
 * or delete hook chosen by bAddNewData; those hooks and setResultText are empty here.
 */
package com.hi.baby.activity.Base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.adapter.DataAdapter;
import com.hi.baby.http.SmsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseListUIActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "Baby";

	private Button mBtnBack;
	private Button mBtnUpdate;
	private Button mBtnAdd;
	private Button mBtnCancel;

	private Button btn_edit_close;

	private RelativeLayout mMainBody;
	private RelativeLayout mPartEditBody;
	private LinearLayout mPartMainContainer;
	private LinearLayout mPartEditContainer;

	private TextView mTVNormalStatus;
	private TextView mTVSettingStatus;
	private LinearLayout mPartNormalStatus;
	private LinearLayout mPartStatus;

	private LinearLayout mPartButtons;

	/**
	 * Resolved in onCreate from the login address; babyPassword is not set anywhere in this class.
	 */
	protected String babyAddr = null;
	protected String babyPassword = null;

	private Context mContext;

	// help info
	private String helpInfo;
	private PopupWindow popupWindow;

	/**
	 * Both must be set before dealWithSMSResult, which passes them to msgService.
	 */
	protected String smsContent = null;
	protected String httpGetContent = null;
	protected List<Map<String, String>> mData = new ArrayList<Map<String, String>>();

	protected DataAdapter mDataAdapter;

	/**
	 * Not created here; it must be assigned before dealWithSMSResult runs, or that call fails on
	 * null.
	 */
	protected SmsService msgService;

	// true add ,false delete
	public boolean bAddNewData = false;

	/**
	 * Both the outcome and the two command texts always go to msgService first. On success,
	 * bAddNewData picks dbSaveData (true) or dbDelData (false). On failure, a message with what 5
	 * goes to the base handler, which the base handleMessage ignores.
	 */
	public void dealWithSMSResult(boolean bSuccess) {
		if (bSuccess) {
			msgService.sendHttpGetCmd(mBaseHandler, httpGetContent, smsContent, bSuccess);
			if (bAddNewData) {
				dbSaveData();
			} else {
				dbDelData();
			}

		} else {
			msgService.sendHttpGetCmd(mBaseHandler, httpGetContent, smsContent, bSuccess);

			Message message = mBaseHandler.obtainMessage(5);
			mBaseHandler.sendMessage(message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));

		babyAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));

		mContext = this;
		// The layout must be set before the lookups below; an id missing from it gives null, and
		// the listener calls would then throw.
		setContentView(R.layout.base_list_ui_activity);

		mBtnBack = (Button) findViewById(R.id.btn_close);
		mBtnUpdate = (Button) findViewById(R.id.btn_update);
		mBtnAdd = (Button) findViewById(R.id.btn_add);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		btn_edit_close = (Button) findViewById(R.id.btn_edit_close);

		mBtnBack.setOnClickListener(this);
		mBtnUpdate.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		btn_edit_close.setOnClickListener(this);

		// main container
		mMainBody = (RelativeLayout) findViewById(R.id.part_main_body);
		mPartEditBody = (RelativeLayout) findViewById(R.id.part_edit_body);
		mPartMainContainer = (LinearLayout) findViewById(R.id.part_main_container);
		mPartEditContainer = (LinearLayout) findViewById(R.id.part_edit_container);
		// default invisible
		mPartEditBody.setVisibility(View.INVISIBLE);

		// status
		mTVSettingStatus = (TextView) findViewById(R.id.status);
		mTVNormalStatus = (TextView) findViewById(R.id.status_normal);
		mPartNormalStatus = (LinearLayout) findViewById(R.id.part_status_normal);
		mPartStatus = (LinearLayout) findViewById(R.id.part_status);
		// The setting status strip starts gone, and the normal status stays hidden until
		// setNormalStatus receives text.
		mPartStatus.setVisibility(View.GONE);

		hideNormalStatus(true);

		mPartButtons = (LinearLayout) findViewById(R.id.part_edit_bottom_btn);
	}

	/**
	 * When helpInfo is null as the menu is prepared, the help item is removed from the menu.
	 */
	public void setHelpInfo(String info) {
		helpInfo = info;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (helpInfo == null) {
			menu.removeItem(R.id.btn_help);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help_btn_menu, menu);
		return true;
	}

	/**
	 * Help opens the popup, and super still runs, so the up arrow finishes the screen as in
	 * BaseActivity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.btn_help:
				showHelpPopUp();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Visibility switches at once while the animations play; INVISIBLE keeps the hidden body's
	 * layout space.
	 */
	public void showEditPanle(boolean bShow) {
		if (bShow) {
			mPartEditBody.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.right_left));
			mMainBody.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		} else {

			mPartEditBody.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			mMainBody.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.left_right));

		}

		mPartEditBody.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
		mMainBody.setVisibility(bShow ? View.INVISIBLE : View.VISIBLE);

	}

	/**
	 * Only onCreate and showEditPanle change the edit body's visibility, so this reflects the last
	 * showEditPanle call.
	 */
	public boolean isEditView() {
		return mPartEditBody.getVisibility() == View.VISIBLE;
	}

	private void showHelpDialog() {
		if (helpInfo != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(helpInfo);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int witch) {

						}
					});
			builder.setCancelable(false);
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	private void showHelpPopUp() {
		if (helpInfo != null) {
			View rootView = getWindow().getDecorView();
			TextView textView = new TextView(this);
			textView.setText(helpInfo);
			popupWindow = new PopupWindow(textView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popupWindow.setContentView(textView);
			// Width is two thirds of the window, dividing first: a 1000 px window gives 1000 / 3 =
			// 333, then 666.
			popupWindow.setWidth(rootView.getWidth() / 3 * 2);

			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_info_bg));
			// Focusable and outside-touchable with a background set, so a tap outside the popup or
			// back dismisses it.
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
			// Anchored at the top gravity position and offset by 100 px on each axis.
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 100,
					100);
		}
	}

	/**
	 * Inflated with no parent, so the root's XML layout parameters are dropped and the container's
	 * defaults apply.
	 */
	public void addToMainContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartMainContainer.addView(layout);
		}
	}

	public void addToEditContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartEditContainer.addView(layout);
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		// The tag is cleared on every click and set to double for an update tap that
		// Utils.isFastDoubleClick flags, so an override that calls super.onClick can read it to
		// skip repeats.
		v.setTag(null);
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
			break;
			case R.id.btn_update:
				if (Utils.isFastDoubleClick()) {
					v.setTag("double");
				}
			break;
			case R.id.btn_add:
				showEditPanle(true);
			break;
			case R.id.btn_cancel:
				showEditPanle(false);
			break;
			case R.id.btn_edit_close:
				finish();
			break;
		}
	}

	/**
	 * Null leaves the current text; unlike setNormalStatus, this never shows or hides the strip.
	 */
	public void setSettingStatus(String status) {
		if (status != null) {
			mTVSettingStatus.setText(status);
		}
	}

	public void setNormalStatus(String status) {
		if (status != null) {
			mTVNormalStatus.setText(status);

			hideNormalStatus(false);
		} else {
			hideNormalStatus(true);
		}
	}

	/**
	 * -1 means no text and hides the strip; any other value is used as a string resource id.
	 */
	public void setNormalStatus(int statusId) {
		if (statusId != -1) {
			mTVNormalStatus.setText(statusId);
			hideNormalStatus(false);
		} else {
			hideNormalStatus(true);
		}
	}

	public void hideNormalStatus(boolean bHide) {
		mPartNormalStatus.setVisibility(bHide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Empty hooks, called by dealWithSMSResult after a successful result.
	 */
	public void dbDelData() {

	}

	public void dbSaveData() {

	}

	public void setResultText(String result, boolean bSuccess) {

	}

	protected void showStatusAnimation() {
		mPartNormalStatus.startAnimation(AnimationUtils
				.loadAnimation(this, R.anim.setting_status_in));

		hideNormalStatus(false);
	}

	protected void hideButtons() {
		mPartButtons.setVisibility(View.GONE);
	}

	protected void setBackgroundImage(int id) {
		// R.id.main must exist in the current layout as a FrameLayout, or this call fails.
		FrameLayout mMain = (FrameLayout) findViewById(R.id.main);
		mMain.setBackgroundResource(id);
	}
}
