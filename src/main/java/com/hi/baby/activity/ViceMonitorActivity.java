/*
 * Shows the secondary guardian phone numbers of the current baby and lets the main guardian add or
 * delete them through HTTP requests. numberList holds the full stored list, with the main guardian
 * at index 0. tempNumberList is the same list without that entry and is what the ListView shows. A
 * click handler builds a request string and starts ModifyViceMonitorThread, which posts it,
 * updates numberList when the reply starts with SUCCESS, and hands the reply to mBaseHandler.
 * handleMessage then saves numberList to SharedPreferences, rebuilds the shown list and shows a
 * toast.
 */
package com.hi.baby.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpSendDataTask;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViceMonitorActivity extends BaseActivity implements
		HttpSendDataTask.CallBack, View.OnClickListener {
	private Context mContext;
	private Dialog dialog = null;
	private String mainMasterNum = null;
	private String babyAddr = null;
	private ArrayAdapter adapter;
	private int position;
	ListView listView = null;
	List<String> numberList,tempNumberList;
	PopupWindow popupWindow = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setTitle("副监护人列表");
		
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		

	    setContentView(R.layout.vice_list);
		final ListView listView = (ListView) findViewById(R.id.listView);
		tempNumberList = new ArrayList<String>();
		numberList = new ArrayList<String>();
		// Passing null as the default lets the next check tell when nothing has been stored yet.
		String[] numbers = Utils.getStringArray(getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE), Utils.PRE_KEY_MASTER, null);
		// In demo mode, or with nothing stored, both lists stay empty and the screen shows no
		// rows.
		if (BabyMainApplication.getInstance().isDemo() || numbers == null) {
		} else {
			 tempNumberList = new ArrayList<String>(Arrays.asList(numbers));
			 numberList = new ArrayList<String>(Arrays.asList(numbers));
			// 移除主监护人号码
			 tempNumberList.remove(0);
		}
		listView.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
		listView.setVerticalScrollBarEnabled(false);
		
		listView.setDividerHeight(1);
		listView.setDivider(getResources().getDrawable(R.drawable.line2));
		
		adapter = new ArrayAdapter<String>(this, 
				R.layout.popup_list_item, tempNumberList); 
                    				 
		listView.setAdapter(adapter);  
		
		listView.setDivider(getResources().getDrawable(R.drawable.baseline));
		
		listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

				View view = mLayoutInflater.inflate(R.layout.vice_monitor_popup_list_item, null);

				 
				Button btn_del = (Button)view.findViewById(R.id.btn); 
				// arg2 indexes tempNumberList, so the numberList index is one higher. For example,
				// with numberList [M, A, B] the screen shows [A, B], and tapping B gives arg2 = 1
				// and numberList.get(2) = B.
				position = arg2;
				popupWindow = new PopupWindow(mContext);  
				popupWindow.setContentView(view);
				popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
				popupWindow.setWidth(LayoutParams.MATCH_PARENT);
				popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg2));
				popupWindow.setFocusable(true);
				popupWindow.setTouchable(true);  
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(R.style.up_style);
				popupWindow.showAtLocation(listView, Gravity.BOTTOM, 0, popupWindow.getHeight());
				btn_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(popupWindow!=null&&popupWindow.isShowing()){
							popupWindow.dismiss();
						}
						if(BabyMainApplication.getInstance().isDemo())
						{
							popupWindow.dismiss();
						} 
						else
						{
						
							// Only a login whose address equals the main guardian number may
							// change the list.
							if (!Utils.getLoginAddr(mContext).equals(Utils.getBabyMainMaster(mContext))) {
								mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "当前不是主监护人登陆，无法修改副监护人").sendToTarget();
								return;
							}
							// The request is one comma-separated line: the command, 5.3.1, channel
							// id, user id, baby address, main guardian number and the number to
							// remove.
							String httpStr = "HFWAPK--DELGUARDIAN,5.3.1,"
									+ babyData.getChannelId() + ","
									+ babyData.getUserId() + "," + babyAddr + ","
									+ mainMasterNum + "," + numberList.get(position+1);
							new ModifyViceMonitorThread(httpStr, numberList
									.get(position+1), position+1).start();
						}
					}
				});
			}
		});
		// These are read after the listeners are attached, but the listeners only run on later
		// taps, so they see the filled values.
		mainMasterNum = Utils.getBabyMainMaster(mContext);
		babyAddr = Utils.getCurrentBabyAddr(mContext, Utils.getLoginAddr(mContext));
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_btn_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id)
		{
		case R.id.menu_add:
		
				// break skips the dialog, but the method still returns through
				// super.onOptionsItemSelected.
				if (!Utils.getLoginAddr(mContext).equals(Utils.getBabyMainMaster(mContext))) {
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "当前不是主监护人登陆，无法修改副监护人").sendToTarget();
					break;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  

				View view = mLayoutInflater.inflate(R.layout.dialog_edit, null); 
				builder.setView(view);
				// dialog is kept in a field so handleMessage can close it once the server reports
				// success.
				dialog = builder.create();
				final EditText edText = (EditText)view.findViewById(R.id.number);
				Button btn_ok = (Button)view.findViewById(R.id.btn_ok); 
				Button btn_cancel = (Button)view.findViewById(R.id.btn_cancel); 
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The input is checked for emptiness first and for phone-number format
						// second, and each failure shows its own toast.
						if (TextUtils.isEmpty(edText.getText())) {
							mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "副监护人号码不能为空").sendToTarget();
							return;
						} else if (!StringUtil.isMobleOrFixedNumner(edText
								.getText().toString())) {
							mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "号码格式不正确").sendToTarget();
							return;
						}
						String httpStr = "HFWAPK--ADDGUARDIAN,5.3.1,"
								+ babyData.getChannelId() + ","
								+ babyData.getUserId() + "," + babyAddr + ","
								+ mainMasterNum + "," + edText.getText().toString(); 
						
						if(BabyMainApplication.getInstance().isDemo())
						{
							dialog.dismiss();
						} 
						else
						{
							// The dialog stays open while the request runs, so after a failed
							// reply the user can correct the number.
							new ModifyViceMonitorThread(httpStr, edText
									.getText().toString()).start();
						}
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs one add or delete request off the UI thread and reports the result back through
	 * mBaseHandler.
	 */
	private class ModifyViceMonitorThread extends Thread{

		private String httpStr;
		private String viceNumber;
		private int position;
		
		public ModifyViceMonitorThread(String httpStr, String viceNumber){
			// Constructors run on the thread that creates them, here the click handlers, so the
			// progress dialog opens before the request starts. handleMessage closes it.
			showProgressDialog();
			this.httpStr = httpStr;
			this.viceNumber = viceNumber;
		}
		
		/**
		 * pos is an index into numberList, which already includes the +1 offset for the main
		 * guardian.
		 */
		public ModifyViceMonitorThread(String httpStr, String viceNumber, int pos){
			showProgressDialog();
			this.httpStr = httpStr;
			this.viceNumber = viceNumber;
			this.position = pos;
		}
		
		@Override
		public void run(){
			String result = null;
			try {
				result = HttpUtil.PostData(httpStr, Utils.getHttpUrl(mContext));
			} catch (Exception e) {
				// Exceptions are reported to CrashHandler and leave result null.
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				e.printStackTrace();
			}

			// A failed or thrown request reaches the handler as EVENT_ERR with no reply text.
			if(result == null){
				mBaseHandler.obtainMessage(Utils.EVENT_ERR, result).sendToTarget();
			}else if (httpStr.startsWith("HFWAPK--DELGUARDIAN")) { // 删除副监护人
				if (result.startsWith("SUCCESS")) {
					// position is an int, so this removes by index, not by value.
					numberList.remove(position);
				}
				mBaseHandler.obtainMessage(Utils.HANDLER_DEL_VICE_MONITOR, result).sendToTarget();
			} else { // 添加副监护人
				if (result.startsWith("SUCCESS")) {
					// The first successful add to an empty list puts the main guardian in front,
					// because handleMessage drops entry 0 when it rebuilds the shown list.
					if (numberList.isEmpty()) {
						numberList.add(mainMasterNum); // entry 0 is the main guardian
					}
					numberList.add(viceNumber);
				}
				mBaseHandler.obtainMessage(Utils.HANDLER_ADD_VICE_MONITOR, result).sendToTarget();
			}
			
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A null obj, as sent for EVENT_ERR, becomes "", so the SUCCESS check below fails and
		// nothing is saved.
		String result = msg.obj == null ? "" : msg.obj.toString();
		closeProgressDailog();
		// Any SUCCESS reply, for add or delete, saves the whole numberList and rebuilds
		// tempNumberList from it minus entry 0. notifyDataSetChanged then redraws the rows.
		if (result.startsWith("SUCCESS")) {
			SharedPreferences sp = mContext.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor me;
			me = sp.edit();
			Utils.putStringList(me, Utils.PRE_KEY_MASTER, numberList);
			me.commit();
			tempNumberList.clear();
			tempNumberList.addAll(numberList);
			tempNumberList.remove(0);
			adapter.notifyDataSetChanged();
	}
		switch (msg.what) {
		case Utils.EVENT_ERR:

			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.error1)).sendToTarget();
			break;
		case Utils.HANDLER_DEL_VICE_MONITOR:
			if (result.startsWith("SUCCESS")) {

				if (dialog != null && dialog.isShowing() && !ViceMonitorActivity.this.isFinishing()) {
					dialog.dismiss();
				}
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.del_vice_monitor_success)).sendToTarget();
				// A size of 1 means only the main guardian remains.
				if (numberList.size() == 1) {
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "副监护人数量为0").sendToTarget();
				}
			} else {
				// Failure replies are shown after their first colon, or whole without one.
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, result.substring(result.indexOf(":") + 1)).sendToTarget();
			}
			break;
		case Utils.HANDLER_ADD_VICE_MONITOR:
			if (result.startsWith("SUCCESS")) {

				if (dialog != null && dialog.isShowing() && !ViceMonitorActivity.this.isFinishing()) {
					dialog.dismiss();
				}
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.add_vice_monitor_success)).sendToTarget();
			} else {
				// Uses the same colon trimming as the delete branch. For example, "FAIL:exists" is
				// shown as "exists".
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, result.substring(result.indexOf(":") + 1)).sendToTarget();
			}
			break;

		}
		return super.handleMessage(msg);
	}

	/**
	 * Binds the ListView to a new empty list, so it shows no rows.
	 */
	private void initModifyView() {
		ArrayList<String> nameList = new ArrayList<String>();
		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
		listView.setAdapter(new ArrayAdapter<String>(ViceMonitorActivity.this,
				R.layout.popup_list_item, nameList));
		listView.setDivider(getResources().getDrawable(R.drawable.baseline));
	}

	/**
	 * Left empty: nothing in this screen saves or deletes database data here.
	 */
	@Override
	public void dbSaveData() {

	}

	@Override
	public void dbDelData() {

	}

	@Override
	public void setResultText(String result, boolean bSuccess) {

	}

	@Override
	public void onClick(View arg0) {
		// Any clicked view other than btn_next closes the screen.
		if (arg0.getId() != R.id.btn_next){
			finish();
		}
	}
}
