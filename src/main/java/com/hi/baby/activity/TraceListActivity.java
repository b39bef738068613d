/*
 * Lists the stored track points from babyData newest first and fills in missing street addresses
 * by reverse geocoding. refreshAddr gives each point with an empty address a GeoCoder search, with
 * the point as result listener and this screen as its callback. The point reports back through
 * updateTracePoint, which writes it into babyData and posts message 7 so that handleMessage
 * redraws the list. The first round of lookups runs on a timer thread at start-up. The refresh
 * menu item starts another round behind a progress dialog that a 30 second timer closes if no
 * reply ends it first.
 */
package com.hi.baby.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.http.HttpSendDataTask;
import com.hi.baby.model.TracePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 宝贝行踪列表界面
 */

public class TraceListActivity extends BaseActivity implements View.OnClickListener, HttpSendDataTask.CallBack, TracePoint.CallBack {
	private ArrayList<TracePoint> traceList;
	private List<String> addrList;
	private MyListAdapter adapter;
	/**
	 * Fallback timer for the refresh dialog, created on demand; onStop and every updateTracePoint
	 * cancel it and set it to null.
	 */
	private Timer timer;
	private Timer addrTimer;
	private volatile Looper addrLooper;
	/**
	 * getIndex value of the last point queued for lookup; only the reply for that point closes the
	 * progress dialog.
	 */
	private int lastSearchIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.guiji_list));
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));
		setContentView(R.layout.vice_list);

		initListView();
		
		// The delay lets the view set up before lookups start. The timer thread gets its own
		// Looper because it calls refreshAddr, which starts geocoder searches, and Looper.loop
		// then keeps this thread alive so work posted to it can run, until onDestroy quits it.
		addrTimer = new Timer();
		addrTimer.schedule(new TimerTask() {
		@Override
		public void run() 
		{
		   Looper.prepare(); 
		   addrLooper = Looper.myLooper();
		   refreshAddr();
		   Looper.loop();
		   };
		},300);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The first lookups end with the screen: a start still pending is dropped, and quitting the
		// looper lets the timer thread end.
		addrTimer.cancel();
		if (addrLooper != null) {
			addrLooper.quit();
		}
	}

	@Override
	public void setResultText(String result, boolean isError) {

	}

	@Override
	public void dbSaveData() {
	}

	@Override
	public void dbDelData() {
	}

	@Override
	public void onClick(View view) {		
	}

	private void initListView() {
		ListView listview = (ListView) findViewById(R.id.listView);
		traceList = babyData.getRecordList();
		addrList = new ArrayList<String>();
		for (int i = 0; i < traceList.size(); i++) {
			addrList.add(traceList.get(i).getAddr());
		}
		listview.setSelector(getResources().getDrawable(
				R.drawable.setting_title_bg));
		listview.setVerticalScrollBarEnabled(false);
		listview.setDividerHeight(1);
		listview.setDivider(getResources().getDrawable(R.drawable.line2));
		adapter = new MyListAdapter(this);
		listview.setAdapter(adapter);
		listview.setDivider(getResources().getDrawable(R.drawable.baseline));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(TraceListActivity.this,
						Map2Activity.class);
				intent.setAction("chakan_trace_point");
				// Rows are mirrored against the list, so with 5 points, row 0 opens index 4, the
				// last stored point.
				intent.putExtra("point_index",
						traceList.size() - position - 1);
				startActivity(intent);
			}

		});
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		/**
		 * With false the ListView asks isEnabled for each row, and BaseAdapter's default reports
		 * every row enabled, so clicks still reach the listener.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		public int getCount() {
			return traceList.size();
		}

		public Object getItem(int position) {
			return traceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The row shows the number size - position and the point at
		 * the mirrored index, so with 3 points row 0 is labelled 3 and shows the last point's time
		 * and address on two lines.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.trace_list_item, parent, false);
			}

			TextView index_view = (TextView) view.findViewById(R.id.index_view);
			index_view.setText(String.valueOf(traceList.size() - position));

			TextView txt_view = (TextView) view.findViewById(R.id.txt_view);
			String string = traceList.get(traceList.size() - position - 1)
					.getTime()
					+ "\n"
					+ traceList.get(traceList.size() - position - 1).getAddr();
			txt_view.setText(string);

			return view;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);	
		// Message 7 is posted by updateTracePoint after an address arrives; the adapter then
		// rereads traceList.
		if (msg.what == Utils.HANDLER_SHOW_MSG) {
			showHintDialog(msg.obj.toString());
		}
		else if (msg.what == 7) {	
			adapter.notifyDataSetChanged();
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen closes the dialog and drops the pending 30 second close; searches
		// already started are not stopped here.
		closeProgressDailog();

		if (timer != null) {
			timer.cancel();
			timer = null;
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
		int id = item.getItemId();

		switch (id) {
		case R.id.menu_refesh: {
			showProgressDialog(R.string.refresh_wait);
			// An existing timer is reused, so a second refresh adds another 30 second task to the
			// same timer.
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isShowingProgressDialog()) {
						closeProgressDailog();
					}
				}
			}, 30 * 1000);

			refreshAddr();

			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every point gets the callback and listener wired, but only points with an empty address are
	 * searched. lastSearchIndex ends on the last such point in list order; if none is empty it
	 * keeps its earlier value, no reply comes, and only the timer closes the dialog.
	 */
	private void refreshAddr() {
		for (int i = 0; i < traceList.size(); i++) {
			TracePoint tracePoint = traceList.get(i);
			
			tracePoint.setCallBack(this);
			if(tracePoint.mMKSearch == null){
				tracePoint.mMKSearch = GeoCoder.newInstance();
			}
			tracePoint.mMKSearch.setOnGetGeoCodeResultListener(tracePoint);
			LatLng ptCenter = new LatLng(tracePoint.getLatitude(), tracePoint.getLongitude());
			if (TextUtils.isEmpty(tracePoint.getAddr())) {
				tracePoint.mMKSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
				lastSearchIndex = tracePoint.getIndex();
			}
		}
	}

	//更新查询到的某一个轨迹点地址
	public void updateTracePoint(TracePoint updatedPoint) {		
		ArrayList<TracePoint> tracePointList = babyData.getRecordList();
		for(int i=0; i<tracePointList.size(); i++)
		{
			TracePoint tracePoint = tracePointList.get(i);
			if (updatedPoint.getIndex() == tracePoint.getIndex()) {
				tracePointList.set(i, updatedPoint);
				break;
			}
		}
		babyData.setRecordList(tracePointList);
		if (updatedPoint.getIndex() == lastSearchIndex) {
			closeProgressDailog();
		}
		if (timer != null)
		{
			timer.cancel();
			timer = null;	
		}
		mBaseHandler.obtainMessage(7).sendToTarget();
	}
}
