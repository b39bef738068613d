/*
 * Asks the baby device to call a number. The user types or picks it, checkData validates it, it is
 * stored in a per-baby call history provider, and CallThread sends the CALL command through
 * msgService with a GETCALL check set up for timeout. The result comes either as a "CALL"
 * broadcast to PushMessageReceiver or as handler messages in handleMessage; success toasts and
 * finishes, failure shows a hint dialog. The receiver is registered in onStart and unregistered in
 * onStop. History rows for the current babyAddr fill a drop-down popup where entries can be chosen
 * or deleted.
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
import android.text.TextUtils;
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

public class SettingCall extends BaseUIActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Matched in onActivityResult to recognise the contact picker's reply.
	 */
	private final int REQUEST_CODE_ISMS_SHARE_CONTACT = 1;
	public static final int MAX_ROW = 5;
	private EditText edNumber;
	private PopupWindow popupWindow;
	private ImageButton imageButton;
	private ImageButton imageButtonSelectPeople;
	private PushMessageReceiver mPushMessageReceiver;
	private TextViewDeleteAdapter adapter;
	/**
	 * Shared by the popup adapter, onItemClick and ItemDelete. A click or delete position indexes
	 * this list, so it must be the same list the adapter shows.
	 */
	private List<String> numbers;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.setting_call);
		setTitle(R.string.setting_call);
		setHelpInfo(getResources().getString(R.string.call_hint));
		initview();
		setListener();
		mPushMessageReceiver	= new PushMessageReceiver();
		// Loaded after initview so onResume can prefill the field from it.
		numbers = getNumbers();
	}

	@Override
	protected void onStart() {
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("CALL");
		// Registered on every onStart and paired with the unregister in onStop.
		registerReceiver(mPushMessageReceiver, pushfilter);
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Prefills the first history row returned by the provider, if there is one, into an empty
		// field only: onResume also follows the contact picker's result, which must stay.
		if (numbers!=null && numbers.size() > 0 && edNumber.length() == 0) {
			edNumber.setText(numbers.get(0));
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes the progress dialog and clears the lock flag, even while a
		// call is pending.
		closeProgressDailog();
		setLock(false);
		try {
			// Android throws if the receiver is not registered; the empty catch ignores that.
			unregisterReceiver(mPushMessageReceiver);
		} catch (Exception e) {
		}
	}
	/**
	 * 初始化Layout
	 */
	private void initview() 
	{
		edNumber = (EditText) findViewById(R.id.call_number);
		imageButton = (ImageButton) findViewById(R.id.ib_down_arrow);
		imageButtonSelectPeople = (ImageButton) findViewById(R.id.select_people);
		setupFunctionButton(getString(R.string.call), null);
		// The drop-down arrow appears only when the provider holds history for this baby.
		if (getNumbers().size()!=0) {
			imageButton.setVisibility(View.VISIBLE);
		}
	} 

	/**
	 * 监听功能
	 */
	public void setListener() {
		imageButton.setOnClickListener(this);
		imageButtonSelectPeople.setOnClickListener(this);
	}
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what)
		{
		case Utils.HANDLER_WHAT_WAIT_PUSH:
			setLockB(true);
			break;
		case Utils.HANDLER_TIMEOUT_CHECK:
			// For HANDLER_TIMEOUT_CHECK, any reply without "SUCCESS" counts as a failure.
			if(msg.obj.toString().contains("SUCCESS")){
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.call_open_success)).sendToTarget();
				finish();
			}else{
				showHintDialog(R.string.call_open_failure);
			}
			break;	
		// Unlike the timeout case, only an exact "ERROR" counts as failure; any other reply
		// without "SUCCESS" is ignored.
		case Utils.HANDLER_MID_CHECK:
			String result = msg.obj.toString();
			if(result.contains("SUCCESS")){
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.call_open_success)).sendToTarget();
				finish();
			}else if ("ERROR".equals(result)) {
				showHintDialog(R.string.call_open_failure);
			}
			break;	
		default:
			break;
		}
		return true;
	}
	@Override
	public void onClick(View v){
		final int id = v.getId();
		super.onClick(v);
		if (!BabyMainApplication.getInstance().isDemo()) {
			switch(id)
			{

			case R.id.btn_close:
				finish();
				break; 
			case R.id.btn_update:
				// 检查输入
				if(v.getTag() == null && checkData())
				{
					writeCallNum(edNumber.getText().toString());
					new CallThread().start();
				}
				break;
			case  R.id.select_people:
				seletPeople();
				break;
			case R.id.ib_down_arrow:
				showSelectNumberDialog();
				break;
			default:
				break;
			} 
		}
	}
	
	/**
	 * 呼叫操作
	 */
	private class CallThread extends Thread{

		public CallThread() {
			// The constructor runs on the UI thread, so the progress dialog is shown before
			// start(); run() executes on the new thread.
			showProgressDialog(R.string.call_wait);
		}
		@Override
		public void run() 
		{
			String httpContent = packAddHttpContent();
			// The check command and timeout flag are set before the send, so they are in place
			// when the request goes out.
			String checkContent = "HFWAPK--GETCALL,"+babyAddr+","+babyPassword;
			setCheckContent(checkContent);
			setTimeOutCheck(true);
			smsContent = msgService.sendHttpSetCmd(mBaseHandler, httpContent);
		}
	}

	/**
	 * 接收呼叫结果的广播
	 */
	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action != null) {
				if ("CALL".equals(action)) {
					// Any "CALL" broadcast clears the lock and the progress dialog, even when its
					// result is neither value tested below.
					setLock(false);
					closeProgressDailog();
					final String strExtra = intent
							.getStringExtra("result");
					LogUtil.log("SettingJT PushMessageReceiver ACT_PUSH  "
							+ strExtra);
					if ("SUCCESS".equals(strExtra)) {
						mBaseHandler.obtainMessage(
								Utils.EVENT_SHOW_TOAST,
								getString(R.string.call_open_success))
								.sendToTarget();
						// Stops further delivery when the broadcast is ordered.
						abortBroadcast();//删除广播
						finish();
					} else if ("ERROR".equals(strExtra)) {
						showHintDialog(R.string.call_open_failure);
						abortBroadcast();//删除广播
					}
				}
			}
		}
	};

	private String packAddHttpContent(){
		// Command text: prefix, baby address, password and the typed number, joined by commas.
		return "HFWAPK--CALL,"+babyAddr+","+babyPassword+","+edNumber.getText().toString();
	}
	
	/**
	 * 打开通讯录 选择联系人
	 */
	private void seletPeople() {
		Utils.getKeyNum(SettingCall.this);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		// Opens the phone contacts picker; if no activity can handle it, the error is only logged.
		i.setType("vnd.android.cursor.dir/phone");
		try {
			startActivityForResult(i, REQUEST_CODE_ISMS_SHARE_CONTACT);
		} catch (Exception e) {

			Log.d("SettingCall", e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_ISMS_SHARE_CONTACT :
				if(data != null) {
					String phone = getContactPhone(data);// 获取联系人电话
					String number = Utils.getBabyAddrWithNoPref(this, phone);
					// The picked number goes through Utils, then spaces are removed, e.g. "138
					// 0000 0000" becomes "13800000000".
					edNumber.setText(number.replace(" ", ""));
					edNumber.invalidate();
				}
				break;
			}
		}
	}
	/**
	 * 联系人电话回调执行
	 * @param data
	 * @return 
	 */
	private String getContactPhone(Intent data)
	{
		// Returns "" when the query, the first row or the "number" column fails.
		String num = "";
		Cursor cursor = null;
		try
		{
			Uri uri = data.getData();
			cursor = getContentResolver().query(uri, null, null,
					null, null);
			cursor.moveToFirst();
			int phoneColumn = cursor.getColumnIndexOrThrow("number");
			num = cursor.getString(phoneColumn);
		}
		catch(Exception e)
		{
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return num;
	}

	/**
	 * 拨打电话写入历史记录
	 * @param number
	 */
	private void writeCallNum(String number) {
		// Deleting first keeps one row per number and baby, so calling a number twice does not
		// duplicate it.
		deleteCallNum(number);
		try{
			ContentValues values = new ContentValues();
			values.put("current_num", babyAddr);
			values.put("history_num", number);
			getContentResolver().insert(LocationDB.CallHistoryColumns.CallHistory_URI,values);
		}finally{}
	}
	/**
	 * 删除历史记录
	 * @param number
	 */
	private void deleteCallNum(String number){
		Cursor cursor = null;
		String select = "current_num=? and history_num=?";
		try{
			getContentResolver().delete(LocationDB.CallHistoryColumns.CallHistory_URI, select, new String[]{babyAddr,number});
		}finally{
			if(cursor!=null)
				cursor.close();
		}
	}
	/**
	 * 显示dialog
	 */
	private void showSelectNumberDialog() {	
		// Re-queried on every open so deletions and new calls show, and so click positions match
		// the new adapter.
		numbers = getNumbers();
		ListView lv = new ListView(SettingCall.this);
		lv.setBackgroundResource(R.drawable.setting_bg);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(1);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setOnItemClickListener(this);
		adapter = new TextViewDeleteAdapter(SettingCall.this, numbers);
		lv.setAdapter(adapter);
		adapter.setDelButtonClickListener(new ItemDelete());
		// The popup is 4 pixels narrower than the field and drops 2 pixels right and 5 pixels up
		// from it.
		popupWindow = new PopupWindow(lv, edNumber.getWidth()-4, LayoutParams.WRAP_CONTENT);

		// 响应触屏事件
		popupWindow.setOutsideTouchable(true); 
		// 设置背景, 这个没什么效果，但不能省略
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 要为popWindow设置一个背景才有效,按返回键和其他地方的时候关闭弹出式窗口
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(edNumber, 2, -5);
	}
	private List<String> getNumbers(){
		Cursor cursor = null;
		String[] CONTENT_PROJECTION = {"history_num"};
		// Only rows saved for the current baby address are listed.
		String select = "current_num=\""+babyAddr+"\"";
		List<String> numbers= new ArrayList<String>();
		try {
			cursor = getContentResolver().query(LocationDB.CallHistoryColumns.CallHistory_URI,CONTENT_PROJECTION, select, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return numbers;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Fills the field from the list the adapter was built on and closes the popup.
		String number = numbers.get(position);
		edNumber.setText(number);
		popupWindow.dismiss();
	}
	/**
	 * 检测输入是否合法
	 */
	private boolean checkData() {
		String number = edNumber.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(SettingCall.this, R.string.data_invalidate,Toast.LENGTH_LONG).show();
			return false;
		}else if (StringUtil.isMobleOrFixedNumner(number) || StringUtil.isEmergencyNumner(number)) {
			return true;
		}else {
			Toast.makeText(SettingCall.this, R.string.number_call_fomat_err,Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener{
		@Override
		public void delete(int positon) {
			// Removes the provider row, then the list entry, then refreshes. When the last entry
			// goes, the arrow is hidden and the popup closes.
			deleteCallNum(numbers.get(positon));
			numbers.remove(positon);
			adapter.notifyDataSetChanged();
			if (numbers.size() == 0) {
				imageButton.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		}
	};

}
