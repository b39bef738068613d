/*
 * Lets the user browse, search and download offline city maps and manage the maps already stored,
 * all through the shared MKOfflineMap instance mOffline. initView builds one flat record list and
 * a childMap that links a province's cityID to its child cities. The list holds a hot-city header,
 * the hot cities, a nationwide header, then every offline city. MyExpandableListAdapter and the
 * group-click handlers read both structures to show a two-level list, and typing in the search box
 * swaps in a new adapter over either all records or the search results. Every start, pause or
 * remove goes through mOffline, then updateView re-reads the download list that LocalMapAdapter
 * shows.
 */
package com.hi.baby.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.setting.CustomDialog;
import com.hi.baby.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends BaseActivity implements MKOfflineMapListener {
	private MKOfflineMap mOffline = null;
	private MapView mMapView = null;

	private EditText searchCity;// 搜索城市
	private ExpandableListView cityList;
	private TextView cidView; // 城市ID
	/**
	 * Position of the one group opened by the click handlers, or -1 when none is open; it is reset
	 * whenever the list gets a new adapter, because old positions no longer apply.
	 */
	private int expandedGroup = -1;

	/**
	 * Snapshot of mOffline.getAllUpdateInfo(); initView and updateView replace a null result with
	 * an empty list, so LocalMapAdapter can call size() directly.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private LocalMapAdapter localMapAdapter = null;
	private ArrayList<MKOLSearchRecord> allRecords; // 所有城市列表
	private ArrayList<String> groupList; // 一级菜单list
	/**
	 * Holds entries only for cities whose childCities is non-null, keyed by
	 * String.valueOf(cityID); a missing key means the row has no second level.
	 */
	private HashMap<String, Object> childMap;// 二级列表map
	/**
	 * Records behind the adapter that the watcher installs; group clicks after a text change index
	 * into this list, so it must match that adapter position for position.
	 */
	private ArrayList<MKOLSearchRecord> selectRecords;

	private CustomDialog dialog;

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s)) {// 空字符串，展示全部城市

				MyExpandableListAdapter adapter = new MyExpandableListAdapter(
						OfflineMap.this);
				cityList.setAdapter(adapter);
				// Makes later group clicks index the same list that the one-argument adapter
				// shows, since that constructor also uses allRecords.
				selectRecords = allRecords;

			} else {// 展示搜索结果
				// The result may be null; the adapter then reports zero groups.
				selectRecords = mOffline.searchCity(searchCity.getText()
						.toString());
				MyExpandableListAdapter adapter = new MyExpandableListAdapter(
						OfflineMap.this, selectRecords);
				cityList.setAdapter(adapter);
			}
			expandedGroup = -1;// 新的列表没有展开的group

			// A new listener is set on every text change so that it reads selectRecords, while the
			// listener set in initView reads allRecords.
			cityList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Header rows and cities without children have no childMap entry, so a click
					// on them changes nothing; returning true in every case stops the list's own
					// expand handling, leaving this code the only thing that toggles groups.
					if (childMap.get(String.valueOf(selectRecords.get(
							groupPosition).cityID)) != null) {
						// expandedGroup holds the index of the single expanded group, or -1 when none is
						// open. At most one group is ever expanded by this handler.
						if (expandedGroup == -1) {
							// 展开被选的group
							cityList.expandGroup(groupPosition);
							// 设置被选中的group置于顶端
							cityList.setSelectedGroup(groupPosition);
							expandedGroup = groupPosition;
						} else if (expandedGroup == groupPosition) {
							// 収缩被选中的group
							cityList.collapseGroup(expandedGroup);
							expandedGroup = -1;
						} else {
							// 収缩之前展开的group，展开并选中点击的group
							cityList.collapseGroup(expandedGroup);
							cityList.expandGroup(groupPosition);
							cityList.setSelectedGroup(groupPosition);
							expandedGroup = groupPosition;
						}
					}

					return true;
				}

			});
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * 扩展的BaseExpandableListAdapter用来支持显示二级列表
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		// 这里用到的LayoutInflater的作用是把一个Xml转成View对象，
		// 注意LayoutInflater.from()其实是调用了from(context.
		// getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		private Context context;
		private LayoutInflater inflater;
		/**
		 * May be null when a search returns null; getGroup and getGroupCount check for this.
		 */
		private ArrayList<MKOLSearchRecord> recordList = null;

		public MyExpandableListAdapter(Context context) {
			this.context = context;
			recordList = allRecords;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public MyExpandableListAdapter(Context context,
				ArrayList<MKOLSearchRecord> recordList) {
			this.context = context;
			this.recordList = recordList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// 返回一级列表的名称
		@Override
		public Object getGroup(int groupPosition) {
			return recordList != null ? recordList.get(groupPosition).cityName
					: null;
		}

		// 返回二级列表中的子项
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// childMap stores values as Object, so this cast depends on initView only putting
			// childCities lists into it.
			ArrayList<MKOLSearchRecord> singleList = (ArrayList<MKOLSearchRecord>) childMap
					.get(String
							.valueOf(recordList.get(groupPosition).cityID));
			return singleList != null ? singleList.get(childPosition) : null;
		}

		// 返回二级列表中的子选项个数
		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<MKOLSearchRecord> singleList = (ArrayList<MKOLSearchRecord>) childMap
					.get(String
							.valueOf(recordList.get(groupPosition).cityID));
			// Returns 0 for headers and leaf cities, so those groups never expand.
			return singleList != null ? singleList.size() : 0;
		}

		// 返回一级列表的个数
		@Override
		public int getGroupCount() {
			return recordList != null ? recordList.size() : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			MKOLSearchRecord record = recordList.get(groupPosition);
			View rowView;
			// Header rows are recognized by name, matching the two synthetic records that initView
			// inserts.
			if ("热门城市".equals(record.cityName.toString())
					|| "全国".equals(record.cityName.toString())) {
				// 创建一级标题
				rowView = inflater.inflate(
						R.layout.offline_list_item_txt, parent, false);

				TextView textTitle = (TextView) rowView
						.findViewById(R.id.tv_title);
				textTitle.setText(record.cityName.toString());

				return rowView;
			} else {
				// 创建一级列表
				ArrayList<MKOLSearchRecord> childList = (ArrayList<MKOLSearchRecord>) childMap
						.get(String.valueOf(record.cityID));
				// A province with children gets the expandable layout, with an up or down arrow
				// chosen by isExpanded; any other city row is built by getGenericView, just like a
				// child row.
				if (childList != null && childList.size() > 0) {
					rowView = inflater.inflate(
							R.layout.offline_list_group_item, parent, false);
					TextView textView = (TextView) rowView
							.findViewById(R.id.province_name);

					textView.setText(record.cityName.toString());
					// 设置一级列表图标
					ImageView imageExpand = (ImageView) rowView
							.findViewById(R.id.image_expand);
					if (isExpanded) {
						imageExpand.setImageResource(R.drawable.offline_up);
					} else {
						imageExpand.setImageResource(R.drawable.offline_down);
					}

				} else {
					// 当没有二级列表时，创建
					rowView = getGenericView(parent, record);
				}
			}
			return rowView;
		}

		/**
		 * @param parent
		 * @param record
		 * @return 创建一个RelativeLayout，并向其中填充数据 用来填充一级和二级列表中的绑定数据
		 */
		public View getGenericView(ViewGroup parent,
				final MKOLSearchRecord record) {
			// Builds each downloadable row, leaf groups and children alike, showing the name, the
			// formatted size and a download icon that reflects the state mOffline currently
			// reports for record.cityID.
			View rowView = inflater.inflate(
					R.layout.offline_list_item, parent, false);

			TextView tvTitle = (TextView) rowView.findViewById(R.id.city_name);
			TextView tvInfo = (TextView) rowView.findViewById(R.id.city_size);
			tvTitle.setText(record.cityName.toString());
			tvInfo.setText(formatDataSize(record.size));

			// 设置图片资源
			final ImageView imageDownload = (ImageView) rowView
					.findViewById(R.id.image_download);
			MKOLUpdateElement e = mOffline.getUpdateInfo(record.cityID);

			// Only "no record", UNDEFINED and DOWNLOADING change the icon; any other state keeps
			// the layout's default image.
			if (e == null || e.status == MKOLUpdateElement.UNDEFINED) {
				imageDownload.setImageResource(R.drawable.download);

			} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
				imageDownload.setImageResource(R.drawable.download_press);
			}

			// 设置下载图标监听
			imageDownload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					MKOLUpdateElement e = mOffline.getUpdateInfo(record.cityID);

					// A tap during a download does nothing; otherwise the download starts and the
					// state is read again to set the icon.
					if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
						mOffline.start(record.cityID);
						e = mOffline.getUpdateInfo(record.cityID);

						if (e.status == MKOLUpdateElement.DOWNLOADING) {
							imageDownload
									.setImageResource(R.drawable.download_press);
						}

						// Hides the keyboard, switches to the downloaded-maps tab and refreshes it
						// so the new entry shows up there.
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(getCurrentFocus()
								.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						clickLocalMapListButton(null);
						Toast.makeText(context, "开始下载离线地图  " + record.cityName,
								Toast.LENGTH_SHORT).show();
						updateView();
					}
				}
			});

			return rowView;
		}

		// 返回二级列表中的ID
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 返回二级列表中的每一项的View对象
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;
			ArrayList<MKOLSearchRecord> singleList = (ArrayList<MKOLSearchRecord>) childMap
					.get(String
							.valueOf(recordList.get(groupPosition).cityID));
			if (singleList != null) {
				// Child rows reuse getGenericView, so a child city looks and acts like a leaf
				// group row.
				view = getGenericView(parent, singleList.get(childPosition));
			}
			return view;
		}

		// 返回一级列表的ID
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Flat, single-level version of the same header and city rows, built over the record list
	 * passed in.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<MKOLSearchRecord> listRecords;

		public ListViewAdapter(Context context,
				ArrayList<MKOLSearchRecord> listRecords) {
			this.context = context;
			this.listRecords = listRecords;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the record.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MKOLSearchRecord record = listRecords.get(position);
			View rowView;
			if ("热门城市".equals(record.cityName.toString())
					|| "全国".equals(record.cityName.toString())) {
				// 创建标题
				rowView = inflater.inflate(
						R.layout.offline_list_item_txt, parent, false);

				TextView textTitle = (TextView) rowView
						.findViewById(R.id.tv_title);
				textTitle.setText(record.cityName.toString());

				return rowView;
			} else {
				rowView = inflater.inflate(
						R.layout.offline_list_item, parent, false);

				TextView tvTitle = (TextView) rowView
						.findViewById(R.id.city_name);
				TextView tvInfo = (TextView) rowView
						.findViewById(R.id.city_size);
				tvTitle.setText(record.cityName.toString());
				tvInfo.setText(formatDataSize(record.size));

				// 设置图片资源
				final ImageView imageDownload = (ImageView) rowView
						.findViewById(R.id.image_download);
				MKOLUpdateElement e = mOffline.getUpdateInfo(record.cityID);

				if (e == null || e.status == MKOLUpdateElement.UNDEFINED) {
					imageDownload.setImageResource(R.drawable.download);

				} else if (e.status == MKOLUpdateElement.DOWNLOADING) {
					imageDownload.setImageResource(R.drawable.download_press);
				}

				// 设置下载图标监听
				imageDownload.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						MKOLUpdateElement e = mOffline
								.getUpdateInfo(record.cityID);

						if (e == null
								|| e.status != MKOLUpdateElement.DOWNLOADING) {
							mOffline.start(record.cityID);
							e = mOffline.getUpdateInfo(record.cityID);

							if (e.status == MKOLUpdateElement.DOWNLOADING) {
								LogUtil.log("e.status " + e.status);
								imageDownload
										.setImageResource(R.drawable.download_press);
							}
							// Unlike the expandable adapter's handler, this one leaves the
							// keyboard open and shows the cityID in the toast instead of the name.
							clickLocalMapListButton(null);
							Toast.makeText(
									context,
									"开始下载离线地图 cityID" + record.cityID,
									Toast.LENGTH_SHORT).show();
							updateView();
						}
					}
				});
			}
			return rowView;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_back));
		setContentView(R.layout.activity_offline);
		// Created here so that its lifecycle calls can be passed on in onPause, onResume and
		// onDestroy.
		mMapView = new MapView(this);
		// 离线地图相关维护函数
		mOffline = new MKOfflineMap();
		// Must run before initView, which asks mOffline for hot cities, offline cities and update
		// info.
		mOffline.init(this);
		initView();

	}

	private void initView() {
		searchCity = (EditText) findViewById(R.id.search_city);
		cidView = (TextView) findViewById(R.id.cityid);
		searchCity.addTextChangedListener(watcher);

		groupList = new ArrayList<String>();
		childMap = new HashMap<String, Object>();
		allRecords = new ArrayList<MKOLSearchRecord>();

		// Synthetic header: only cityName is set, and row builders recognize it by that name.
		MKOLSearchRecord hotCityHeader = new MKOLSearchRecord();
		hotCityHeader.cityName = "热门城市";
		allRecords.add(hotCityHeader);

		cityList = (ExpandableListView) findViewById(R.id.citylist);
		// Removes the default group arrow, since getGroupView draws its own.
		cityList.setGroupIndicator(null);
		cityList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (childMap.get(String.valueOf(allRecords
						.get(groupPosition).cityID)) != null) {
					if (expandedGroup == -1) {
						// 展开被选的group
						cityList.expandGroup(groupPosition);
						// 设置被选中的group置于顶端
						cityList.setSelectedGroup(groupPosition);
						expandedGroup = groupPosition;
					} else if (expandedGroup == groupPosition) {
						// 収缩被选中的group
						cityList.collapseGroup(expandedGroup);
						expandedGroup = -1;
					} else {
						// 収缩之前展开的group，展开并选中点击的group
						cityList.collapseGroup(expandedGroup);
						cityList.expandGroup(groupPosition);
						cityList.setSelectedGroup(groupPosition);
						expandedGroup = groupPosition;
					}
				}
				return true;
			}

		});

		ArrayList<MKOLSearchRecord> hotCities = mOffline.getHotCityList();
		// A null list is skipped, so both headers still appear.
		if (hotCities != null) {
			for (MKOLSearchRecord r : hotCities) {
				allRecords.add(r);
			}
		}

		MKOLSearchRecord nationwideHeader = new MKOLSearchRecord();
		nationwideHeader.cityName = "全国";
		allRecords.add(nationwideHeader);

		ArrayList<String> citys = new ArrayList<String>();
		ArrayList<MKOLSearchRecord> cities = mOffline.getOfflineCityList();
		if (cities != null) {
			for (MKOLSearchRecord r : cities) {
				allRecords.add(r);
				citys.add(r.cityName);
				// Only cities with a childCities list become expandable groups.
				if (r.childCities != null) {
					groupList.add(r.cityName);
					childMap.put(String.valueOf(r.cityID), r.childCities);
				}
			}
		}

		MyExpandableListAdapter expandAdapter = new MyExpandableListAdapter(
				this);
		cityList.setAdapter(expandAdapter);

		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);

		// Starts on the city-list tab, with the downloaded-maps layout hidden and the city-list
		// button shown in blue.
		LinearLayout ll = (LinearLayout) findViewById(R.id.localmap_layout);
		ll.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(14, 149,
				233));
		((Button) findViewById(R.id.clButton))
				.setBackgroundResource(R.drawable.line_blue);

		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		localMapAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(localMapAdapter);
	}

	/**
	 * Mirror of clickLocalMapListButton: each one shows its own layout, hides the other, and swaps
	 * the blue and grey styles of the two tab buttons. The view argument is not read, so code can
	 * call them with null.
	 */
	public void clickCityListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout ll = (LinearLayout) findViewById(R.id.localmap_layout);
		ll.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(14, 149,
				233));
		((Button) findViewById(R.id.clButton))
				.setBackgroundResource(R.drawable.line_blue);
		((Button) findViewById(R.id.localButton)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.localButton))
				.setBackgroundResource(R.drawable.line_grey);
	}

	public void clickLocalMapListButton(View view) {
		LinearLayout cl = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout ll = (LinearLayout) findViewById(R.id.localmap_layout);
		ll.setVisibility(View.VISIBLE);
		cl.setVisibility(View.GONE);
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(14,
				149, 233));
		((Button) findViewById(R.id.localButton))
				.setBackgroundResource(R.drawable.line_blue);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.BLACK);
		((Button) findViewById(R.id.clButton))
				.setBackgroundResource(R.drawable.line_grey);
	}

	public void search(View view) {
		ArrayList<MKOLSearchRecord> records = mOffline.searchCity(searchCity
				.getText().toString());

		// Fills cidView only when exactly one city matches; with zero or several matches the old
		// ID stays, and stop and remove then parse that ID.
		if (records != null && records.size() == 1) {
			cidView.setText(String.valueOf(records.get(0).cityID));
		}
	}

	public void stop(View view) {
		// parseInt throws NumberFormatException if cidView is empty or not a number.
		int cityid = Integer.parseInt(cidView.getText().toString());

		mOffline.pause(cityid);

		Toast.makeText(this, "暂停下载离线地图. cityid: " + cityid, Toast.LENGTH_SHORT)
				.show();
	}

	public void remove(View view) {
		int cityid = Integer.parseInt(cidView.getText().toString());

		mOffline.remove(cityid);

		Toast.makeText(this, "删除离线地图. cityid: " + cityid, Toast.LENGTH_SHORT)
				.show();

		updateView();
	}

	/**
	 * 更新状态显示
	 */
	public void updateView() {
		// Replaces the field rather than editing the list; LocalMapAdapter reads the field on each
		// call, so it sees the new list after notifyDataSetChanged.
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mMapView.onResume();
	}

	/**
	 * 离线地图管理列表适配器
	 */
	public class LocalMapAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			// A new row is inflated on each call, and the recycled view is ignored.
			view = View.inflate(OfflineMap.this, R.layout.offline_localmap_list,
					null);
			initViewItem(view, e);
			return view;
		}

		/**
		 * 初始化各itemview
		 * 
		 * @param view
		 * @param e
		 */
		void initViewItem(View view, final MKOLUpdateElement e) {
			ImageView imageRemove = (ImageView) view.findViewById(R.id.remove);
			final ImageView imageResume = (ImageView) view.findViewById(R.id.resume);
			final ImageView imagePause = (ImageView) view.findViewById(R.id.pause);

			// Downloading or waiting shows the active download and pause icons, while SUSPENDED or
			// status 7 shows the paused pair; any other status keeps the layout's icons.
			if (e.status == MKOLUpdateElement.DOWNLOADING
					|| e.status == MKOLUpdateElement.WAITING) {
				imageResume.setImageResource(R.drawable.download_press);
				imagePause.setImageResource(R.drawable.pause);
			} else if (e.status == MKOLUpdateElement.SUSPENDED
					|| e.status == 7) {
				imageResume.setImageResource(R.drawable.download);
				imagePause.setImageResource(R.drawable.pause_pressed);
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			TextView info = (TextView) view.findViewById(R.id.info);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			title.setText(e.cityName);
			info.setText("("
					+ formatDataSize(e.size) + ")");
			// 最近更新的离线地图增加“可更新”字样
			if (e.update) {
				update.setText("(可更新)");
			}
			// ratio is a percentage: 42 shows "42%", while 100 shows "已下载" and hides both buttons.
			if (e.ratio == 100) {
				imagePause.setVisibility(View.GONE);
				imageResume.setVisibility(View.GONE);
				ratio.setText("已下载");
			} else {
				ratio.setText(e.ratio + "%");
			}
			imageResume.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// e is the element captured when the row was built, so this check uses that
					// status until updateView rebuilds the rows. Resume acts only for SUSPENDED or
					// status 6.
					if ((e.status == MKOLUpdateElement.SUSPENDED)
							|| (e.status == 6)) {
						imageResume
								.setImageResource(R.drawable.download_press);
						imagePause.setImageResource(R.drawable.pause);
						mOffline.start(e.cityID);
						updateView();
					}

				}
			});
			imagePause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Pause calls pause only for status 1, 2 or 6.
					if ((e.status == MKOLUpdateElement.DOWNLOADING) || (e.status == MKOLUpdateElement.WAITING)
							|| (e.status == 6)) {
						imageResume.setImageResource(R.drawable.download);
						imagePause
								.setImageResource(R.drawable.pause_pressed);
						mOffline.pause(e.cityID);
						updateView();
					}

				}
			});

			imageRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Removal waits for confirmation; the dialog is kept in a field so that the OK
					// callback can dismiss it.
					dialog = new CustomDialog(OfflineMap.this, R.string.app_name,
							getString(R.string.del_offline),
							new CustomDialog.OnOKButtonClickListener() {

								@Override
								public void onClick() {
									dialog.dismiss();
									mOffline.remove(e.cityID);
									updateView();
								}
							});
					dialog.show();
					dialog.setCanceledOnTouchOutside(false);
				}
			});
		}

	}

	/**
	 * 文件size格式转换成String
	 * 
	 * @param size
	 * @return
	 */
	public String formatDataSize(int size) {
		String ret = "";
		// Below 1024*1024 the size becomes whole K by integer division, which truncates: 500000
		// gives 488K. Larger sizes get one decimal in M: 1572864 gives 1.5M.
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		/**
		 * 退出时，销毁离线地图模块
		 */
		mOffline.destroy();
		// The MapView is released after the offline module and before super.onDestroy().
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		// For download updates, state is used as the city ID, and the list refreshes only if
		// mOffline still has a record for it; type 6 only logs state.
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			// 处理下载进度更新提示
			if (update != null) {
				updateView();
			}
		}
			break;
		case 6:
			// 有新离线地图安装
			LogUtil.log(String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}
}
