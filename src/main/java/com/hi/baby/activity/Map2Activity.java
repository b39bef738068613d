/*
 * Drives the main map screen: it shows the tracked terminal's last fix, its stored geofences and a
 * chosen day's trace, and sends the server commands for locating, trace replay, fence add/edit,
 * data sync and terminal switching. Worker threads, broadcast receivers and a Timer never touch
 * the UI directly; they post to mBaseHandler, and handleMessage on the UI thread dispatches on
 * msg.what and on the reply's text prefix. Several fields carry state across these steps: curTime
 * stamps when a request started so only later fixes are accepted, fenceData holds the fence being
 * edited from dialog to reply, and babyData holds the last fix text and the trace list. Receivers
 * and the SmsService binding are set up in onStart and onResume and released in onStop, and the
 * map view follows the activity's pause, resume and destroy.
 */
package com.hi.baby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.setting.CustomDialog;
import com.hi.baby.activity.setting.ModifyPasswordActivity;
import com.hi.baby.activity.setting.SettingCall;
import com.hi.baby.activity.setting.SettingJT;
import com.hi.baby.activity.setting.SettingMainActivity;
import com.hi.baby.activity.setting.TempSettingRestTime;
import com.hi.baby.activity.setting.UserFeedback;
import com.hi.baby.adapter.DrawerListAdapt;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.http.SmsService;
import com.hi.baby.http.UpdateService;
import com.hi.baby.model.FenceData;
import com.hi.baby.model.TracePoint;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.service.NetworkMonitor;
import com.hi.baby.utils.LogUtil;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.CustomCalendarView;
import com.hi.baby.widget.CustomDropDownList;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides button clicks, the class takes TracePoint.CallBack updates to rewrite entries of
 * babyData's record list, and marker taps to open the matching info window for the position, fence
 * or trace marker.
 */
public class Map2Activity extends BaseActivity implements View.OnClickListener,TracePoint.CallBack ,BaiduMap.OnMarkerClickListener{
	public static final boolean DEVELOPER_MODE = false;
	/**
	 * Base value for view tags: the i-th number checkbox in the second fence dialog gets this
	 * value plus i, and getDynamicNumber finds it again with findViewWithTag.
	 */
	public final static int DIALOG_FENCE_NUMBER_ID = 2130706432;
	public final static int DIALOG_FENCE_EMAIL_ID  = 2130706433;
	/**
	 * flag_state takes one of these two values. RECOD_STATE is set while the trace bar is visible;
	 * the back key or the back button returns it to GUIDE_STATE.
	 */
	private static final int RECOD_STATE = 1;
	private static final int GUIDE_STATE = 0;
	private static final String TAG = "Baby";
	/**
	 * Reverse geocoder used to fill the fence dialog's address field. Several methods create it
	 * lazily when null, and onDestroy destroys it and nulls it.
	 */
	private GeoCoder mMKSearch = null;
	
	private MapView mMapView = null;//定义baidumap地图控件
	
	public MyLocationListenner myListener = new MyLocationListenner();//定义百度提供的监听器
	private LocationClient mLocClient;//定义百度提供的location client
	
	private Context mContext;
	private Dialog dialog=null;
	private Dialog fenceDialog = null;
	private Dialog fenceDialogNext = null;
	private Dialog softUpdateDialog = null;
	private PopupWindow mPopupWindow;
	
	private IntentFilter filter;
	private IntentFilter softUpdateFilter;
	private IntentFilter pushfilter;
	
	private HttpSendReceiver httpReceiver = null;
	private PushMessageReceiver mPushMessageReceiver;
	private SoftWareUpdateReceiver softWareUpdateReceiver = null;
	
	/**
	 * Projection for the config-table query in addFence_PopUp; only report_time is read from it.
	 */
	public static final String[] REPROT_TIME_PROJECTION = new String[] {
		   "report_time",
		   "reportTimeStatus",
	};
	/**
	 * Counts automatic locate retries while the push ids are missing. Each EVENT_PUSH_SERVICE_ERR
	 * below 5 restarts push work and retries; at exactly 5 the login failure hint appears.
	 * Confirming a locate resets it to 0.
	 */
	private int counter=0;
	/**
	 * Terminal number chosen for a login or switch. syncData or the terminal list dialog sets it;
	 * LoginThread, GetBabyLevelThread and saveReturnData read it.
	 */
	private String selectAddr=null;
	private Intent serverIntent;
	/**
	 * Request time as "yyyy-MM-dd HH:mm:ss". LocationThread sets it when a locate is sent, and the
	 * calendar listener sets it when a trace day is chosen. Fix replies are accepted only if their
	 * time sorts after it.
	 */
	private String curTime=null;
	/**
	 * Return value of the last SmsService send call. Non-null means a command is outstanding. It
	 * is cleared once a fix is accepted, and HttpSendReceiver shows the send-failure hint only
	 * while it is non-null.
	 */
	private String smsContent = null;
	/**
	 * True for a data sync, false for a terminal switch. It picks the failure texts and the
	 * success path in handleMessage, and decides whether GetBabyLevelThread stores selectAddr.
	 */
	private boolean bSyncData = true;
	
	/**
	 * Set by requestLocClick so MyLocationListenner acts on exactly one phone fix and then stops
	 * the location client.
	 */
	private boolean isRequest = false;
	private BaiduMap mBaiduMap;
	private Marker mDWMarker;
	private Intent intent;
	private PopupWindow popupWindow ;
	private FenceData fenceData = new FenceData();
	private SmsService msgService =null;
	/**
	 * Fallback map center. getDefaultLocation replaces both coordinates with the preference values
	 * default_location_X/Y when they exist.
	 */
	private double mDefaultX = 39.915378;
    private double mDefaultY = 116.404844;
	private String httpContent;
	/**
	 * Path appended to getHttpHeader() to form the JSON polling URL used by sendJsonDWRequest.
	 */
	private String endUrl = "/jsonhttp";
	private int flag_state;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ImageButton zoominBtn;//定义baidumap放大及缩小按钮
	private ImageButton zoomoutBtn;
	
	int timerCounter = 0;
	Timer mTimerJson;
	String result = null;
	/**
	 * Binding callback that hands over the SmsService instance. LocationThread, SyncThread and
	 * FenceThread send through msgService, so they depend on this connection having completed
	 * after onStart's bindService.
	 */
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {	
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SmsService.MsgBinder) service).getService();
		}
	};
	/**
	 * Trace markers are added in the same order as babyData's record list, so onMarkerClick can
	 * map a marker's list index straight to its TracePoint.
	 */
	List<Marker> traceMarkerList = new ArrayList<Marker>();//轨迹标注添加至百度地图
	
	View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	/**
	 * Start and end of the chosen day, written by CalendarItemClickListener. popDismissListener
	 * reuses it to resend the same trace query.
	 */
	String[] searchData = new String[2];
	
	/**
	 * When attached to a popup, dismissing it starts a new runTraceThread for the last chosen day
	 * in searchData.
	 */
	PopupWindow.OnDismissListener popDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			new runTraceThread(searchData).start();
		}
	};
	
	//进度框返回键：释放锁并关闭进度框
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
		// Only the first back-key event counts, so holding the key releases the locks and closes
		// the dialog once. Returning false still lets the dialog do its own back handling.
		// FenceThread and LocationThread install this listener.
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				setLock(false);
				setLockJson(false);
				closeProgressDailog();
			}
			return false;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. Preferences are read before the layout, the map is built before
		// my-location setup, and buttons and drawer are wired before dealWithIntent, because the
		// intent handling draws on the map and toggles the trace buttons.
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setLock(false);
		setTitle();
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back));
		
		// Must run before dealWithIntent: it sets the fallback center and loads the saved fix text
		// into babyData, and the no-action path then draws from both.
		getDefaultLocation();
		
		setContentView(R.layout.map2_activity);
		
		// BMapInit assigns mBaiduMap, which BMapMyLocationSetup and every later drawing call use.
		BMapInit();
		BMapMyLocationSetup();
		
		setupButtons();
		setupDrawer();
		
		enlargeTouchRegion();
		// Runs after setupButtons because the "chakan_trace_point" action enables and disables
		// imagePrevious and imageNext.
		dealWithIntent(getIntent());
		
		// SMS send and delivery results. The high priority together with abortBroadcast in
		// HttpSendReceiver keeps lower-priority receivers of these ordered broadcasts from seeing
		// them.
		filter = new IntentFilter();
		filter.addAction("lab.sodino.sms.send");
		filter.addAction("lab.sodino.sms.delivery");
		filter.setPriority(1000);
		
		softUpdateFilter = new IntentFilter();
		softUpdateFilter.addAction("update_soft");
		softUpdateFilter.setPriority(1000);
		
		// Intent used by onStart to bind SmsService.
		intent = new Intent(Map2Activity.this,SmsService.class);
		
		//注册push消息接收器
		mPushMessageReceiver = new PushMessageReceiver();
		pushfilter = new IntentFilter();
		pushfilter.addAction("sync");
		pushfilter.addAction("DW_NEW");
		
		// Receivers are created once here but registered only in onStart (httpReceiver, push) and
		// onResume (update), and unregistered in onStop.
		httpReceiver = new HttpSendReceiver();
		softWareUpdateReceiver = new SoftWareUpdateReceiver();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		
		super.handleMessage(msg);
		switch (msg.what) {
			//请求异常，显示后台提示
			case Utils.HANDLER_WHAT_NO_PUSH:
			case Utils.HANDLER_WHAT_NO_LOGIN_NUM:
			case Utils.HANDLER_WHAT_TERMINAL_OFF:
			case Utils.HANDLER_WHAT_HTTP_RET_NULL:
			case Utils.HANDLER_WHAT_HTTP_SERVER_ERROR:
			case Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG:
			case Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR:
	        {
	        	String tempstring = msg.obj.toString();
		        closeProgressDailog();//关闭进度条提示框并清除设置项
				showHintDialog(tempstring);
	        }
				break;
			// Code 14 shows num_forbin, opens ChangeTerminalActivity and finishes, so this map
			// leaves the back stack.
			case 14:
			{
				showHintDialog(R.string.num_forbin);
				Intent intent  = new Intent();
    			intent.setClass(Map2Activity.this, ChangeTerminalActivity.class);
    			startActivity(intent);
    			finish();
			}
				break;
			case 13:
				showHintDialog(R.string.num_invadate);
				break;
			// The lock taken for a request is released first. The reply prefix then decides the
			// path: a DWGET fix is drawn as the marker, and a DWRECORD list becomes the trace. For
			// DWRECORD, initSeekProgress closes the progress dialog when points exist, and
			// runTraceThread's finally closes it otherwise.
			case Utils.HANDLER_WHAT_HTTP_RET_SUCCESS:
				setLock(false);
				String result_get = msg.obj.toString();
				if(result_get.startsWith("HFWAPK--DWGET"))
				{
					closeProgressDailog();//关闭进度条提示框并清除设置项
					dealWithDwCmd(result_get);
				}
				else if(result_get.startsWith("HFWAPK--DWRECORD"))
				{
					dealWithRecordCmd(result_get);
				}
				break;
			// The server accepted the command and the answer comes later by push or polling, so
			// both locks stay held until a result, timeout or back key releases them.
			case Utils.HANDLER_WHAT_WAIT_PUSH:
				LogUtil.log(TAG, "HANDLER_WHAT_WAIT_PUSH)");
				setLock(true);
			    setLockB(true);
			    
			    break;
			// Final check of a polled status string; branch order matters. Empty means error,
			// WAITING means timeout, and a DWGET reply is used only if it is fresh. Sync status
			// prefixes close the dialog; any other FAIL shows the text after the first colon.
			case Utils.HANDLER_TIMEOUT_CHECK:
			{
				LogUtil.log(TAG, "HANDLER_TIMEOUT_CHECK");
				String result = msg.obj.toString();
				setLock(false);
				setLockJson(false);
				if(TextUtils.isEmpty(result)){
					showHintDialog(R.string.dw_err);
				}else if(result.contains("WAITING")){
					showHintDialog(R.string.dw_timeout);
				}else if(result != null && result.startsWith("HFWAPK--DWGET")){
					// DWGET fields split by commas: [1] latitude, [2] longitude, [3] time, [4]
					// must be "1". Only the minute field is compared. For example, curTime ending
					// 10:07:30 and a reply ending 10:09:05 gives 09 − 07 = 2, which passes the ≤ 3
					// test.
					String[] dwData = result.split(",");
					if(!dwData[1].isEmpty() && !dwData[2].isEmpty() && dwData[4].equals("1")
							&& dwData[3].compareTo(curTime) > 0
							&& Integer.valueOf(dwData[3].split(":")[1]) - Integer.valueOf(curTime.split(":")[1]) <= 3){
						setLock(false);
						dealWithDwCmd(result);
					}else{
						showHintDialog(R.string.dw_timeout);
					}
					smsContent = null;
				}else if(result.startsWith("HFWAPK--GETSYNCSTATUS,SUCCESS")){
					setLock(false);
					closeProgressDailog();
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.data_sync_success)).sendToTarget();
				}else if(result.startsWith("HFWAPK--GETSYNCSTATUS,FAIL")){
					setLock(false);
					closeProgressDailog();
					mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,getString(R.string.data_sync_error)).sendToTarget();
				}else if(result.contains("FAIL")){
					showHintDialog(result.split(":")[1]);
				}
			}
				break;
			// Intermediate poll result. The same freshness test as the timeout branch applies.
			// While the reply is WAITING, or the fix is stale, the dialog switches to the
			// wait-again text as long as bUpdateProgressBar() allows.
			case Utils.HANDLER_MID_CHECK:
			{
				String result = msg.obj.toString();
				if(!TextUtils.isEmpty(result)){
					if(result.contains("WAITING") && bUpdateProgressBar()){
						showProgressDialog(R.string.dw_wait_again);
					}else if(result.startsWith("HFWAPK--DWGET")){
						String[] dwData = result.split(",");
						if(!dwData[1].isEmpty() && !dwData[2].isEmpty() && dwData[4].equals("1")
								&& dwData[3].compareTo(curTime) > 0
								&& Integer.valueOf(dwData[3].split(":")[1]) - Integer.valueOf(curTime.split(":")[1]) <= 3){
							setLock(false);
							closeProgressDailog();
							dealWithDwCmd(result);
							smsContent = null;
						}else if(bUpdateProgressBar()){
							showProgressDialog(R.string.dw_wait_again);
						}
					}else if(result.startsWith("HFWAPK--GETSYNCSTATUS,SUCCESS")){
						setLock(false);
						closeProgressDailog();
						mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.data_sync_success)).sendToTarget();
					}else if(result.startsWith("HFWAPK--GETSYNCSTATUS,FAIL")){
						setLock(false);
						closeProgressDailog();
						mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,getString(R.string.data_sync_error)).sendToTarget();
					}else if(result.contains("FAIL")){
						setLock(false);
						showHintDialog(result.split(":")[1]);
					}
				}
			}
				break;
			case Utils.HANDLER_SHOW_MSG:
				closeProgressDailog();
				showHintDialog(msg.obj.toString());
				break;
			// Reply to a fence add or edit; setResultText decides from the text whether it is a
			// new fence id.
			case Utils.HANDLER_HTTP_RET_FENCE:
				closeProgressDailog();
				setResultText(msg.obj.toString());
				break;
			// Posted by dealWithJsonResponse. arg1 carries dWGetResult as it was when the reply
			// was accepted, so dealWithDwCmd can still see 2 and show its toast. Afterwards
			// dWGetResult is set to 1.
			case Utils.HANDLER_WHAT_DW_RET_SUCCESS:
			{
				String result = msg.obj.toString();
				closeProgressDailog();
				babyData.setDwInfo(result);
				dWGetResult = msg.arg1;
				dealWithDwCmd(result);
				dWGetResult = 1;
			}
				break;
			// The server will answer by push. setLockJson(true) starts the JSON polling timer, and
			// dWGetResult = 2 marks that the final fix should be announced with a toast.
			case Utils.HANDLER_WHAT_WAIT_PUSH_LOCATION:
				LogUtil.log(TAG, "HANDLER_WHAT_WAIT_PUSH_LOCATION)");
				setLock(true);
			    setLockJson(true);
			    dWGetResult = 2;
			    break;
			case Utils.EVENT_SYNC_DATA_FAIL:
	        	if(bSyncData)
	        		showHintDialog(R.string.data_sync_error);
	        	else
	        		showHintDialog(R.string.switch_error);
	        	break;
			case Utils.EVENT_SYNC_DATA_SEND_FAIL:
				if(bSyncData)
					showHintDialog(R.string.data_sync_send_error);
	        	else
	        		showHintDialog(R.string.switch_send_error);
				break;
			// Sync success only shows a toast. Switch success refreshes the title and menu, then
			// starts this activity again with action "qiehuan"; dealWithIntent answers that by
			// clearing and redrawing the old terminal's overlays.
			case Utils.EVENT_SYNC_DATA_SUCCESS:
				if(bSyncData){
					LogUtil.log(TAG, "data_sync_success");
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.data_sync_success)).sendToTarget();
				}else{
					setTitle();
		        	getSupportActionBar().setTitle(getTitle());
		        	supportInvalidateOptionsMenu();
		        	mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.switch_success)).sendToTarget();
		        	
		        	//重新打开地图页面，重新加载所有的数据
		        	Intent intent = new Intent(Map2Activity.this, Map2Activity.class);
		        	intent.setAction("qiehuan");
		        	startActivity(intent);
				}
				break;
			// Push ids were still empty when sendDWhttp ran. This restarts push work and calls
			// sendDWhttp again, which re-posts this event after 2 s while the ids stay empty.
			// counter caps the retries.
			case Utils.EVENT_PUSH_SERVICE_ERR:
				if(counter < 5 ){
					PushManager.startWork(this, PushConstants.LOGIN_TYPE_API_KEY,
							Utils.getMetaValue(this, "api_key"));
					sendDWhttp();
					counter ++;
				}else if(counter == 5 ){
					closeProgressDailog();//关闭进度条提示框并清除设置项
					showHintDialog(R.string.login_failure);
				}
				break;
			// The terminal is not activated. msg.obj is the "selectAddr:master number" body built
			// in saveReturnData, and it is passed to ReActiveActivity.
			case Utils.EVENT_ID_NEED_REACTIVE://终端未激活，跳转到激活界面
			{
				Intent mi = new Intent();
				mi.setClass(mContext, ReActiveActivity.class);
				mi.setAction("map.to.activation");
				mi.putExtra("body", (String) msg.obj);
				startActivity(mi);
			}
				break;
			default:
				break;
        }
		return false;
	}
	
	//显示通知更新对话框
	private void showUpdateAlertDialog(){
		// Both buttons dismiss softUpdateDialog, which is assigned before show(), and start
		// UpdateService with a different action: "stopserver" for later, "downloadfile" for update
		// now.
		AlertDialog.Builder mb = new AlertDialog.Builder(this);
		View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog, null);
		TextView tvTitle = (TextView)view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView)view.findViewById(R.id.message);
		tvTitle.setText(R.string.update);
		tvMsg.setText(R.string.soft_update);
		Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
		Button btnOk = (Button)view.findViewById(R.id.btn_ok);
		btnCancel.setText(R.string.next_start);
		btnOk.setText(R.string.update);
		mb.setView(view);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serverIntent = new Intent(Map2Activity.this,UpdateService.class);
				softUpdateDialog.dismiss();
				serverIntent.setAction("stopserver");
				startService(serverIntent);
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				softUpdateDialog.dismiss();
				serverIntent = new Intent(Map2Activity.this,UpdateService.class);
				serverIntent.setAction("downloadfile");
				startService(serverIntent);
			}
		});
		softUpdateDialog = mb.create();
		softUpdateDialog.show();
	}
	
	private void refreshScale(int zoomLevel){
	}
	
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Builds the left menu and ties the action-bar home button to the drawer. The title switches
	 * to a fixed text while the drawer is open and back to the activity title when it closes.
	 */
	private void setupDrawer() {
		//设置左边菜单
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		mDrawerList.setAdapter(new DrawerListAdapt(this));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		//在动作栏左侧有个按钮来控制抽屉开关
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// 动作按钮
		mDrawerToggle = new ActionBarDrawerToggle(this, /* 活动宿主 */
		mDrawerLayout, /* 抽屉布局对象 */
		R.drawable.ic_drawer, /* 抽屉按钮icon */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(getTitle());
				supportInvalidateOptionsMenu(); // 重新创建选项菜单
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle("选项"); // 抽屉打开时的动作栏标题
				supportInvalidateOptionsMenu(); // 重新创建选项菜单
			}

		};

		// 为抽屉布局对象设置抽屉监听器
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	/** 动作栏菜单选择事件处理方法 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes home-button clicks first; only other items reach the map-type
		// switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		int id = item.getItemId();
		switch(id){
			case R.id.map_normal:
				mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				break;
				
			case R.id.map_satellite:
				mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				break;
			default:
				break;
		}
		
		// Handle action bar actions click
		return super.onOptionsItemSelected(item);
	}
	
	//左边菜单点击响应
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}
	
	private int recordIndex;//轨迹列表
	private LinearLayout recordLayout, guideLayout;

	private Button imageNext;
	private Button imagePrevious ;
	//处理左边菜单每一项的点击
	private void selectItem(int position) {
		switch(position){
			case 0 ://终端设置
				startActivity(new Intent().setClass(this, SettingJT.class));//跳转到JTSettingActivity
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);//动画效果设置
				break;
			case 1 ://求救设置
				startActivity(new Intent().setClass(this, SettingCall.class));//跳转到CallActivity
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case 2 ://休眠设置
				startActivity(new Intent().setClass(this,TempSettingRestTime.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			// Data sync is not offered in demo mode; bSyncData = true makes later messages use the
			// sync texts.
			case 3:
				
				if(!BabyMainApplication.getInstance().isDemo()){
					bSyncData = true;
					syncData();
				}
				break;
			case 4://登陆号码选择
				bSyncData = false;
				showChangeTerminalNumberDialog();
			
				break;
			case 5://全局设置
				startActivity(new Intent().setClass(this, SettingMainActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			// The map center is saved before leaving so the next map screen can restore it. The
			// logout action tells ChangeTerminalActivity why it was opened.
			case 6://退出
				finish();
				LatLng centerPoint = mBaiduMap.getMapStatus().target;
				Utils.setLatestMapCenterLocation(this, centerPoint.latitude, centerPoint.longitude);
				LogUtil.log(TAG, "before exit "+centerPoint.latitude+"  "+centerPoint.longitude);
				startActivity(new Intent().setClass(this, ChangeTerminalActivity.class).setAction("action_logout"));
				overridePendingTransition(R.anim.left_right, R.anim.fade_out);
				break;
			case 7 ://副监护设置
				Intent intent = new Intent(Map2Activity.this, ViceMonitorActivity.class);
				startActivity(intent);
				break;
			case 8 ://修改密码
				Intent mi = new Intent();
	    		mi.setClass(Map2Activity.this, ModifyPasswordActivity.class);
	    		startActivity(mi);
				break;
			case 9 ://意见反馈选项
				startActivity(new Intent().setClass(this, UserFeedback.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
				
			case 10 ://退出提示
				showAlertDialog();
				break;
			default:
				break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	/**
	 * 切换终端弹出框
	 */
	private void showChangeTerminalNumberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] users = Utils.getStringArray(
				getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE),
				"all_baby_number", null);
		builder.setTitle(getString(R.string.terminal_list));
		builder.setItems(users, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectAddr = users[which];
				bSyncData = false;
				showProgressDialog();
				new LoginThread(mBaseHandler).start();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 数据同步
	 */
	private void syncData() {
		selectAddr = Utils.getCurrentBabyAddr(Map2Activity.this, Utils.getLoginAddr(Map2Activity.this));
		new SyncThread(mBaseHandler).start();
	}
	
	/**切换终端耗时过程操作
	 */
	private class LoginThread extends Thread{
		Handler mLoginHandler;
		
		public LoginThread(Handler handler){
			mLoginHandler = handler;
			if(bSyncData)
				showProgressDialog(R.string.data_sync_now);
		}
		
	     /**
	      * 终端多个号码有关联时进行正常登录、切换
	      */
		@Override
		public void run() {
			// The LOGIN command is a comma list: login number, password, selected terminal, the
			// two push keys from metadata, a fixed 3, channel id, user id and "null". The finally
			// block closes the progress dialog even when saveReturnData stops early.
			try {
				String result = null;
				try {
					String apiKey = Utils.getMetaValue(mContext, "api_key");
					String secretKey = Utils.getMetaValue(mContext, "secret_key");
					String strUserId = babyData.getUserId();
					String strChannelId = babyData.getChannelId();
					String strContent = "HFWAPK--LOGIN"+","+Utils.getLoginAddr(Map2Activity.this) + ","
							+ Utils.getBabyPassword(Map2Activity.this) + "," + selectAddr + ","
							+ apiKey+","+secretKey+",3,"+strChannelId+","+strUserId+",null";
					
					result = HttpUtil.PostData(strContent,Utils.getHttpUrl(Map2Activity.this));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (result == null) {
					mLoginHandler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_NULL, getString(R.string.switch_error)).sendToTarget();
				} else {
					if (result.startsWith("HFWAPK-LOGINSUCCESS")){
						LogUtil.log(TAG, "Login Success " + result);
						// A false result means saveReturnData has already posted the reactivation
						// or stopped-number message itself, so no version query follows.
						if (!saveReturnData(result)){//保存返回的数据，失败则不继续
							return;
						}
						//进行登录后获取手表版本号
						new GetBabyLevelThread().start();
					}else{
						mLoginHandler.obtainMessage(Utils.EVENT_SYNC_DATA_FAIL).sendToTarget();
					}
				}
			} finally {
				closeProgressDailog();
			}
		}
	}
	
	/**
	 * 开启一个线程，判断是否同步
	 */
	private class SyncThread extends Thread {
		Handler mh;

		public SyncThread(Handler handler) {
			mh = handler;
			showProgressDialog(R.string.data_sync_now);
		}

		@Override
		public void run() {
			try {
				
				String checkContent = "HFWAPK--GETSYNCSTATUS,5.3.1,"+
						babyData.getChannelId()+","+babyData.getUserId()+","+Utils.getCurrentBabyAddr(mContext, Utils.getLoginAddr(mContext));
				setCheckContent(checkContent);
				setTimeOutCheck(true);
				String format = "HFWAPK--SYNCHRONIZATION,%s,%s,sync";// 终端号码,主监护号码
				
				String terminalNum = Utils.getCurrentBabyAddr(Map2Activity.this,Utils.getLoginAddr(Map2Activity.this));
				String supervisorNum = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
						"main_mater_number", null);
				String post = String.format(format, terminalNum, supervisorNum);
				
				smsContent = msgService
						.sendHttpSyncCmd(mBaseHandler, post);
			} catch (Exception e) {
				closeProgressDailog();
				mh.obtainMessage(Utils.EVENT_SYNC_DATA_FAIL).sendToTarget(); 
			}
		}
	}
	
	/**进行登录后获取手表版本号
	 * 更新用户手机号数据
	 *
	 */
	private class GetBabyLevelThread extends Thread{
		public GetBabyLevelThread(){
		}
		@Override 
		public void run() {
			// the version asked for is the selected watch's
			if(!bSyncData){
				// In switch mode selectAddr is committed under the login number as key before the
				// version query, so that query and later getCurrentBabyAddr calls use the new
				// terminal.
				SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor me = sp.edit();
				me.putString(Utils.getLoginAddr(Map2Activity.this), selectAddr);
				me.commit();
			}
			String mainMasterNum = Utils.getBabyMainMaster(mContext);
			try {
				String result = HttpUtil.PostData("HFWAPK--GETTERMINALVER,"
						+ Utils.getCurrentBabyAddr(mContext,Utils.getLoginAddr(mContext))+","+mainMasterNum, Utils.getHttpUrl(mContext)); // 发送命令
				LogUtil.log(TAG, "result " + result);
				// Versions are compared as strings. A reply whose third comma field is
				// "V1_6085.S023" sorts after "V1_6085.S022" and gives "V1", and a G1 prefix gives
				// "G1". Everything else, including a null reply, clears the version, which
				// disables the save-power hint in onClick.
				if (result != null && result.startsWith("HFWAPK--GETTERMINALVER,V1_6085")
						&& "V1_6085.S022".compareTo(result.split(",")[2])<=0){//返回两个参数的
					babyData.setVersion("V1");
				}else if(result != null && result.startsWith("HFWAPK--GETTERMINALVER,G1")){
					babyData.setVersion("G1");
				}else{
					babyData.setVersion(null);
				}
			} catch (Exception e) {
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				e.printStackTrace();
			}
			
			//无论有没有数据需要，统一在这里显示切换成功
			mBaseHandler.obtainMessage(Utils.EVENT_SYNC_DATA_SUCCESS).sendToTarget();
		}
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 打包添加围栏信息
	 */
	private String packAddHttpContent(String mat_number,String email){
		int flag_status;
		if(radioOpen.isChecked())
			flag_status = 1;
		else
			flag_status = 0;
		int flag_condition = condition.getSelectedPosition();
		int flag_type = type.getSelectedPosition();
		StringBuilder httpContent = new StringBuilder();
		
		fenceData.setFenceName(edFenceName.getText().toString());
		// Radius text was checked in the next-button handler as a positive integer up to 100000,
		// so this parse has valid input.
		fenceData.setRadius(Float.parseFloat(edRadius.getText().toString()));
		fenceData.setStatus(String.valueOf(flag_status));
		fenceData.setCondition(String.valueOf(flag_condition));
		fenceData.setType(String.valueOf(flag_type));
		fenceData.setNumber(mat_number);
		fenceData.setEmail(email);
		if(fenceData.getAction() == 0){
			httpContent.append("HFWAPK--EDITFENCE");
			httpContent.append(",");
			httpContent.append(Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)));
			httpContent.append(",");
			httpContent.append(Utils.getBabyPassword(this));
			httpContent.append(",");
			httpContent.append(fenceData.getFenceId());
			httpContent.append(",");
			httpContent.append(edFenceName.getText().toString());
		}else{
			fenceData.setLatitud(Double.parseDouble(edLat.getText().toString()));
			fenceData.setLongitud(Double.parseDouble(edLon.getText().toString()));
			httpContent.append("HFWAPK--FENCE");
			httpContent.append(",");
			httpContent.append(Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)));
			httpContent.append(",");
			httpContent.append(Utils.getBabyPassword(this));
			httpContent.append(",");
			httpContent.append(edFenceName.getText().toString());
			httpContent.append(",");
			httpContent.append(edLat.getText().toString());
			httpContent.append(",");
			httpContent.append(edLon.getText().toString());
		}
		httpContent.append(",");
		httpContent.append(edRadius.getText().toString());
		httpContent.append(",");
		httpContent.append(flag_status);
		httpContent.append(",");
		httpContent.append(flag_condition);
		httpContent.append(",");
		httpContent.append(flag_type);
		httpContent.append(",");
		httpContent.append(mat_number);
		httpContent.append(",");
		httpContent.append(email);
		return httpContent.toString();
	}
   
	@Override
	public void onStop() {
		super.onStop();
		closeProgressDailog();
		setLock(false);
		setLockJson(false);
		unbindService(conn);
		unregisterReceiver(httpReceiver);
		unregisterReceiver(mPushMessageReceiver);
		try {
			unregisterReceiver(softWareUpdateReceiver);
		} catch (Exception e) {}
	}
	
	/** 设置标题栏内容为当前终端号码 */
	private void setTitle() {
		if(BabyMainApplication.getInstance().isDemo()) return;
        // 获取登录的终端
		String selectAddr = Utils.getCurrentBabyAddr(this,Utils.getLoginAddr(this));  
		if (selectAddr != null) {
				setTitle(selectAddr);
		}
	}
	/**
	 * Segments are read from last to first, and segment 0, the prefix, is skipped, so the list
	 * comes out reversed. For "HFWAPK--DWRECORD/a,b,t1/c,d,t2" the result is (c,d,t2) with index
	 * 0, then (a,b,t1) with index 1. updateTracePoint matches on these indexes.
	 */
	private void dealWithRecordCmd(String result_get) {
		// 格式：HFWAPK--DWRECORD/纬度,经度,时间/纬度,经度,时间/...
		String[] dwData = result_get.split("/");
		int length = dwData.length;
		int index = length - 1;
		ArrayList<TracePoint> recordList = new ArrayList<TracePoint>();
		int pointIndex = 0;
		while (index >= 1) {
			String[] subData = dwData[index].split(",");
			TracePoint p = new TracePoint(Double.valueOf(subData[0]), Double.valueOf(subData[1]), subData[2]);
			p.setIndex(pointIndex++);
			recordList.add(p);
			index--;
		}
		babyData.setRecordList(recordList);
		initSeekProgress();
	}
	
	Polyline polyLine;
	/**
	 * Joins the points with a 5-px blue line. Only the latest Polyline is kept in polyLine, and
	 * removeTrace removes it from there.
	 */
	public void drawLine(ArrayList<TracePoint> points) {
		int sizePoint = points.size();
		List<LatLng> linePoints = new ArrayList<LatLng>();// 画线所用的点集合
		for (int index = 0; index < sizePoint; ++index) {
			TracePoint p = points.get(index);
			LatLng point = new LatLng(p.getLatitude(), p.getLongitude());
			linePoints.add(point);
		}
		OverlayOptions ooPolyline = new PolylineOptions().width(5)
				.color(0xFF0000FF).points(linePoints);
		polyLine = (Polyline) mBaiduMap.addOverlay(ooPolyline);
	}
	
	/**
	 * 解析定位结果（JSON，或逗号分隔的HFWAPK--DWGET回复），在地图上标注设备位置
	 */
	private void dealWithDwCmd(String result_get) {
		LogUtil.log(TAG, "dealWithDwCmd result_get " + result_get);
		if (!TextUtils.isEmpty(result_get)) {
			LatLng point = null;
			double dataX = 0;
			double dataY = 0;
			try {
				String lat;
				String lon;
				if (result_get.startsWith("HFWAPK--DWGET")) {// HFWAPK--DWGET,纬度,经度,时间,...
					String[] dwData = result_get.split(",");
					lat = dwData[1];
					lon = dwData[2];
				} else {
					JSONObject object = new JSONObject(result_get);
					lat = object.getString("lat");
					lon = object.getString("lon");
				}
				dataX = Double.parseDouble(lat);
				dataY = Double.parseDouble(lon);
				point = new LatLng(dataX, dataY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(mDWMarker != null)mDWMarker.remove();
			mDWMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions()
					.position(point)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.icon_gcoding)));
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
			createPopShow(point, result_get, 1);
			closeProgressDailog();
			// The toast appears only for fixes that arrived after a push wait, when dWGetResult is
			// 2.
			if(dWGetResult == 2){
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.location_cmd_success)).sendToTarget();
			}
			Utils.setLatestBabyLocation(this, dataX, dataY);
			Utils.setLatestBabyDWInfo(this, babyData.getDwInfo());
		}
	}

	private InfoWindow mInfoWindow;
	/**
	 * flag_popup 1 inflates the device-detail window from a JSON fix (time, dwtype, location,
	 * battery, radius). Flags 2 and 3 show the given text in a plain bubble. Any other flag shows
	 * nothing. A comma-format fix makes the JSON parse fail; the error is logged and the inflated
	 * view is shown without the fields filled in.
	 */
	public void createPopShow(LatLng point, String result, int flag_popup) {
		View contentView = null;
		LogUtil.log("createPopShow flag_popup:" + flag_popup+"  result:"+result);
		if (flag_popup == 1 || flag_popup == 2 || flag_popup == 3) {
			if (flag_popup == 1) {
				
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				contentView = mLayoutInflater.inflate(R.layout.dw_pop_info, null);

				TextView tvDWtype = (TextView) contentView.findViewById(R.id.dwtype_txt);
				ImageView imageDWtype = (ImageView) contentView.findViewById(R.id.dwtype_image);
				TextView tvBatteryInfo = (TextView) contentView.findViewById(R.id.battery_info);
				ImageView imageBattery = (ImageView) contentView.findViewById(R.id.battery_image);
				TextView tvDWTime = (TextView) contentView.findViewById(R.id.dw_time);
				TextView tvDWLocation = (TextView) contentView.findViewById(R.id.dw_location);
				TextView tvDWRadius = (TextView) contentView.findViewById(R.id.dw_radius);
				
				// For LA-project terminals, the fix type, its icon and the accuracy row are always
				// hidden.
				if(babyData.isLAProject()){
					tvDWtype.setVisibility(View.GONE);
					tvDWRadius.setVisibility(View.GONE);
					imageDWtype.setVisibility(View.GONE);
				}else{
					tvDWtype.setVisibility(View.VISIBLE);
					tvDWRadius.setVisibility(View.VISIBLE);
					imageDWtype.setVisibility(View.VISIBLE);
				}

				try {
					JSONObject object = new JSONObject(result);
					String time = object.getString("time");
					String type = object.getString("dwtype");
					String location = object.getString("location");
					String battery = object.getString("battery");
					String radius = object.getString("radius");
					
					// An accuracy of "0" hides the accuracy row instead of showing 0 m.
					if(!radius.equals("0")){
						tvDWRadius.setText("定位精度："+radius+"米");
					}
					else{
						tvDWRadius.setVisibility(View.GONE);
					}
					tvDWLocation.setText(location);
					tvDWTime.setText(time);
					switch (Integer.valueOf(type)) {
					case 0:
						imageDWtype.setBackgroundResource(R.drawable.info_gps);
						tvDWtype.setText("GPS定位");
						break;
					case 1:
						imageDWtype.setBackgroundResource(R.drawable.info_jz);
						tvDWtype.setText("基站定位");
						break;
					case 2:
						imageDWtype.setBackgroundResource(R.drawable.info_hh);
						tvDWtype.setText("混合定位");
						break;
					case 3:
						imageDWtype.setBackgroundResource(R.drawable.info_wifi);
						tvDWtype.setText("wifi定位");
						break;
					case 4:
						imageDWtype.setBackgroundResource(R.drawable.info_gpsone);
						tvDWtype.setText("GPSOne定位");
						break;
					}

					// Battery percent is bucketed by tens. For example, 57 gives 5 and the third
					// icon, and 100 gives 10 and the fifth icon. "255" gives 25, matches no case,
					// and is then shown as charging.
					int level = Integer.valueOf(battery) / 10;
					switch (level) {
					case 0:
					case 1:
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery0);
						break;
					case 2:
					case 3:
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery2);
						break;
					case 4:
					case 5:
					case 6:
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery3);
						break;
					case 7:
					case 8:
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery4);
						break;
					case 9:
					case 10:
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery5);
						break;
					}
					
					if (battery.equals("255")) {
						imageBattery.setBackgroundResource(R.drawable.ic_marker_battery6);
						tvBatteryInfo.setText("正在充电");
						tvBatteryInfo.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					LogUtil.logErr(e);
				}
			}else if (flag_popup == 2 || flag_popup == 3) {
				TextView popupText = new TextView(this); // 弹出窗口
				popupText.setText(result);
				popupText.setBackgroundResource(R.drawable.popup2);
				popupText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				contentView = popupText;
			}
			mInfoWindow = new InfoWindow(contentView, point, -47);
			mBaiduMap.showInfoWindow(mInfoWindow);
		}
	}
	
	/**
	 * 获取最后一次百度定位点或者用户设定点
	 */
	private void getDefaultLocation() {
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String location_x = sp.getString("default_location_X", null);
		String location_y = sp.getString("default_location_Y", null);
		if (location_x != null) {
			mDefaultX = Double.parseDouble(location_x);
		}
		if (location_y != null) {
			mDefaultY = Double.parseDouble(location_y);
		}
		babyData.setDwInfo(Utils.getLatestBabyDWInfo(this));
	}
	
	/**
	 * 获取最后一次保存的地图中心点
	 */
	@SuppressWarnings("unused")
	private LatLng getDefaultCenterLocation() {
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		String location_x = sp.getString("center_location_X", null);
		String location_y = sp.getString("center_location_Y", null);
		if (location_x != null && location_y != null) {
			return new LatLng(Double.parseDouble(location_x),Double.parseDouble(location_y));
		}
		return null;
	}
	
	/**
	 * 根据跳转到地图页面的Intent处理业务
	 */
	private void dealWithIntent(Intent intent) {
		String act = null;
		LogUtil.log(TAG, "mapactivity dealWithIntent");
		if (intent != null) {
			act = intent.getAction();
		}
		if (intent == null) {
		    LogUtil.log(TAG, "mapactivity dealWithIntent intent=NULL");
			LatLng point = new LatLng(mDefaultX, mDefaultY);
			BMapLocation(point);
			dealWithDwCmd(babyData.getDwInfo());
		} else if (act != null) {
			
			LogUtil.log("mapactivity dealWithIntent act :" + act);
			// 跳转退出
			if (act.equals("com.hi.baby.action.exit")) {
				finish();
			}
			// 提醒查看按钮跳转
			else if (act.equals("chakan")) {
				// This local fenceData hides the field, so viewing a fence leaves the fence being
				// edited untouched.
				FenceData fenceData = (FenceData) intent.getSerializableExtra("fence");
				LatLng point = new LatLng(fenceData.getLatitud(),fenceData.getLongitud());
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
				createPopShow(point, PackShowFenceData(fenceData),3);

				return;
			}
			// 提醒修改按钮跳转
			else if (act.equals("xiugai")) {
				// Editing replaces the field and sets action 0, so packAddHttpContent sends
				// EDITFENCE and setResultText takes its update branch. The first fence dialog is
				// built once and reused.
				fenceData = (FenceData) intent.getSerializableExtra("fence");
				fenceData.setAction(0);
				LatLng point = new LatLng(fenceData.getLatitud(),fenceData.getLongitud());
				if(fenceDialog == null)createFenceDialogView();//设置对话框初始化

			    edFenceName.setText(fenceData.getFenceName());
			    edLat.setText(String.valueOf(fenceData.getLatitud()));
			    edLon.setText(String.valueOf(fenceData.getLongitud()));
			    edRadius.setText(String.valueOf((int)fenceData.getRadius()));
				LogUtil.log(TAG,"fenceData.getStatus() "+fenceData.getStatus());
				if("1".equals(fenceData.getStatus())) {
					radioOpen.setChecked(true);
				} else {
					radioClose.setChecked(true);
				}
				
			    setFenceDialogData(point);

				fenceDialog.show();
				
			}else if (act.equals("qiehuan")) {
				if(mDWMarker != null)mDWMarker.remove();
				removeTrace();
				removeFence();
				showBaiduFences();
				
			}else if (act.equals("chakan_trace_point")) {
				// The index from the trace list must lie within babyData's record list, because
				// updateTraceView reads that element directly.
				recordIndex = intent.getIntExtra("point_index",0);
				updateTraceOptionStatus();
				updateTraceView();
				
			}else if (act.equals("shanchu")) {
				removeFence();
				showBaiduFences();
			}
		} else {
			LatLng point = new LatLng(mDefaultX, mDefaultY);
			getDefaultCenterLocation();
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
			
			removeFence();
			showBaiduFences();
			dealWithDwCmd(babyData.getDwInfo());
		}
	}
	
	//封装显示围栏信息
	private String PackShowFenceData(FenceData fenceData) {
		StringBuilder sb = new StringBuilder();
		sb.append("名称：");
		sb.append(fenceData.getFenceName());
		sb.append("\n");
		sb.append("半径：");
		sb.append(fenceData.getRadius());
		sb.append("米");
		sb.append("\n");
		sb.append("状态：");
		if(fenceData.getStatus().equals("1"))
			sb.append("开");
		else
			sb.append("关");
		return sb.toString();
	}
	
	public void updateLocationPoint(LatLng p) { 
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setTitle();
		dealWithIntent(intent);
	}

	@Override
	public void onDestroy() {
		Utils.stopAllTask(this);
		mMapView.onDestroy();   //在activity执行onDestroy时执行mMapView.onDestroy(),实现地图生命周期管理
		//退出百度地图服务
		if (mMKSearch != null) {
			mMKSearch.destroy();
		    mMKSearch = null;
		}
		super.onDestroy();
		mLocClient.stop();//停止定位服务
		if (fenceDialog != null)
			fenceDialog.dismiss();
		if (fenceDialogNext != null)
			fenceDialogNext.dismiss();
		
		setLock(false);
		setLockJson(false);
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();//在activity执行onPause时执行mMapView. onPause (),实现地图生命周期管理
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(httpReceiver, filter);
		registerReceiver(mPushMessageReceiver, pushfilter);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onResume() {
		mMapView.onResume();//在activity执行onResume时执行mMapView.onResume (),实现地图生命周期管理。
		super.onResume();
		
		MobclickAgent.onResume(this);
        MobclickAgent.updateOnlineConfig(this);
        
        //注册软件升级广播接收器。
        registerReceiver(softWareUpdateReceiver, softUpdateFilter);
	}
	
	/**
	 * 初始化按钮
	 */
	private void setupButtons() {
		findViewById(R.id.btn_location).setOnClickListener(this);
		findViewById(R.id.btn_fence).setOnClickListener(this);
		findViewById(R.id.btn_traceing).setOnClickListener(this);
		findViewById(R.id.btn_my_location).setOnClickListener(this);//我的位置
		
		zoominBtn = (ImageButton) findViewById(R.id.zoominBtn);
		zoomoutBtn = (ImageButton) findViewById(R.id.zoomoutBtn);
		zoominBtn.setOnClickListener(this);
		zoomoutBtn.setOnClickListener(this);
		
		flag_state = GUIDE_STATE ;
		recordLayout = (LinearLayout) findViewById(R.id.record_bar);
		guideLayout = (LinearLayout) findViewById(R.id.guide_bar);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flag_state = GUIDE_STATE ;
				LogUtil.log("trace back click:" + String.valueOf(mDWMarker));
				removeTrace();
				if (mDWMarker != null) {
					createPopShow(mDWMarker.getPosition(),babyData.getDwInfo(), 1);
				}
				recordLayout.setVisibility(View.GONE);
				guideLayout.setVisibility(View.VISIBLE);
				guideLayout.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.setting_status_in));
			}
		});
		
		//轨迹列表界面
		Button btnList = (Button) findViewById(R.id.guijilist);
		btnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext,TraceListActivity.class));
			}
		});
		
		imagePrevious = (Button) findViewById(R.id.previous);
		imageNext = (Button) findViewById(R.id.next);
		
		//上一个轨迹点
		imagePrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					recordIndex--;
					updateTraceOptionStatus();
					updateTraceView();
				}
			}
		});
		//下一个轨迹点
		imageNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isFastDoubleClick()) {
					recordIndex++;
					updateTraceOptionStatus();
					updateTraceView();
				}
			}
		});
	}
	
	//更新跳转状态信息。
	private void updateTraceOptionStatus() {
		ArrayList<TracePoint> recordPoints = babyData.getRecordList();
		if(recordPoints.size() < 2){
			imagePrevious.setEnabled(false);
			imageNext.setEnabled(false);
		}else{
			if (recordIndex == 0) {
				imagePrevious.setEnabled(false);
				imageNext.setEnabled(true);
			} else if (recordIndex == recordPoints.size() - 1) {
				imagePrevious.setEnabled(true);
				imageNext.setEnabled(false);
			} else {
				imagePrevious.setEnabled(true);
				imageNext.setEnabled(true);
			}
		}
	}
	
	//移除轨迹。
	private void removeTrace() {
		for (int index = 0; traceMarkerList != null&& index < traceMarkerList.size(); ++index) {
			Marker marker = traceMarkerList.get(index);
			if (marker != null) marker.remove();
		}
		if(polyLine != null) polyLine.remove();
		if(traceMarkerList != null) traceMarkerList.clear();
		mBaiduMap.hideInfoWindow();
		mMapView.invalidate();
	}
	
	//移除用户所有围栏
	private void removeFence() {
		for (int index = 0; fenceMarkerList != null&& index < fenceMarkerList.size(); ++index) {
			Marker marker = fenceMarkerList.get(index);
			if (marker != null) marker.remove();
		}
		if(fenceMarkerList != null) fenceMarkerList.clear();
		if(fenceDataList != null) fenceDataList.clear();
		
		for (int index = 0; fenceCircleList != null&& index < fenceCircleList.size(); ++index) {
			Circle c = fenceCircleList.get(index);
			if (c != null) c.remove();
		}
		if(fenceCircleList != null) fenceCircleList.clear();
		
        mBaiduMap.hideInfoWindow();
		mMapView.invalidate();
	}
	
	//更新轨迹视图。
	private void updateTraceView() {

		int index = 0;
		Marker selectedMarker = null;
		ArrayList<TracePoint> recordPoints = babyData.getRecordList();
		removeTrace();
		
		for (; index < recordPoints.size(); ++index) {
			LatLng point = new LatLng(recordPoints.get(index).getLatitude(),recordPoints.get(index).getLongitude());
			Marker marker ;
			if (index == recordIndex) {
				selectedMarker =(Marker) mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.selected_point)));
				marker = selectedMarker;
			} else {
				marker =(Marker) mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.guiji_point)));
			}
			traceMarkerList.add(marker);
		}
		if(recordPoints.size()>1)
			drawLine(recordPoints);
		TracePoint tracePoint = recordPoints.get(recordIndex);
		StringBuilder sb = new StringBuilder();
		sb.append(tracePoint.getTime());
		if (!TextUtils.isEmpty(tracePoint.getAddr())) {
			sb.append("\n");
			sb.append(tracePoint.getAddr());
		}
		LatLng selectedPoint = new LatLng(tracePoint.getLatitude(),
				tracePoint.getLongitude());
		if (selectedMarker != null) {
			createPopShow(selectedPoint, sb.toString(),2);
		}
		if (selectedPoint != null) {
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(selectedPoint));
		}
	}
	
	/**
	 * Starts a new trace at index 0. An empty list only shows a hint, so the trace bar stays
	 * hidden. Otherwise a toast gives the record count, the trace bar replaces the guide bar, and
	 * the first point is drawn.
	 */
	private void initSeekProgress() {
		ArrayList<TracePoint> recordPoints = babyData.getRecordList();

		recordIndex = 0;
		
		int max = recordPoints.size();
		if(recordPoints.size() == 0){
			showHintDialog("当日没有轨迹数据");
		}else{
			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "共有"+max+"个记录,同一地点会被覆盖").sendToTarget();
			recordLayout.setVisibility(View.VISIBLE);
			guideLayout.setVisibility(View.GONE);
			updateTraceOptionStatus();
			updateTraceView();
			closeProgressDailog();
		}
	}
	
	/**
	 * The built-in zoom controls are hidden in favour of zoominBtn and zoomoutBtn. The map starts
	 * at zoom 15. Both listeners round the zoom level and refresh the buttons.
	 */
	private void BMapInit() {
		mMapView = (MapView) findViewById(R.id.bmapsView);
		if (mMapView != null) {
			mBaiduMap = mMapView.getMap();
		}
		mBaiduMap.setOnMarkerClickListener(this);
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(true);//显示比例尺

		if (mMKSearch == null) {
			mMKSearch = GeoCoder.newInstance();
			mMKSearch.setOnGetGeoCodeResultListener(new MySearchListener());
		}
		
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(15));//初始化放大倍数
		
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				int zoomLevel = Math.round(mBaiduMap.getMapStatus().zoom);
				refreshScale(zoomLevel);
				refreshZoomButtons(zoomLevel);
			}
		});
		
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			// Starting at -1 forces the first status change to refresh the buttons. After that,
			// only a change of the rounded level does.
			private int lastLevel=-1;
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
			}
			
			@Override
			public void onMapStatusChange(MapStatus cameraPosition) {
				zoomChange(cameraPosition);
			}

			private void zoomChange(MapStatus cameraPosition){
				int zoomLevel = Math.round(cameraPosition.zoom);
				if(lastLevel < 0 || lastLevel != zoomLevel){
					refreshZoomButtons(zoomLevel);
					refreshScale(zoomLevel);
					lastLevel = zoomLevel;
				}
			}
		});
	}
	
	/**移动地图到指定点
	 */
	private void BMapLocation(LatLng point) {
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
	}
	
	LinearLayout calendarLayout = null;
	CustomCalendarView calendarView = null;
	TextView calendarCenter = null;
	
	//按钮点击处理：定位、电子围栏 、轨迹回放、我的位置
	@Override
	public void onClick(View v) {
		 	int id = v.getId();
		 if (BabyMainApplication.getInstance().isDemo()&& id != R.id.btn_fence) {
			 	return;
		 }
		 switch (id) {
         case R.id.calendarLeft:
             String leftYearAndmonth = calendarView.clickLeftMonth();
             calendarCenter.setText(leftYearAndmonth); 
        	 break;
		 case R.id.calendarRight:
             String rightYearAndmonth = calendarView.clickRightMonth();
             calendarCenter.setText(rightYearAndmonth);
             break;
		 case R.id.btn_location :
			    //V1与G1在省电模式下 点击定位给出省电提示信息
			 	if(("G1".equals(babyData.getVersion()) || "V1".equals(babyData.getVersion())) &&Utils.isTerminalInSavePower(mContext)){
					showHintDialog(R.string.dw_shengdian);
				}else{
					dialog = new CustomDialog(Map2Activity.this, R.string.app_name, getString(R.string.dw_check),
							new CustomDialog.OnOKButtonClickListener(){
								@Override
								public void onClick() {
									counter = 0;
									sendDWhttp();
									dialog.dismiss();
								}
							});
					dialog.show(); 
				}
				 break;
				
		 case R.id.btn_my_location:
			  //定位我自己
			  requestLocClick();
			  //修改定位图标
			  BitmapDescriptor currentMarker = BitmapDescriptorFactory.fromResource(R.drawable.point_normal);
			  // Shows the phone's own position with a custom icon in NORMAL mode after a one-off
			  // fix is requested.
			  mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, currentMarker));
			  break;
		
		 case R.id.btn_traceing:
			 //轨迹回放
			 createCalendarPopView();
			 break;
			 
		 case R.id.btn_fence :
		     showWeiLanPopUp();
			 break;
			 
		case R.id.zoominBtn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
			break;
		case R.id.zoomoutBtn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
			break;
		case R.id.show_fence:
			mPopupWindow.dismiss();
				// The query only checks that any fence rows exist. The break inside try leaves the
				// switch after finally has closed the cursor.
				Cursor c = null;
				try {
					c = getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null, null, null);
					if(c == null || c.getCount() == 0)
					{
						getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.no_fence_data)).sendToTarget();
						break;
					}
				} finally{
					if (c != null) c.close();
				}
				removeFence();
				showBaiduFences();
			break;
		case R.id.add_fence:
			mPopupWindow.dismiss();
			addFence_PopUp();
			break;
		case R.id.mod_fence:
			mPopupWindow.dismiss();
			modifyFence();
			break;
			
		default :
			break;
		}
	}
	
    /**
     * Max and min are truncated to int before comparing. For example, with max 19 and min 3, level
     * 19 disables zoom in, level 3 disables zoom out, and levels in between enable both.
     */
    private void refreshZoomButtons(int level) {
        int max = (int) mBaiduMap.getMaxZoomLevel();
	    int min = (int) mBaiduMap.getMinZoomLevel();
		
		if (level < max && level > min) {
			if (!zoominBtn.isEnabled())
				zoominBtn.setEnabled(true);
			if (!zoomoutBtn.isEnabled())
				zoomoutBtn.setEnabled(true);
		} else if (level == max) {
			zoominBtn.setEnabled(false);
			zoomoutBtn.setEnabled(true);
		} else if (level == min) {
			zoomoutBtn.setEnabled(false);
			zoominBtn.setEnabled(true);
		}
	}
	/**
	 * Each tap builds a new calendar popup shown near the top of the map view. Picking a day goes
	 * to CalendarItemClickListener, and the month arrows go to onClick.
	 */
	private void createCalendarPopView() {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		calendarLayout =  (LinearLayout)mLayoutInflater.inflate(R.layout.custom_calendar_view, null);
		calendarView = (CustomCalendarView) calendarLayout.findViewById(R.id.calendar);
        calendarCenter = (TextView) calendarLayout.findViewById(R.id.calendarCenter);
        ImageButton calendarLeft = (ImageButton) calendarLayout.findViewById(R.id.calendarLeft);
        ImageButton calendarRight = (ImageButton) calendarLayout.findViewById(R.id.calendarRight);
        calendarLeft.setOnClickListener(this);
        calendarRight.setOnClickListener(this);
        calendarCenter.setText(calendarView.getYearAndmonth());
        calendarView.setOnItemClickListener(new CalendarItemClickListener());
		
	    popupWindow = new PopupWindow(this);
	    popupWindow.setContentView(calendarLayout);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.cus_calendar_bg));
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        
        getSupportActionBar().getHeight();
        popupWindow.showAtLocation(mMapView,Gravity.TOP,0,120);
	}

	/**
	 * A new popup with the add, modify and show fence buttons is anchored below popup_hint and
	 * shifted left by half the fence button's width. Each button routes to onClick.
	 */
	private void showWeiLanPopUp() {
		View view = findViewById(R.id.popup_hint);
		Button mBtnFence = (Button) findViewById(R.id.btn_fence);
		mPopupWindow = new PopupWindow(this);
		View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weilan_popup, null);
		
		Button btn = (Button) layout.findViewById(R.id.add_fence);
		btn.setOnClickListener(this);
		Button btn1 = (Button) layout.findViewById(R.id.mod_fence);
		btn1.setOnClickListener(this);
		Button btn2= (Button) layout.findViewById(R.id.show_fence);
		btn2.setOnClickListener(this);
		
		mPopupWindow.setContentView(layout);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_info_bg_down));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.showAsDropDown(view,0 - mBtnFence.getWidth() / 2, 0);
	}
	
	
	/**
	 * 点击发送定位请求
	 */
	private void sendDWhttp() {
		String userId = babyData.getUserId();
		String channelId = babyData.getChannelId();
		showProgressDialog(R.string.location_wait);
		if(StringUtil.isEmptyString(userId)||StringUtil.isEmptyString(channelId)){
			mBaseHandler.sendEmptyMessageDelayed(Utils.EVENT_PUSH_SERVICE_ERR, 2000);// 等待推送绑定返回后再试
		}else{
			new LocationThread(mBaseHandler).start();
		}
	}
	
	/**
	 * 手动请求定位 (百度地图SDK)
	 */
	public void requestLocClick() {
		isRequest = true;//标志是请求位置
		mLocClient.start();
		mLocClient.requestLocation();
		getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.request_location)).sendToTarget();
	}
		
	/**
	 * 定位监听，收到新位置时显示到地图上
	 * 
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)//判断设备是否接受定位
				return;
			if(!isRequest){
				return ;
			}
			
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())//定位精度
			.latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			
			mBaiduMap.setMyLocationData(locData);//设置定位数据
			
			if(isRequest) {
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				
				mBaiduMap.animateMapStatus(u);
				isRequest = false;//标志是否在请求位置
				// 停止定位
				mLocClient.stop();
			}
			
			getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, "定位成功").sendToTarget();
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * The location layer is enabled and the listener registered before the client is ever started.
	 * The bd09ll coordinate type matches the map's own coordinates.
	 */
	private void BMapMyLocationSetup() {
		// 打开定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型(百度坐标)
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
	}
	
	//对推送过来的消息统一进行处理
	public class PushMessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null){
					LogUtil.log("map PushMessageReceiver " + action);
				
					if(action.equals("DW_NEW")){
						new Thread() {// 同步请求，不在主线程执行
							@Override
							public void run() {
								sendJsonDWRequest();
							}
						}.start();
					}else if(action.equals("sync")){
						setLock(false);
						closeProgressDailog();
						abortBroadcast();
						String strExtra = intent.getStringExtra("result");
						if("SUCCESS".equals(strExtra)){
							mBaseHandler.obtainMessage(Utils.EVENT_SYNC_DATA_SUCCESS, getString(R.string.data_sync_success)).sendToTarget();
						}else if("ERROR".equals(strExtra)){
							showHintDialog(R.string.data_sync_error);
						}
					}
			}
		}
	}
	
	/**
	 * The chosen date becomes a whole-day range: a date selected at 14:05 gives "<day> 00:00:00"
	 * to "<day> 23:59:59". The lock set here is released when the DWRECORD reply reaches
	 * handleMessage, or by the back key.
	 */
	class CalendarItemClickListener implements CustomCalendarView.OnItemClickListener { 
		@Override
		public void OnItemClick(Date date) { 
    		SimpleDateFormat  sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		curTime = sDateFormat.format(date);
    		String day = curTime.split(" ")[0];
    		searchData[0] = day+" 00:00:00";
    		searchData[1] = day+" 23:59:59";
    		
    		setLock(true);//手动加锁，请求响应后手动释放
    		showProgressDialog();
			new runTraceThread(searchData).start();
			
			//开始查询，轨迹回放界面自动消失
			flag_state = RECOD_STATE;
			popupWindow.dismiss();
		} 
	}
	
	/**
	 *  异步方式发送命令，处理结果。
	 */
	private class runTraceThread extends Thread {
		StringBuilder sb = new StringBuilder();

		public runTraceThread(String... searchData) {
			sb.append("HFWAPK--DWRECORD");
			sb.append(",");
			sb.append(Utils.getCurrentBabyAddr(Map2Activity.this,Utils.getLoginAddr(Map2Activity.this)));
			sb.append(",");
			sb.append(Utils.getBabyPassword(Map2Activity.this));
			sb.append(",");
			sb.append(searchData[0]);
			sb.append(",");
			sb.append(searchData[1]);
		}

		@Override
		public void run() {
			try {
				String result = HttpUtil.PostData(sb.toString(), Utils.getHttpUrl(Map2Activity.this));
				// 处理返回值
				if (result == null) {
					// 连接服务器失败,请检查网络
					mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,getString(R.string.send_command_failure)).sendToTarget();
				} else if (result.startsWith("HFWAPK--DWRECORD")) {
					mBaseHandler.obtainMessage(Utils.HANDLER_WHAT_HTTP_RET_SUCCESS,result).sendToTarget();
				} else if ("ERROR".equals(result)) {
					mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,getString(R.string.connect_timeout)).sendToTarget();
				} else {
					mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,getString(R.string.send_command_failure)).sendToTarget();
				}
			} finally {
				closeProgressDailog();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flag_state == GUIDE_STATE) {
				if(!BabyMainApplication.getInstance().isDemo()){
					showAlertDialog();
				}else{
					finish();
					LatLng centerPoint = mBaiduMap.getMapStatus().target;
					Utils.setLatestMapCenterLocation(this, centerPoint.latitude, centerPoint.longitude);//保存地图中心点坐标。
					
					startActivity(new Intent().setClass(this, ChangeTerminalActivity.class).setAction("action_logout"));
			     	overridePendingTransition(R.anim.left_right, R.anim.fade_out);
				}
			} else {
				flag_state = GUIDE_STATE ;
				removeTrace();
				if (mDWMarker != null) {
					createPopShow(mDWMarker.getPosition(), babyData.getDwInfo(), 1);
				}
				recordLayout.setVisibility(View.GONE);
				guideLayout.setVisibility(View.VISIBLE);
				guideLayout.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.setting_status_in));
			}
			return true;
		}

		return super.onKeyDown(keyCode, e);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
    }
	
	/**
	 * These three lists are kept parallel: index i in each refers to the same fence.
	 */
	List<Marker> fenceMarkerList = new ArrayList<Marker>();//覆盖物添加
	List<Circle> fenceCircleList = new ArrayList<Circle>();
	List<FenceData> fenceDataList = new ArrayList<FenceData>();
	/**
	 * Draws every stored fence without a popup. Each one recenters the map, so the last row read
	 * ends up centered. The cursor is closed even if reading a row throws.
	 */
	private void showBaiduFences(){

		Cursor c = null;
		try {
			c = getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null, null, null);
			while (c != null && c.moveToNext()) {
				String fenceName = c.getString(c.getColumnIndex("fence_name"));
				float fRadius = c.getFloat(c.getColumnIndex("radius"));
				double dLatitud = c.getDouble(c.getColumnIndex("latitud"));
				double dLongitud = c.getDouble(c.getColumnIndex("longitud"));
				String status = c.getString(c.getColumnIndex("status"));
				int fenceId = c.getInt(c.getColumnIndex("fence_id"));
				
				FenceData fenceData = new FenceData();
				fenceData.setFenceName(fenceName);
				fenceData.setRadius(fRadius);
				fenceData.setStatus(status);
				fenceData.setLatitud(dLatitud);
				fenceData.setLongitud(dLongitud);
				fenceData.setFenceId(fenceId);

				showSingleBaiduFence(fenceData , false);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}
	//显示单个围栏。
	private void showSingleBaiduFence(FenceData fenceData , boolean bshowPop){
		
		LatLng point = new LatLng(fenceData.getLatitud(), fenceData.getLongitud());
		Marker marker =(Marker) mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.efence)));
		//构建用户绘制圆对象
		OverlayOptions oocircle = new CircleOptions().fillColor(Color.argb(60, 255, 0, 0))
			    .center(point)
			    .radius((int)fenceData.getRadius());
		//在地图上添加圆
		Circle circle = (Circle) mBaiduMap.addOverlay(oocircle);
		
		fenceMarkerList.add(marker);
		fenceCircleList.add(circle);
		
		StringBuilder sb = new StringBuilder();
		sb.append("名称：");
		sb.append(fenceData.getFenceName());
		sb.append("\n");
		sb.append("半径：");
		sb.append(fenceData.getRadius());
		sb.append("米");
		sb.append("\n");
		sb.append("状态：");
		if(fenceData.getStatus().equals("1"))
			sb.append("开");
		else
			sb.append("关");
		fenceDataList.add(fenceData);
		LatLng selectedPoint = new LatLng(fenceData.getLatitud(),fenceData.getLongitud());
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(selectedPoint));
		if(bshowPop){
			createPopShow(point, sb.toString(),3);
		}
	}

	/**
	 * Each call inflates a fresh first fence dialog and rebinds the edit fields, replacing
	 * fenceDialog and the view fields that packAddHttpContent reads.
	 */
	private void createFenceDialogView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = mLayoutInflater.inflate(R.layout.fence_activity, null);
		builder.setView(layout);
		initFenceViews(layout);
	    fenceDialog =  builder.create();
	}

	/**
	 * Arms add mode: every map tap opens a new fence dialog at that point. The tap listener is
	 * removed on cancel or when FenceThread starts.
	 */
	public void addFence() {
		if (mMKSearch == null) {
			mMKSearch = GeoCoder.newInstance();
			mMKSearch.setOnGetGeoCodeResultListener(new MySearchListener());
		}
		//点击地图添加围栏
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				createFenceDialogView();// 创建对话框
				fenceDialog.show();
				setFenceDialogData(point);
			}
		});
	}
	
	private void addFence_PopUp() {
		//添加围栏时圈定范围
		Cursor cursor = null;
		String strData = null;
		try{
			cursor = getContentResolver().query(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, REPROT_TIME_PROJECTION,null, null, "_id");
	        if (cursor != null && cursor.moveToNext()) {
	        	strData = cursor.getString(cursor.getColumnIndex("report_time"));
	        	if (strData == null || TextUtils.isEmpty(strData) || "*/*0".equals(strData)){
	        		showHintDialog(R.string.fence_add_msg);
	        		return;
	        	}
	         }else{
					return;
			}
	        if(cursor!=null){
				cursor.close();
				cursor = null;
			}
	        //判断最多添加多少个围栏
			cursor = getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null, null, null);
			if(cursor != null && cursor.getCount() >= Utils.getMaxFenceNum(this)){
				showHintDialog(R.string.fence_err_full);
				return;
			}
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.fence_center)).sendToTarget();
		fenceData = new FenceData();// the fence added or edited last stays in fenceDataList
		// Action 1 marks a new fence, so packAddHttpContent sends FENCE with coordinates and
		// setResultText expects a numeric id in the reply.
		fenceData.setAction(1);
		
		addFence();// 添加围栏
	}
	
	/**
	 * Opens FenceActivity in modify mode only when fences are stored. A negative request code
	 * means no result comes back, so this behaves like startActivity.
	 */
	private void modifyFence() {
		Cursor cursor = null;
		final String[] FENCE_PROJECTION = new String[] { "fence_id", "fence_name",
				"latitud", "longitud", "radius", "status",
				"condition", "type", "number", "email" };
		try {
			cursor = getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, FENCE_PROJECTION,null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.no_fence_data)).sendToTarget();
				return;
			}
			Intent intent = new Intent(this, FenceActivity.class);
			intent.putExtra(FenceActivity.FENCE_KEY, FenceActivity.FENCE_MODIFY);
			startActivityForResult(intent, -1);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private EditText edFenceName,edLon,edLat,edPosition,edRadius,email_fence;
	private RadioButton radioOpen,radioClose;
	private CustomDropDownList condition,type;
	/**
	 * Binds the first fence dialog. Next checks, in order: a non-blank name, a radius not starting
	 * with "0", a name of letters, digits, underscore or CJK characters only, and an integer
	 * radius up to 100000. For example, "0500" and "" fail the format check and "200000" fails the
	 * maximum. A valid form hides this dialog and builds the second one.
	 */
	private void initFenceViews(View v) {
		edFenceName = (EditText) v.findViewById(R.id.fence_name);
		edLon = (EditText) v.findViewById(R.id.edit_lon);
		edLat = (EditText) v.findViewById(R.id.edit_lat);
		edPosition = (EditText) v.findViewById(R.id.edit_position);
		edRadius = (EditText) v.findViewById(R.id.edit_radius);
		radioOpen = (RadioButton) v.findViewById(R.id.status_open);
		radioClose = (RadioButton) v.findViewById(R.id.status_close);
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(R.string.fence);
		Button btnNext = (Button) v.findViewById(R.id.btn_next);
		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(edFenceName.getText().toString()) || TextUtils.isEmpty(edFenceName.getText().toString().trim())){
					getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.input_correct_fenceName)).sendToTarget();
					return;
				}
				 if (edRadius.getText().toString().trim().startsWith("0")) {
		   		      getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.fence_radius_format_err)).sendToTarget();
		   		      return;
		   		} 
				 String reg="^[a-zA-Z0-9_\u4e00-\u9fa5]+$";
				if(!edFenceName.getText().toString().trim().matches(reg)){
	   		    	getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.input_fenceName_err)).sendToTarget();
				    return;
				}
				try {
					int range = Integer.parseInt(edRadius.getText().toString().trim());
					if (range > 100000) {
						getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.fence_radius_max_err)).sendToTarget();
						return;
					}
				} catch (Exception e) {
					getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.fence_radius_format_err)).sendToTarget();
					return;
				}
				fenceDialog.hide();// hide createFenceDialog
				AlertDialog.Builder builder = new AlertDialog.Builder(Map2Activity.this);
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = mLayoutInflater.inflate(R.layout.fence_page_next,null);
				initFenceNextViews(layout);
				builder.setView(layout);
				fenceDialogNext = builder.create();
				fenceDialogNext.show();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel also removes the map tap listener, so further taps stop opening fence
				// dialogs.
				fenceDialog.hide();
				mBaiduMap.setOnMapClickListener(null);
			}
		});
	}
	
	/**
	 * Fills the coordinate fields right away. The address arrives later in MySearchListener; if
	 * starting the reverse geocode throws, an error text is shown instead.
	 */
	private void setFenceDialogData(LatLng point){
		edLon.setText("" + point.longitude);
		edLat.setText("" + point.latitude);

		if (mMKSearch == null) {
			mMKSearch = GeoCoder.newInstance();
			mMKSearch.setOnGetGeoCodeResultListener(new MySearchListener());
		}
		try {
			mMKSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
		} catch (Exception e) {
			edPosition.setText(R.string.search_error);
		}
	}
	
	private LinearLayout numberLayout;
	/**
	 * Condition and type are stored as 1-based strings and shown by index minus one: stored type
	 * "2" selects strType[1]. An empty value selects the first entry. Previous returns to the
	 * first dialog, cancel closes both and leaves add mode, and save validates before starting
	 * FenceThread.
	 */
	private void initFenceNextViews(View v)
	{
		String number=null,email=null;
		email_fence = (EditText) v.findViewById(R.id.email_fence);
		condition = (CustomDropDownList) v.findViewById(R.id.condition);
		String []strCondition = getResources().getStringArray(R.array.fence_condition);
		List<String> list = Arrays.asList(strCondition);	
		condition.setData(list);
		if(!TextUtils.isEmpty(fenceData.getCondition()))
			condition.setSelectedData(strCondition[Integer.valueOf(fenceData.getCondition()) -1]);
		else
			condition.setSelectedData(strCondition[0]);
		
		type = (CustomDropDownList) v.findViewById(R.id.type);
		String []strType = getResources().getStringArray(R.array.fence_type);
		List<String> typelist = Arrays.asList(strType);	
		
		type.setData(typelist);
		if(!TextUtils.isEmpty(fenceData.getType()))
			type.setSelectedData(strType[Integer.valueOf(fenceData.getType()) -1]);	
		else
			type.setSelectedData(strType[0]);	
	
		dynamicAddNumAndEmail(v,number,email);
		
		Button btnCommit = (Button) v.findViewById(R.id.btn_previous);
		Button btnNextCancel = (Button) v.findViewById(R.id.btn_next_cancel);
		Button btnSave = (Button) v.findViewById(R.id.btn_save);

		btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fenceDialogNext.hide();
				fenceDialog.show();
			}
		});

		btnNextCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fenceDialogNext.hide();
				fenceDialog.hide();
				mBaiduMap.setOnMapClickListener(null);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = getDynamicNumber();
				String email = getDynamicEmail();
				if (checkData(number, email)){
					//保存当前围栏信息的thread
					new FenceThread(number,email).start();
				}
			}
		});
	}

	private String getDynamicEmail()
	{
		StringBuffer email = new StringBuffer();
		
		email.append(email_fence.getText().toString());
		
		return  email.toString(); 
	}
	
	private int mFenceNumerLength = 0;
	/**
	 * Joins the text of checked number boxes with ":", for example "A:B" when both are checked.
	 * With no box checked it returns an empty string.
	 */
	private String getDynamicNumber()
	{
		CheckBox numberBox;
		StringBuffer numberCheck = new StringBuffer();
		for(int i=0;i<mFenceNumerLength;i++)
		{
			numberBox = (CheckBox)numberLayout.findViewWithTag(DIALOG_FENCE_NUMBER_ID+i);
			if(numberBox.isChecked())
			{	
				if(!TextUtils.isEmpty(numberCheck.toString()))
					numberCheck.append(":");
				numberCheck.append(numberBox.getText().toString());
				
			}
		}
		return numberCheck.toString();
	}
	
	private boolean checkData(String number,String email) {
		boolean isOK = false;
		int flag_type = type.getSelectedPosition();// 获取类型状态
		if (flag_type ==1 && (TextUtils.isEmpty(number)||!TextUtils.isEmpty(email))) {
			showHintDialog(R.string.fence_err);
		} else if (flag_type == 2 && (TextUtils.isEmpty(email)||!TextUtils.isEmpty(number))) {
			showHintDialog(R.string.fence_err);
		}else if (flag_type == 3 && (TextUtils.isEmpty(email)||TextUtils.isEmpty(number))) {
			showHintDialog(R.string.fence_err);
		}else if((flag_type == 2 || flag_type == 3) && !email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")){
            showHintDialog(R.string.email_err);
		} else {
			isOK = true;
		}
		return isOK;
	}
	
	/**
	 * mFenceNumerLength is 1 when any master numbers are saved, so only the first one is offered.
	 * It is pre-checked when the fence's stored number text contains it. The email field is
	 * prefilled from fenceData.
	 */
	private void dynamicAddNumAndEmail(View v,String selectNumber,String selectEmail) {
		
		numberLayout = (LinearLayout) v.findViewById(R.id.check_number);
		CheckBox numberBox;
		String[] master_number = Utils.getStringArray(getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE),"mater_number", null);
		mFenceNumerLength = master_number==null?0:1;
		for(int i=0;i<mFenceNumerLength;i++)
		{
			numberBox = new CheckBox(this);
			numberBox.setTag(DIALOG_FENCE_NUMBER_ID+i);
			numberBox.setText(master_number[i]);
			if(!(TextUtils.isEmpty(fenceData.getNumber()))&&fenceData.getNumber().contains(master_number[i]))
				numberBox.setChecked(true);
			numberLayout.addView(numberBox);
		}
		
		email_fence.setText(fenceData.getEmail());
	}

	/**
	 * The address is written only while the address field is on screen, so late results after the
	 * dialog closes are dropped.
	 */
	public class MySearchListener implements OnGetGeoCoderResultListener {

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null) {
				LogUtil.log(TAG, "result.strAddr " + result.getAddress());
				if (edPosition != null && edPosition.isShown()) {
					edPosition.setText(result.getAddress());
				}
			}
		}

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
		}
	}
	
	/**
	 * Scales by 10^6 in both directions: 39915378 becomes 39.915378, and 39.915378 becomes
	 * 39915378, truncated toward zero.
	 */
	private double dataConvert(int data) {
		return data / 1.0E+6;
	}

	private int dataConvert(double data) {
		return (int) (data * 1.0E+6);
	}

	/**
	 * 退出提示框
	 */
	public void showAlertDialog() {
		Dialog dialog = new CustomDialog(this, R.string.app_name,getString(R.string.exit_info),new CustomDialog.OnOKButtonClickListener() {
				@Override
				public void onClick() {
					stopService(new Intent(Map2Activity.this,NetworkMonitor.class));
					LatLng centerPoint = mBaiduMap.getMapStatus().target;
					Utils.setLatestMapCenterLocation(Map2Activity.this, centerPoint.latitude, centerPoint.longitude);
					finish();
					System.exit(0);
					}
				});
		
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public void enlargeTouchRegion() {
	}

	/**
	 * Posted so the child has been laid out before its hit rect is read. Doubling the bottom and
	 * right edges grows the rect, for example (10,10,50,40) to (10,10,100,80). A parent holds only
	 * one TouchDelegate, so a later call replaces this one.
	 */
	public void setupTouchArea(final View parent, final View child) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rc = new Rect();
				child.getHitRect(rc);
				rc.bottom *= 2;
				rc.right *= 2;
				parent.setTouchDelegate(new TouchDelegate(rc, child));
			}
		});
	}
	
	public void dbSaveData()
	{
	}
	/** 
	 * 围栏设置结果处理：添加或修改围栏
	 */
	public void setResultText(String result) {
		
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(result);
		ContentValues values = new ContentValues();
		LogUtil.log("fence result:" + result);
		if(isNum.matches() && fenceData.getAction() == 1){
			
			fenceData.setFenceId(Integer.valueOf(result));
			// 添加围栏
			values.put("fence_id", fenceData.getFenceId());
			values.put("fence_name", fenceData.getFenceName());
			values.put("baby_num", Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)));
			values.put("longitud", fenceData.getLongitud());
			values.put("latitud", fenceData.getLatitud());
			values.put("radius", fenceData.getRadius());
			values.put("status",fenceData.getStatus());
			values.put("condition",fenceData.getCondition());
			values.put("type", fenceData.getType());
			values.put("number", fenceData.getNumber());
			values.put("email", fenceData.getEmail());
			getContentResolver().insert(LocationDB.FenceColumns.FENCE_CONTENT_URI, values);

		    showSingleBaiduFence(fenceData, true);
			
		    fenceDialogNext.hide();
		    fenceDialog.hide();
		    
			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.success)).sendToTarget();

		}else if(fenceData.getAction() == 0){
			// 修改围栏
			String arg = "\"fence_id\"=?";
			String[] args = new String[] { String.valueOf(fenceData.getFenceId()) };
			values.clear();
			values.put("fence_name", fenceData.getFenceName());
			values.put("radius", fenceData.getRadius());
			values.put("status",fenceData.getStatus());
			values.put("condition",fenceData.getCondition());
			values.put("type", fenceData.getType());
			values.put("number", fenceData.getNumber());
			values.put("email", fenceData.getEmail());
			getContentResolver().update(LocationDB.FenceColumns.FENCE_CONTENT_URI, values, arg, args);
			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.success)).sendToTarget();
			
			LatLng point = new LatLng(fenceData.getLatitud(), fenceData.getLongitud());
			
			fenceDialogNext.hide();
			fenceDialog.hide();
			
			// Drops the old overlays of the edited fence at the same index in all three lists,
			// keeping them parallel, before showSingleBaiduFence appends the new ones.
			for(int i=0 ; i < fenceDataList.size() ; i++){
				if(fenceDataList.get(i).getFenceId()== fenceData.getFenceId()){
					fenceMarkerList.get(i).remove();
					fenceMarkerList.remove(i);
					fenceCircleList.get(i).remove();
					fenceCircleList.remove(i);
					fenceDataList.remove(i);
				}
			}
			
			showSingleBaiduFence(fenceData, true);
		} else {
			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,getString(R.string.set_cmd_failed)).sendToTarget();
		}
		
		// Hides the trace bar after a fence change, whatever the result.
		recordLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Parses the semicolon login reply by fixed position, so segment order must not change.
	 * Terminal status "0" asks for reactivation and "3" reports a stopped number; both return
	 * false. Otherwise it saves master numbers, limits, the user list, the config row and all
	 * fences, replacing the old config and fence rows.
	 */
	private boolean saveReturnData(String result){
		LogUtil.log("save return data:"+result);
		
		// 登录返回数据以分号分隔：
		// HFWAPK-LOGINSUCCESS;TERMINALINFO:...;MASTERINFO:...;ALL_USER_NUM:...;...;FENCE:...
		int i = 0;
		int j = 0;

		boolean bRet = true;

		List<String> masterList = new ArrayList<String>();
		List<String> emailList = new ArrayList<String>();
		String[] strCmd = result.split(";");

		String[] terminal = strCmd[++i].split(":")[1].split(",");
		String[] master = strCmd[++i].split(":");// 获取主号码信息
		
		if (terminal[0].equals("0")) {
			bRet = false;
			try{
				String[] master_num = strCmd[2].split(":")[1].split(",");
				String body = selectAddr+":"+master_num[0];
				LogUtil.log(TAG,body);
				
				//跳转到激活界面。
				mBaseHandler.obtainMessage(Utils.EVENT_ID_NEED_REACTIVE,body).sendToTarget();
			}catch (Exception e) {
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
			}
		} else if (terminal[0].equals("3")) {
			bRet = false;
			mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG,"该号码已经停用，不能切换").sendToTarget();
		} else {
			// 保存主副号码
			SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);  //存储键值对形式的数据
			SharedPreferences.Editor me = sp.edit(); //editor是sharedpreferences数据的编辑器
			Utils.number_email.clear();
			Utils.email_number.clear();
			for (j=1;j<master.length;j++) {
				String[] subMaster = master[j].split(",");
				if (subMaster.length == 1) {
					Utils.number_email.put(subMaster[0], "");
					masterList.add(subMaster[0]);
				} else {
					if(!TextUtils.isEmpty(subMaster[0]) && !"null".equals(subMaster[0])) Utils.number_email.put(subMaster[0], subMaster[1]);
					if(!TextUtils.isEmpty(subMaster[1]) && !"null".equals(subMaster[1])) {
						Utils.email_number.put(subMaster[1], subMaster[0]);
						emailList.add(subMaster[1]);
					}
					masterList.add(subMaster[0]);
					if(j == 1) {
						me.putString("main_mater_number", subMaster[0]);
					}
				}
			}
			Utils.putStringList(me, "mater_number", masterList);
			Utils.putStringList(me, "mater_email", emailList);
			// Terminal fields 1 to 5 must be integers; Integer.valueOf throws on anything else,
			// and that exception is not caught here.
			me.putInt("report_range",Integer.valueOf(terminal[1]));
			me.putInt("rest_range", Integer.valueOf(terminal[2]));
			me.putInt("allowNumber_range", Integer.valueOf(terminal[3]));
			me.putInt("alarm_range", Integer.valueOf(terminal[4]));
			me.putInt("max_fence_num", Integer.valueOf(terminal[5]));
			//获取allusernum
			String[] userNum = strCmd[++i].split(":");
			List<String> userList = new ArrayList<String>();
			for(j=1;j<userNum.length;j++){
				String[] temp = userNum[j].split(",");
				userList.add(temp[0]);
			}
			 Utils.putStringList(me, "all_baby_number", userList);
			me.commit();
			// Segments 4 to 10 contribute the text after their first colon. The literal "null"
			// means the value is left out of the config row. Segment 11 keeps everything after its
			// first colon.
			String keyNum = strCmd[++i].split(":")[1];
			String reportTime = strCmd[++i].split(":")[1];
			String sleepTime = strCmd[++i].split(":")[1];
			String sosNumber = strCmd[++i].split(":")[1];
			String allowNumber = strCmd[++i].split(":")[1];
			String alarmTime = strCmd[++i].split(":")[1];
			String trigger = strCmd[++i].split(":")[1];
			String xm = strCmd[++i];
			String fence  = strCmd[++i];
			ContentValues values = new ContentValues();
			if(!"null".equals(reportTime)) values.put("report_time", reportTime);
			if(!"null".equals(sleepTime) && sleepTime != null) values.put("sleep_time", sleepTime);
			if(!"null".equals(sosNumber)) values.put("sos_number", sosNumber);
			if(allowNumber.compareTo("null") != 0) values.put("allow", allowNumber);
			if(!"null".equals(alarmTime)) values.put("alarm", alarmTime);
			if(trigger.compareTo("null") != 0) values.put("alarm_sms", trigger);
			if(!TextUtils.isEmpty(xm)){
				values.put("sleep_time_temp", xm.substring(xm.indexOf(":")+1));
			}
			
			values.put("phone_num", selectAddr);
			values.put("key_num", keyNum);
			getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, null, null);
			getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values);
			if (!fence.split(":")[1].equals("null")) {
				
				String[] arrayFence = fence.split(":");
				
				int fenceCmdLength = arrayFence.length;
				getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
				for (j=1;j<fenceCmdLength;j++) {
					// Fence fields are id, name, terminal, longitude, latitude, radius, status,
					// condition and type, plus an optional number when there are 10 or more
					// fields. Note that longitude comes before latitude in this order.
					String[] subFence = arrayFence[j].split(",");
					// 添加围栏
					values.clear();
					values.put("fence_id", subFence[0]);
					values.put("fence_name", subFence[1]);
					values.put("baby_num", subFence[2]);
					values.put("longitud", subFence[3]);
					values.put("latitud", subFence[4]);
					values.put("radius", subFence[5]);
					values.put("status", subFence[6]);
					values.put("condition", subFence[7]);
					values.put("type", subFence[8]);
					if(subFence.length >= 10){
					  values.put("number", subFence[9]);
					}
					getContentResolver().insert(LocationDB.FenceColumns.FENCE_CONTENT_URI, values);
				}
			} else {
				getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
			}
		}
		return bRet;
	}
	
	/**
	 * 更新轨迹点
	 */
	@Override
	public void updateTracePoint(TracePoint updatedPoint) {
		if (updatedPoint.getFlag() == 0) {
			ArrayList<TracePoint> recordList = babyData.getRecordList();
			for (int index = 0; index < recordList.size(); index++) {
				TracePoint point = recordList.get(index);
				if (updatedPoint.getIndex() == point.getIndex()) {
					babyData.modifyRecordList(index, updatedPoint);
					return;
				}
			}
		}
	}
	
	private String getHttpHeader() {
		String http = Utils.getHttpUrl(this);
		return http.substring(0, http.lastIndexOf("http") - 1);
	}

	/**
	 * Uses the blocking SyncHttpClient, so it must run off the UI thread; callers are the push
	 * receiver's thread and the JSON Timer thread. The whole JSON text is URL-encoded and posted
	 * as application/json. Non-empty successful replies go to dealWithJsonResponse, and failures
	 * are only logged.
	 */
	private void sendJsonDWRequest() {
		String url = getHttpHeader() + endUrl;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", "GetGpsTrajectory");// 请求轨迹
			jsonObject.put("protocalversion",Utils.getAppVersionName(mContext));// 协议版本
			jsonObject.put("userid", babyData.getUserId());// 百度云推送userid
			jsonObject.put("channelid", babyData.getChannelId());// 百度云推送channelid
			jsonObject.put("loginuser", Utils.getLoginAddr(this));// 登陆设备（手机号码）
			jsonObject.put("loginpwd",Utils.getBabyPassword(this));// 登陆密码
			jsonObject.put("terminalphonenum", Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this)));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String httpContent = jsonObject.toString();
		StringEntity jsonEntity = null;
		LogUtil.log("sendJsonDWRequest");
		try {
			String encoderJson = URLEncoder.encode(httpContent, "UTF-8");
			jsonEntity = new StringEntity(encoderJson);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		SyncHttpClient client = new SyncHttpClient();
		client.post(this, url, jsonEntity,"application/json", new AsyncHttpResponseHandler() {
							@Override
							public void onFailure(int statusCode,Header[] headers, byte[] bytes,Throwable throwable) {
								LogUtil.log("onFailure :" + statusCode);
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
								LogUtil.log("onSuccess " + new String(bytes));
								String result = new String(bytes);
								if (!TextUtils.isEmpty(result)) {
									 dealWithJsonResponse(result);
								}
							}
						});
	}

	/**
	 * A reply is accepted when status is not FAIL, result is "1", its time sorts after curTime,
	 * and its minute field is at most 3 above curTime's. The message is built with dWGetResult
	 * before setLockJson(false) resets it to 0, so handleMessage still sees the waiting state.
	 */
	private void dealWithJsonResponse(String result) {
		try {
			JSONObject object = new JSONObject(result);
			String status = object.getString("status");
			String res = object.getString("result");
			
			if(!status.equalsIgnoreCase("FAIL") && res.equals("1")){
				
				String time = object.getString("time");
				if(time.compareTo(curTime)>0){
					if(Integer.valueOf(time.split(":")[1]) - Integer.valueOf(curTime.split(":")[1])<=3){
						mBaseHandler.obtainMessage(Utils.HANDLER_WHAT_DW_RET_SUCCESS,dWGetResult,0,result).sendToTarget();
						setLock(false);
						setLockJson(false);
						smsContent = null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call restarts the poll count. Turning the lock on starts the polling timer. Turning it
	 * off resets dWGetResult to 0 and cancels both the task and the timer.
	 */
	public void setLockJson(boolean bon){
		LogUtil.log("setLockJson bon "+bon);
		bJsonLock = bon;
		lockJsonTime = 0;
		if(bon){
			startTimerJson();
		}else{
			dWGetResult = 0;
			if(jsonTask != null){
				jsonTask.cancel();
				jsonTask = null;
			}
			if(mTimerJson != null){
				mTimerJson.cancel();
				mTimerJson = null;
			}
		}
	}
	
	/**
	 * The first poll runs after 25 s and then every 5 s on the Timer thread. With lockJsonTime
	 * allowed up to 18, at most 19 polls run, the last about 25 + 18 × 5 = 115 s after the start.
	 * After that the task cancels itself and clears the lock.
	 */
	private void startTimerJson(){
		LogUtil.log("startTimerJson");
		if(mTimerJson != null ){
			mTimerJson.cancel();
			mTimerJson = null;
		}
		
		mTimerJson = new Timer();
		jsonTask = new TimerTask() {
			@Override
			public void run() {
				LogUtil.log("lockJsonTime "+lockJsonTime);
				if((lockJsonTime <= 18 && bJsonLock) || mTimerJson == null){
					if(bJsonLock)sendJsonDWRequest();
					lockJsonTime ++;
				}else{
					cancel();
					mTimerJson.cancel();
					mTimerJson = null;
					bJsonLock = false;
				}
			}
		};
		
		try {
			mTimerJson.schedule(jsonTask, 25*1000, 5*1000);//25秒之后，每隔5秒钟请求一次
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
			e.printStackTrace();
		}
	}
	
	TimerTask jsonTask;
	int lockJsonTime = 0;

	/**
	 * The constructor runs on the UI thread to show the progress dialog and its back-key handling.
	 * run builds the command from the dialog fields and sends it through SmsService; handleMessage
	 * hands the reply to setResultText when it arrives as HANDLER_HTTP_RET_FENCE.
	 */
	private  class FenceThread extends Thread {
		String number = null;
		String email = null;

		public FenceThread(String number,String email) {
			this.number = number;
			this.email  = email;
			showProgressDialog();
			setProgressDialogBackListener(keylistener);
		}
		
		@Override
		public void run() {
			mBaiduMap.setOnMapClickListener(null);
			String httpContent = packAddHttpContent(number,email);
			msgService.sendHttpAddFenceCmd(mBaseHandler, httpContent);
		}
	}

	/**
	 * 软件升级广播接收器。处理升级相关事件。
	 */
	private class SoftWareUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if("update_soft".equals(actionName)){
				showUpdateAlertDialog();
			}
		}
	}
	
	/**
	 * 发送短信的接收器，可以收到短信是否发送成功，对方是否接收成功
	 * 
	 */
	private class HttpSendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			int resultCode = getResultCode();
			abortBroadcast();
			
			if (actionName.equals("lab.sodino.sms.send")) {// 短信是否发送成功
				switch (resultCode) {
				case Activity.RESULT_OK:
					LogUtil.log(TAG, "Map2Activity ACTION_SMS_SEND RESULT_OK ");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:// send error
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					LogUtil.log(TAG, "Map2Activity send error");
					closeProgressDailog();//关闭进度条提示框并清除设置项
					setLock(false);
					setLockJson(false);
					if(smsContent != null){
						showHintDialog(R.string.sms_send_fail);
					}
					break;
				}
			} else if (actionName.equals("lab.sodino.sms.delivery")) {// 短信是否接收成功
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					LogUtil.log(TAG, "ACTION_SMS_DELIVERY OK");
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_NO_SERVICE:

					LogUtil.log(TAG, "ACTION_SMS_DELIVERY ERROR ");
					closeProgressDailog();
					setLock(false);
					setLockJson(false);
					showHintDialog(R.string.sms_send_fail);
					break;
				}
			}
		}
	}
	
	/**
	 * 请求设备位置
	 *
	 */
	private class LocationThread extends Thread{
		public LocationThread(Handler handler){
			setProgressDialogBackListener(keylistener);
		}
		@Override
		public void run() {
			String userId = babyData.getUserId();
			String channelId = babyData.getChannelId();
			String babyPassword = Utils.getBabyPassword(Map2Activity.this);
			String babyNumber=Utils.getCurrentBabyAddr(Map2Activity.this, Utils.getLoginAddr(Map2Activity.this));
			
			httpContent = "HFWAPK--DWSTART" + "," + babyNumber + ","
					+ babyPassword + "," + channelId + "," + userId;
			
			SimpleDateFormat  sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			curTime = sDateFormat.format(new  Date());//获取当前时间。
			smsContent = msgService.sendHttpGetLocationCmd(
					mBaseHandler, httpContent);
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {//点击地图上的标注，显示信息窗
		if(marker.equals(mDWMarker)){
			if(!TextUtils.isEmpty(babyData.getDwInfo())){
				createPopShow(marker.getPosition(), babyData.getDwInfo(),1);
			}
		}else if(fenceMarkerList.contains(marker)){
			int index = fenceMarkerList.indexOf(marker);
			createPopShow(marker.getPosition(), PackShowFenceData(fenceDataList.get(index)) , 3);
		}else if(traceMarkerList.contains(marker)){
			int index = traceMarkerList.indexOf(marker);
			TracePoint point = babyData.getRecordList().get(index);
			String addr = point.getAddr();
			
			if(!TextUtils.isEmpty(addr)){
				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.popup2);
				button.setText(addr);
				mInfoWindow = new InfoWindow(button , marker.getPosition() , 0);
		        //显示InfoWindow
				mBaiduMap.showInfoWindow(mInfoWindow);
			}
		}
		return false;
	}
}
