/*
 * Shows a conversation-style list of feedback messages and replies, parsed from a JSON array
 * passed in the launching intent's "data" extra. initListView fills contentArray through
 * dealWithJson before attaching MyListAdapter, which reads that same list for every row. The
 * refresh menu item posts a QUERYFEEDBACK request. On success, dealWithResult checks the status
 * and, if content is present, reparses it into contentArray and notifies the adapter so the list
 * redraws. The progress dialog shown on refresh is closed by either HTTP callback or by onStop.
 */
package com.hi.baby.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.asyncHttp.AsyncHttpHelper;
import com.hi.baby.asyncHttp.AsyncHttpHelperInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedListActivity extends BaseActivity {
	/**
	 * Backing list shared by dealWithJson, which rebuilds it, and MyListAdapter, which reads it.
	 */
	private ArrayList<ReplyFeedbackDto> contentArray;
	/**
	 * Written only inside getView and recomputed from the previous row each time, so it carries
	 * nothing between rows.
	 */
	private String lastTime = null;
	private MyListAdapter adapter;
	private String endUrl = "/jsonhttp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("反馈信息");
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_title_bg));

		setContentView(R.layout.vice_list);
		initListView();
	}
	
	private void initListView() {
		Intent intent = getIntent();
		String feedBackData = intent.getStringExtra("data");
		// The list is created before parsing and before the adapter is built, so the adapter never
		// sees a null list even if the extra fails to parse.
		contentArray = new ArrayList<UserFeedListActivity.ReplyFeedbackDto>();
		dealWithJson(feedBackData);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setSelector(getResources().getDrawable(R.drawable.setting_title_bg));
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
	}
	
	private void dealWithJson(String feedBackData) {
		// Clearing first makes each call replace the rows instead of appending, so a refresh does
		// not duplicate entries. If parsing fails midway, rows added before the bad element stay
		// and the rest are dropped. Each element needs content, flag and time, or getString
		// throws.
		contentArray.clear();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(feedBackData);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = jsonArray.getJSONObject(i);
				ReplyFeedbackDto entity = new ReplyFeedbackDto();
				entity.setContent(itemJson.getString("content"));
				entity.setFlag(itemJson.getString("flag"));
				entity.setTime(itemJson.getString("time"));
				contentArray.add(entity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh_btn_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		if (item.getItemId() == R.id.menu_refesh) {
			// The dialog opened here is closed in onHttpSuccess or onHttpFailure.
			showProgressDialog();
			getFeedData();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private String getHttpHeader() {
		String http = Utils.getHttpUrl(this);
		return http.substring(0, http.lastIndexOf("http") - 1);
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
			// The whole JSON text is URL-encoded and sent as the body; if encoding throws,
			// jsonEntity stays null and is still passed on.
			String encoderJson = URLEncoder.encode(httpContent, "UTF-8");
			jsonEntity = new StringEntity(encoderJson);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		new AsyncHttpHelper().AsyncHttpPostJson(UserFeedListActivity.this, url, jsonEntity, new AsyncHttpHelperInterface() {
			
			@Override
			public void onHttpStart() {
			}
			
			@Override
			public void onHttpSuccess(int resultCode, String result) {
				Log.v("Baby", "onHttpSuccess result " + result);
				closeProgressDailog();
				try {
					// A malformed reply, or one missing status or cause, ends here with only a
					// logged stack trace, leaving the list unchanged.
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
	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the dialog when the screen leaves the foreground, so it does not stay open if the
		// reply comes late or never.
		closeProgressDailog();
	}
	
	private void dealWithResult(String result) throws JSONException {
		if (TextUtils.isEmpty(result)) {
			showHintDialog("暂时无反馈信息");
		} else {
			JSONObject jsonObject = new JSONObject(result);
			// Both status and cause are read with getString, so a reply lacking either throws even
			// when it reports success.
			String status = jsonObject.getString("status");
			String cause = jsonObject.getString("cause");
			// Only the exact status "Fail" is an error. Known causes map to fixed messages, and
			// any other cause text is shown as-is.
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
					// The content field holds the same JSON array format as the intent extra, so
					// it goes through the same parser.
					dealWithJson(content);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return contentArray.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return contentArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.feedback_list_item, parent, false);
			}

			TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			TextView clientView = (TextView) convertView.findViewById(R.id.tvClient);
			TextView serverView = (TextView) convertView.findViewById(R.id.tvServer);
			ReplyFeedbackDto itemObject = contentArray.get(position);
			// The time header shows only when this row's time differs from the row above, in
			// whatever order the rows are bound.
			lastTime = position > 0 ? contentArray.get(position - 1).getTime() : null;
			// Example: times A, A, B give a header on rows 0 and 2 only. Row 0 always shows its
			// header because lastTime is null there.
			if (TextUtils.isEmpty(lastTime) || !itemObject.getTime().equals(lastTime)) {
				lastTime = itemObject.getTime();
				tvTime.setText(lastTime);
				tvTime.setVisibility(View.VISIBLE);
			} else {
				tvTime.setVisibility(View.GONE);
			}
			// Flag "0" marks a message from the user, shown in the client view; any other flag is
			// treated as a reply and shown in the server view. Both views are set each time
			// because convertView may be a recycled row showing the opposite side.
			if (itemObject.getFlag().equals("0")) {
				clientView.setText(itemObject.getContent());
				serverView.setVisibility(View.GONE);
				clientView.setVisibility(View.VISIBLE);
			} else {
				serverView.setText(itemObject.getContent());
				serverView.setVisibility(View.VISIBLE);
				clientView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * Holder for one message: the sender flag, the text, and the time string used both for display
	 * and for grouping headers.
	 */
	public class ReplyFeedbackDto {
		private String flag;
		private String content;
		private String time;

		public String getFlag() {
			return flag;
		}

		public void setFlag(String flag) {
			this.flag = flag;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}
}
