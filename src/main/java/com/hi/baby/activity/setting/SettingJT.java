/*
 * Sets the listening number and duration for the current device, identified by babyAddr, and keeps
 * a per-device history of numbers and durations in a content provider. The number field can be
 * filled by typing, from a history dropdown or from a contact picker, and each change looks up
 * that number's saved duration. Submitting validates the fields, saves the pair to history, then
 * sends a command on a background thread. The reply arrives either as a "JT" broadcast or as a
 * handler message, and success finishes the activity.
 */
package com.hi.baby.activity.setting;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.adapter.TextViewDeleteAdapter;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.utils.LogUtil;
import com.hi.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置监听功能
 */
public class SettingJT extends BaseUIActivity implements
		AdapterView.OnItemClickListener, TextWatcher {
	private Context mContext;

	private EditText edNumber;
	private EditText edTime;
	private ImageButton imageButton;
	private ImageButton imageButtonSelectPeople;
	private TextViewDeleteAdapter adapter;

	private List<String> numbers;

	private PopupWindow popupWindow;

	/**
	 * Request code for the contact picker, matched again in onActivityResult.
	 */
	private final int REQUEST_CODE_ISMS_SHARE_CONTACT = 1;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_jt);
		setTitle(R.string.setting_jt);
		setHelpInfo(getResources().getString(R.string.jt_hint));
		// Views must be bound before the number is filled in, because setText on edNumber fires
		// onTextChanged, which writes into edTime.
		initview();
		numbers = getNumbers();
		mContext = this;
		// Prefills the first stored number; the text watcher then loads its saved duration into
		// the time field.
		if (numbers!=null&&numbers.size() > 0) {
			edNumber.setText(numbers.get(0));
		}
	}

	
	protected void onStart() {
		// A new receiver is registered on every start and unregistered in onStop, so replies are
		// handled only while the screen is visible.
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("JT");
		registerReceiver(mPushMessageReceiver, pushfilter);
		super.onStart();
	}

	
	protected void onResume() {
		super.onResume();
	}

	
	protected void onStop() {
		super.onStop();
		// Clears the waiting state so a reply arriving later cannot leave the progress dialog or
		// lock behind.
		closeProgressDailog();
		setLock(false);
		try {
			// The exception is swallowed so a stop without a matching registration does not crash.
			unregisterReceiver(mPushMessageReceiver);

		} catch (Exception ex) {
		}

	}

	private void initview() {
		this.edNumber = (EditText) findViewById(R.id.jt_number);
		this.edTime = (EditText) findViewById(R.id.jt_time);
		this.edNumber.addTextChangedListener(this);
		this.imageButton = (ImageButton) findViewById(R.id.ib_down_arrow);
		this.imageButtonSelectPeople = (ImageButton) findViewById(R.id.select_people);

		setupFunctionButton(getString(R.string.listen),null);
		
		this.imageButton.setOnClickListener(this);
		this.imageButtonSelectPeople.setOnClickListener(this);
		
		// The dropdown arrow is made visible only when this device already has saved numbers.
		if (getNumbers().size() != 0) {
			this.imageButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取存储的历史号码
	 */
	private List<String> getNumbers() {
		Cursor cursor = null;
		String CONTENT_PROJECTION[] = new String[] { "history_num" };
		String selectionClause = "current_num=?";
		// Returns an empty list, never null, when the query yields nothing.
		List<String> numbers = new ArrayList<String>();
		try {
			cursor = getContentResolver().query(
					LocationDB.JTHistoryColumns.JTHistory_URI,
					CONTENT_PROJECTION, selectionClause,
					new String[] { this.babyAddr }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
					Log.v("Baby--number", cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbers;

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position indexes numbers, which showSelectNumberDialog reloaded just before building the
		// adapter, so positions line up with the rows shown.
		String number = this.numbers.get(position);

		this.edNumber.setText(number);

		popupWindow.dismiss();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The lookup runs on every keystroke and on each programmatic setText, so the duration
		// always follows the current number, or is cleared to "" when that number has no history.
		String time = getHistoryTime(s.toString());
		this.edTime.setText(time);

	}

	public void afterTextChanged(Editable s) {

	}

	private void showSelectNumberDialog() {
		// Reloads history so deletions and new saves since the last opening are reflected.
		numbers = this.getNumbers();
		ListView lv = new ListView(this);
		lv.setBackgroundResource(R.drawable.setting_bg);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(1);
		lv.setDivider(this.getResources().getDrawable(R.drawable.line2));
		lv.setOnItemClickListener(this);
		adapter = new TextViewDeleteAdapter(this, numbers);
		lv.setAdapter(adapter);
		adapter.setDelButtonClickListener(new ItemDelete());
		// The popup is 4 px narrower than the field and shifted 2 px right, so it sits centred
		// under it.
		popupWindow = new PopupWindow(lv, this.edNumber.getWidth() - 4,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is needed for an outside-touchable PopupWindow to dismiss when the
		// user touches outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(this.edNumber, 2, -5);

	}

	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener {

		public void delete(int positon) {
			// Deletes the database row first, while the position still maps to the right number,
			// then removes it from the list.
			deleteJTNum(numbers.get(positon));
			numbers.remove(positon);
			adapter.notifyDataSetChanged();
			// With the last number gone, the arrow is hidden and the empty popup closed.
			if (numbers.size() == 0) {
				imageButton.setVisibility(View.GONE);
				popupWindow.dismiss();
			}

		}

	}

	
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case Utils.HANDLER_WHAT_WAIT_PUSH:
			// Marks that a pushed reply is now awaited.
			setLockB(true);
			break;
		case Utils.HANDLER_TIMEOUT_CHECK:
			// Any reply containing "SUCCESS" counts as success; HANDLER_TIMEOUT_CHECK and HANDLER_MID_CHECK are treated the
			// same.
			if (msg.obj.toString().contains("SUCCESS")) {
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
						getString(R.string.jt_open_success)).sendToTarget();
				this.finish();
			} else {
				showHintDialog(R.string.jt_open_failure);
			}
			break;
		case Utils.HANDLER_MID_CHECK:
			if (msg.obj.toString().contains("SUCCESS")) {
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
						getString(R.string.jt_open_success)).sendToTarget();
				this.finish();
			} else {
				showHintDialog(R.string.jt_open_failure);
			}
			break;
		}

		return true;
	}

	
	public void onClick(View v) {
		int id = v.getId();
		// Base handling runs before the demo check, so shared buttons still work in demo mode
		// while the actions below are skipped.
		super.onClick(v);
		if (BabyMainApplication.getInstance().isDemo()) {
			return;
		}
		switch (id) {

		case R.id.btn_update:
			// A tagged button is treated as busy and ignored.
			if (v.getTag() != null) {
				return;
			}
			if (checkData()) {
				// History is saved before sending, so the number and duration are kept even if the
				// command later fails.
				writeJTNum(this.edNumber.getText().toString());
				new JTThread().start();
			}

			break;
		case R.id.select_people:
			this.seletPeople();
			break;
		case R.id.ib_down_arrow:
			this.showSelectNumberDialog();
			break;

		default:
			break;
		}

	}

	/**
	 * 选择联系人
	 */
	private void seletPeople() {
		Utils.getKeyNum(this);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		// Picks from the phone-number list, so the returned URI points at a row with a "number"
		// column.
		i.setType("vnd.android.cursor.dir/phone");
		try {
			startActivityForResult(i,REQUEST_CODE_ISMS_SHARE_CONTACT);
		} catch (Exception e) {
			Log.d("SettingJT", e.toString());
		}
	}

	/**
	 * 获取联系人后返回处理，设置号码
	 */
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			if (data != null) {
				switch (requestCode) {
				case REQUEST_CODE_ISMS_SHARE_CONTACT:
					String number = Utils.getBabyAddrWithNoPref(this,
							this.getContactPhone(data));
					Log.v("Baby", "number:" + number);
					// Spaces from the contact's formatted number are stripped so the value can
					// pass checkData.
					this.edNumber.setText(number.replace(" ", ""));
					break;
				default:
					break;

				}

			}
		}
	}

	private String getContactPhone(Intent data) {
		String number = "";
		Cursor cursor = null;
		try {
			Uri uri = data.getData();
			cursor = this.getContentResolver().query(uri, null, null,
					null, null);
			cursor.moveToFirst();
			// Reads the "number" column of the first row; any failure, such as a null cursor or no
			// rows, leaves the result as "".
			number = cursor.getString(cursor
					.getColumnIndexOrThrow("number"));
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return number;
	}

	/**
	 * 根据手机号码获取历史时长
	 * 
	 * @param num
	 *            当前输入框内的号码
	 */
	private String getHistoryTime(String num) {
		Cursor cursor = null;
		String CONTENT_PROJECTION[] = new String[] { "history_time" };
		// The lookup key is the trimmed text of the number field, paired with the device address.
		String selectionClause = "current_num=? and history_num=?";
		try {
			cursor = this
					.getContentResolver()
					.query(LocationDB.JTHistoryColumns.JTHistory_URI,
							CONTENT_PROJECTION,
							selectionClause,
							new String[] {
									this.babyAddr,
									this.edNumber.getText().toString().trim() },
							null);
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return "";
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 存储号码和时长到数据库
	 */
	private void writeJTNum(String num) {
		// Delete-then-insert keeps one row per device and number holding the latest duration, e.g.
		// saving the same number with 30 and then 60 leaves only 60.
		deleteJTNum(num);
		ContentValues values = new ContentValues();
		values.put("current_num", this.babyAddr);
		values.put("history_num", num);
		values.put("history_time", this.edTime
				.getText().toString());
		getContentResolver().insert(
				LocationDB.JTHistoryColumns.JTHistory_URI, values);
	}

	/**
	 * 删除号码
	 * 
	 * @param num
	 *            将要删除的号码
	 */
	private void deleteJTNum(String num) {

		Cursor cursor = null;
		String selectionClause = "current_num=? and history_num=?";
		try {
			getContentResolver().delete(
					LocationDB.JTHistoryColumns.JTHistory_URI, selectionClause,
					new String[] { this.babyAddr, num });

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private class JTThread extends Thread {

		public JTThread() {
			// Runs on the calling UI thread when the thread is constructed, so the dialog shows
			// before run starts on the background thread.
			showProgressDialog(R.string.jt_wait);
		}

		@Override
		public void run() {
			String httpContent = packAddHttpContent(), checkContent = packGetHttpContent();

			// The GETMONITOR query is registered as the check content and timeout checking is
			// enabled before sending, so the check is in place when the send starts.
			setCheckContent(checkContent);
			setTimeOutCheck(true);// 超时检测
			smsContent = msgService.sendHttpSetCmd(mBaseHandler, httpContent);

		}

	}

	/**
	 * 拼接获取监听的Http内容
	 * 
	 * @return 拼接的结果
	 */
	private String packGetHttpContent() {
		// Comma-joined query command, e.g. address A and password P give "HFWAPK--GETMONITOR,A,P".
		return "HFWAPK--GETMONITOR," + this.babyAddr + "," + this.babyPassword;
	}

	/**
	 * 检测监听号码格式
	 */
	private boolean checkData() {
		boolean isLegal = false;
		if (TextUtils.isEmpty(this.edNumber.getText().toString())) {
			Toast.makeText(this, R.string.number_jt_empty, Toast.LENGTH_LONG)
					.show();
		} else {
			String addr = this.edNumber.getText().toString();
			
			// An empty duration counts as 0 and is accepted; only values above 120 are rejected,
			// e.g. "150" shows JT_max_hint while "60" goes on to the number check.
			int time = 0;
			if (!TextUtils.isEmpty(this.edTime.getText().toString())) {
				time = Integer.valueOf(this.edTime.getText().toString());
			}
			if (time > 120) {
				Toast.makeText(this, R.string.JT_max_hint, Toast.LENGTH_LONG)
				.show();
			} else if (StringUtil.isMobleOrFixedNumner(addr)
					|| StringUtil.isEmergencyNumner(addr)) {
				isLegal = true;
			} else {
				Toast.makeText(this,
						R.string.number_jt_fomat_err, Toast.LENGTH_LONG)
						.show();
			}
		}
		return isLegal;
	}

	/**
	 * 获取要添加的监听的Http拼接字符串
	 * 
	 * @return 获取要添加的监听的Http拼接字符串
	 */
	private String packAddHttpContent() {

		// Example: address A, password P, number N and time 60 give "HFWAPK--MONITOR,A,P,N,60"; an
		// empty time leaves a trailing comma.
		return "HFWAPK--MONITOR," + this.babyAddr + "," + this.babyPassword
				+ "," + this.edNumber.getText().toString() + ","
				+ this.edTime.getText().toString();
	}

	public class PushMessageReceiver extends BroadcastReceiver {

	    
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    		if (action!=null&&"JT".equals(action)) {
				// Any "JT" broadcast ends the wait, even one whose result is neither SUCCESS nor
				// ERROR, which then only closes the dialog.
				setLock(false);
				closeProgressDailog();
				String ret = intent.getStringExtra("result");
				LogUtil.log("SettingJT PushMessageReceiver ACT_PUSH  "+ret);
				if("SUCCESS".equals(ret)) {
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
							getString(R.string.jt_open_success)).sendToTarget();
					// Stops lower-priority receivers of an ordered broadcast from handling the
					// same reply.
					this.abortBroadcast();
					finish();
					
				} else if("ERROR".equals(ret)) {
					showHintDialog(R.string.jt_open_failure);
					this.abortBroadcast();
				}
			}
	    	
			
	    }
	}
	
	private PushMessageReceiver mPushMessageReceiver;
}
