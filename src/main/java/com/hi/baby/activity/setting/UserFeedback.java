/*
 * Lets the user type and submit feedback, and fetch earlier feedback to view in
 * UserFeedListActivity. A submit goes from onClick through checkData to updateData on a new
 * thread. updateData posts a comma-separated text line and reports back through mBaseHandler, so
 * handleMessage runs the UI steps and closes the progress dialog. The history query from the menu
 * is sent asynchronously as URL-encoded JSON. A non-empty content field is forwarded as the "data"
 * extra that UserFeedListActivity parses as a JSON array. In demo mode, clicks stop after the base
 * handling.
 */
package com.hi.baby.activity.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.asyncHttp.AsyncHttpHelper;
import com.hi.baby.asyncHttp.AsyncHttpHelperInterface;
import com.hi.baby.http.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedback extends BaseUIActivity {

	private EditText content;
	private String endUrl = "/jsonhttp";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addToMainContainer(R.layout.user_feedback);
		setTitle(R.string.user_feedback); 
		initview();
	}
	
	private void initview(){
		
		content = (EditText)findViewById(R.id.content);
    	content.setTextKeepState(content.getText());
    	setupFunctionButton(getString(R.string.commit), null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feedback_btn_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle presses on the action bar items
		if (item.getItemId() == R.id.menu_feeback) {
			// Closed again by the HTTP callbacks in getFeedData.
			showProgressDialog();
			getFeedData();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// The base class handles the click before the demo check, so only the submit logic below
		// is skipped in demo mode.
		super.onClick(v);                        
		if(true == BabyMainApplication.getInstance().isDemo())
		{return;}
	
		switch(viewId)
		{
		case R.id.btn_update:
			if (checkData()) {
				showProgressDialog(R.string.handler_waiting);
				// The network call in updateData blocks, so it runs off the UI thread; its outcome
				// reaches the UI only through the handler message.
				new Thread(new Runnable() {
					@Override
					public void run() 
					{ 
						updateData();
					}
				}).start();
			}
			break;
		}  
	}
	
	private String getHttpHeader() {
		String http = Utils.getHttpUrl(this);
		// Same trimming as in UserFeedListActivity: everything before the character preceding the
		// last "http". A URL whose only "http" is at index 0 makes substring throw.
		return http.substring(0, http.lastIndexOf("http") - 1);
	}
	
	private void updateData() {
		String httpContent = packAddHttpContent();
		// Submission uses the full configured URL, unlike the query, which uses the trimmed base
		// plus endUrl.
		String url = Utils.getHttpUrl(UserFeedback.this);
		String result = HttpUtil.PostData(httpContent, url);
		// Only a non-null reply beginning with "SUCCESS" counts as success; a null or any other
		// reply is reported as failure.
		if (result != null && result.startsWith("SUCCESS"))
			mBaseHandler.obtainMessage(Utils.HTTP_RET_USER_FEEDBACK_SUCCESS).sendToTarget();
		else
			mBaseHandler.obtainMessage(Utils.HTTP_RET_USER_FEEDBACK_FAILURE).sendToTarget();
	}
	
	private void getFeedData() {
		String url = getHttpHeader() + endUrl;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", "QUERYFEEDBACK");
			jsonObject.put("protocalversion", "4.3");
			jsonObject.put("channelid", babyData.getChannelId());
			jsonObject.put("userid", babyData.getUserId());
			jsonObject.put("loginuser", Utils.getLoginAddr(this));
			jsonObject.put("terminalphonenum", Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)));
			jsonObject.put("starttime", "2000-01-01 00:00:00");
			jsonObject.put("endtime", "2099-01-01 23:59:59");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String httpContent = jsonObject.toString();
		StringEntity jsonEntity = null;
		try {
			String encoderJson = URLEncoder.encode(httpContent, "UTF-8");
			jsonEntity = new StringEntity(encoderJson);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		new AsyncHttpHelper().AsyncHttpPostJson(UserFeedback.this, url, jsonEntity, new AsyncHttpHelperInterface() {
			
			@Override
			public void onHttpStart() {
			}
			
			@Override
			public void onHttpSuccess(int resultCode, String result) {
				Log.v("Baby", "onHttpSuccess result " + result);
				closeProgressDailog();
				try {
					dealWithResult(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onHttpFinish() {
			}
			
			@Override
			public void onHttpFailure(String reason) {
				Log.v("Baby", "onHttpFailure " + reason);
				closeProgressDailog();
				showHintDialog(R.string.error1);
			}
		});
	}

	private void dealWithResult(String result) throws JSONException {
		if (TextUtils.isEmpty(result)) {
			showHintDialog("暂时无反馈信息");
		} else {
			JSONObject jsonObject = new JSONObject(result);
			String status = jsonObject.getString("status");
			// A reply missing status or cause throws here, and the exception is only logged by
			// onHttpSuccess.
			String cause = jsonObject.getString("cause");
			if (status.equals("Fail")) {
				if (cause.equals("Command Invalid"))
					showHintDialog("指令不合法");
				else if (cause.equals("TerminalPhoneNum Invalid"))
					showHintDialog("儿童机号码不合法");
				else if (cause.equals("Time Invalid"))
					showHintDialog(R.string.time_invalid);
				else if (cause.equals("User UnReg"))
					showHintDialog(R.string.error3);
				else
					showHintDialog(cause);
			} else {
				String content = jsonObject.getString("content");
				if (TextUtils.isEmpty(content)) {
					showHintDialog("暂时无反馈信息");
				} else {
					// The raw content string is handed over unparsed; UserFeedListActivity parses
					// it with the same JSON-array reader it uses on refresh.
					Intent intent = new Intent(this, UserFeedListActivity.class);
					intent.putExtra("data", content);
					startActivity(intent);
				}
			}
		}
	}
	
	//显示结果
	public boolean handleMessage(Message msg)
	{
		super.handleMessage(msg);
		
		// Every message closes the progress dialog, including ones this switch does not handle,
		// and true is returned for all.
		closeProgressDailog();
		
		switch(msg.what)
		{
		case Utils.HTTP_RET_USER_FEEDBACK_SUCCESS:
			Toast.makeText(this, R.string.user_feedback_success, Toast.LENGTH_SHORT).show();
			break;
			
		case Utils.HTTP_RET_USER_FEEDBACK_FAILURE:
			showHintDialog(R.string.user_feedback_error);
			break;
		}
		return true;
	}
	
	private boolean checkData() {
		boolean ret = false;
		// Input must be non-empty after trimming and free of emoji; only then does this return
		// true.
		if (TextUtils.isEmpty(content.getText().toString().trim())) {
			showHintDialog(R.string.content_empty);
		} else {
			ret = true;
			String text = content.getText().toString().trim();
			if (Utils.containsEmoji(text)) {
				ret = false;
				showHintDialog(R.string.content_err);
			}
		}
		return ret;
	}
	
    private String packAddHttpContent()
    {
    	String httpContent = new String();
    	
    	try{
    		// Six comma-separated fields, then the feedback text after the semicolon. The text is
    		// taken untrimmed here, though checkData tested the trimmed form.
    		String format = "HFWAPK--USERFEEDBACK,%s,%s,%s,%s,%s,%s;%s";
    		String appVersionName = Utils.getAppVersionName(this);
    		String appName = this.getString(R.string.app_name);
    		int selectType = 0;
    		httpContent = String.format(format, 
					babyAddr,
					Build.MODEL, 
					appName, 
					appVersionName, 
					"5.3.1",
					selectType,
					content.getText().toString());
    	}catch(Exception e)
    	{
    	}
    	
    	// If String.format throws, the catch leaves httpContent as the empty string created above,
    	// and that is what gets posted.
    	return httpContent;
    }
}
