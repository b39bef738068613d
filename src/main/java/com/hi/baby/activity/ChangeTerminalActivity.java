/*
 * Runs the login screen for a terminal number and password, optionally pointed at a different
 * server address, and performs the login over HTTP on background threads. onCreate starts push
 * binding with a 30-second retry timer, restores saved credentials and may log in automatically.
 * doLogin checks the input, shows a progress dialog and starts LoginThread, which needs push user
 * and channel ids; when they are missing it sets bDoLogin so a later BIND broadcast calls doLogin
 * again. On success saveReturnData stores the server reply in preferences and content-provider
 * tables, saveCurrentUser records the account, and handler message 0 starts GetBabyLevelThread,
 * which queries the terminal version and opens the map screen. loginName, loginPassword, counter
 * and bDoLogin are shared between the UI thread, timers and worker threads.
 */
package com.hi.baby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.hi.baby.R;
import com.hi.baby.activity.setting.CustomDialog;
import com.hi.baby.activity.setting.ForgetPasswordActivity;
import com.hi.baby.adapter.TextViewDeleteAdapter;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.http.UpdateService;
import com.hi.baby.model.BabyData;
import com.hi.baby.model.GuideElement;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.service.NetworkMonitor;
import com.hi.baby.utils.LogUtil;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.CustomGuideDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeTerminalActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, TextWatcher {

	private EditText mNumber;
	private EditText mPlatform;
	private EditText mPassword;
	private EditText edAddrID;
	private EditText edPortID;
	private LinearLayout mPartPlatform;
	private Button mLogIn;
	private ImageView numberSelect;
	private ImageView platformSelect;
	private CheckBox rememberPwd;
	private CheckBox auto_login;
	private RelativeLayout numberItem;
	private PopupWindow popupWindow;
	/**
	 * Account numbers read from the account table. The same list instance is shared by the
	 * drop-down popup, its adapter and ItemDelete, which removes entries in place so the adapter
	 * sees the change.
	 */
	private List<String> numberList;
	private TextViewDeleteAdapter adapter;
	private ImageView mIVLogo;
	private AlertDialog alertDialog;
	private Context mContext;
	/**
	 * Set by doLogin with all whitespace removed, then read off the UI thread by LoginThread,
	 * saveReturnData and saveCurrentUser.
	 */
	private String loginName = "";  // 登入的终端号码
	private String loginPassword = ""; // 登入的终端密码
	/**
	 * Push-binding retry count. The handler retries while it is below 3 and reports failure when
	 * it equals 3. The back key and a cancelled progress dialog set a non-zero value to 11 so that
	 * neither branch fires again; the login button resets it to 0.
	 */
	private int counter = 0;
	private  Intent serverIntent;
	/**
	 * Taps on the logo image. From the tenth tap on, every tap opens the password dialog, and a
	 * correct entry or Cancel resets the count.
	 */
	private int logoClickCount = 0;
	private String testData = "HFWAPK-LOGINSUCCESS;TERMINAL:1,5,5,5,5,5;Master:13800000001,parent1@mail.example:13800000002,parent2@mail.example;SETNUM:13800000001,13800000003,13800000004,13800000005;REPORT:*/0900180030;SLEEP:24/11161119/16161816;SOS:13800000006;ALLOWCALL:13800000007;ALARM:null;TRIGGER:000013800000001;XM:15:00;FENCE:4,24,13800000008,121.558975,31.156859,100.0,1,3,3,13800000001/13800000002,13800000001/13800000002";
	private CustomGuideDialog guideDialog = null;
	private SoftWareUpdateReceiver softWareUpdateReceiver = null;
	private IntentFilter softUpdateFilter;
	private Dialog softUpdateDialog = null;
	/**
	 * Created lazily and set back to null when cancelled. A cancelled java.util.Timer cannot
	 * schedule new tasks, so each restart needs a fresh instance.
	 */
	private Timer pushTimer = null;
	/**
	 * Set by LoginThread when the push ids are not yet available. The BIND broadcast checks it and
	 * calls doLogin again, so the deferred login completes once binding finishes.
	 */
	boolean bDoLogin = false;
	Thread loginThread;
	private ProgressDialog mProgressDialog;
	private Dialog hintDialog = null;
 	private BabyData babyData; // 当前用户数据
 	private String httpUrl;
	/**
	 * Constructed without a looper argument on the main thread, so messages posted from
	 * LoginThread, saveReturnData and the timers are handled on the UI thread, where dialogs and
	 * toasts can be shown.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// Posted by LoginThread only after saveReturnData has returned true and
				// saveCurrentUser has run.
				case 0: {  //登入成功
					new GetBabyLevelThread().start();
					break;
				}
				case Utils.EVENT_SHOW_TOAST: {
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}

				// Posted when the 30-second bind timer expires. Push work and the timer are
				// restarted while counter is 0, 1 or 2; after the third retry counter is 3, so the
				// next timeout closes the progress dialog and shows the failure hint. That branch
				// does not restart the timer, so nothing further arrives from it.
				case Utils.EVENT_PUSH_SERVICE_ERR:
					if(counter < 3) {
						stopPushBindTimer();
						PushManager.startWork(mContext,
								PushConstants.LOGIN_TYPE_API_KEY,
								Utils.getMetaValue(ChangeTerminalActivity.this, "api_key"));
						startPushBindTimer();
						LogUtil.log("Baby", "EVENT_PUSH_SERVICE_ERR bDoLogin" + bDoLogin);
						counter ++;
					} else if(counter == 3) {
						// 已经连续尝试3次，仍然未绑定推送服务，提示用户
                        closeProgressDailog();
                        showHintDialog(getString(R.string.login_failure));
					}
					break;
					
				// Sent by saveReturnData when the terminal status is 0. msg.obj holds a
				// "number:master" string that is passed to ReActiveActivity, and its result is
				// handled in onActivityResult.
				case Utils.EVENT_ID_NEED_REACTIVE: {
					Intent mi = new Intent();
					mi.setClass(ChangeTerminalActivity.this, ReActiveActivity.class);
					mi.putExtra("body", (String) msg.obj);
					startActivityForResult(mi, Utils.INTENT_REQ_REACTIVE);
					break;
				}

				// Posted once by the 500 ms timer in onCreate while the login guide has not yet
				// been shown.
				case Utils.EVENT_SHOW_GUIDE:
					addGuideImage();
					break;
				default: {
					break;
				}
			}
		}
	};
    private CancelListener mCancelListener = new CancelListener();
	

	/**
	 * Steps run in this order: clear the logged-in flag, start push binding if needed, build the
	 * views, then fill in credentials and possibly log in. The guide and version check run
	 * alongside.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		LogUtil.isDebug = false;
		
		if (BabyMainApplication.getInstance() != null) {
		} 
		
		// Marks the application as not logged in until saveCurrentUser sets the flag again after a
		// successful login.
		BabyMainApplication.getInstance().setHasLogin(false);
		// 未绑定推送时启动百度推送，并开始绑定超时计时
		if(!Utils.hasBind(mContext)) {
			PushManager.startWork(mContext,
					PushConstants.LOGIN_TYPE_API_KEY,
					Utils.getMetaValue(this, "api_key"));
			startPushBindTimer();
		}

		// requestFeature has to be called before setContentView, otherwise Android throws at
		// runtime.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_terminal_activity);
		// The history must be loaded before initViews, because initViews puts its first entry into
		// mNumber. That fires onTextChanged, which may fill in the saved password and platform.
		numberList = getUserNameHistory();
		initViews();
		
		setupUserNameArrowState();
		
		// Asks UpdateService to check the version. The outcome comes back as an "update_soft"
		// broadcast to the receiver that onResume registers with this filter.
		Intent serverIntent = new Intent(this,UpdateService.class);
		serverIntent.setAction("checkversion");
		startService(serverIntent);
		// One receiver and one filter serve both the update prompt ("update_soft") and the
		// push-bound notice ("BIND").
		softWareUpdateReceiver = new SoftWareUpdateReceiver();
		softUpdateFilter = new IntentFilter();
		softUpdateFilter.addAction("update_soft");
		softUpdateFilter.setPriority(1000);
		softUpdateFilter.addAction("BIND");
		// The stored auto-login entry has the form "number;password;platform", as written by
		// onCheckedChanged and saveCurrentUserPreference.
		String autoNum = Utils.getAutoLogin(this);
		String act = getIntent().getAction();
		// After a logout or a password change, only the last login number is filled in, and no
		// login is started. Auto-login is ticked when the stored entry begins with that number,
		// for example "13800000001;pw;" for 13800000001.
		if(getIntent() != null && ("action_logout".equals(act) || "modify_password".equals(act))) {
			String defaultNumber = Utils.getLoginAddr(this);
			mNumber.setText(defaultNumber);
			if(!TextUtils.isEmpty(defaultNumber) && autoNum.startsWith(defaultNumber)) {
				auto_login.setChecked(true);
			}
		} else {
            // Otherwise a stored entry logs in at once. String.split drops trailing empty strings,
            // so "13800000001;pw;" gives two parts and the platform is left alone, while
            // "13800000001;pw;host:80" gives three. Setting mNumber first runs the account lookup,
            // and the stored password then overwrites whatever that lookup filled in.
            if(!TextUtils.isEmpty(autoNum)) {
                auto_login.setChecked(true);
                String[] temp = autoNum.split(";");
                mNumber.setText(temp[0]);
                mPassword.setText(temp[1]);
                if(temp.length == 3) {
                    mPlatform.setText(temp[2]);
                }
                doLogin();
            }
        }
		
		// The guide reads on-screen view positions, so it is posted after a 500 ms delay. The
		// timer cancels itself after firing once, and the guideDialog check keeps a second dialog
		// from being built.
		if(!Utils.isGuided(mContext, "login_is_guided")) {
			Timer timer = new Timer();
	        timer.schedule(new TimerTask()
	        {
	            @Override
	            public void run()
	            {
	            	if(guideDialog == null){
					    mHandler.obtainMessage(Utils.EVENT_SHOW_GUIDE).sendToTarget();
					}
	            	timer.cancel();
	            }
	        }, 500);
		
		}
		// GetBabyLevelThread records the terminal version and the LA flag on this shared object
		// after login.
		babyData = BabyMainApplication.getInstance().getBabyData();
	}
	/**
	 * Offers the update. Both buttons dismiss the dialog first; "later" sends "stopserver" to
	 * UpdateService and "update" sends "downloadfile".
	 */
	private void  showUpdateAlertDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_dialog,null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView msg = (TextView) view.findViewById(R.id.message);
		title.setText(R.string.update);
		msg.setText(R.string.soft_update);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnCancel.setText(R.string.next_start);  // 下次再启动
        btnOk.setText(R.string.update);  //开始更新
		builder.setView(view);
		btnCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			serverIntent = new Intent(ChangeTerminalActivity.this,UpdateService.class);
    			softUpdateDialog.dismiss();
    			serverIntent.setAction("stopserver");
    			startService(serverIntent);
    		}
    	});
        
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	softUpdateDialog.dismiss();
            	serverIntent = new Intent(ChangeTerminalActivity.this,UpdateService.class);
				serverIntent.setAction("downloadfile");
				startService(serverIntent);
            }
        });
        softUpdateDialog = builder.create();
        softUpdateDialog.show();
    }

	/**
	 * Builds a one-item guide overlay that highlights the credential area, using the screen
	 * positions of the two labels and the password field.
	 */
	public void addGuideImage() {
		
		TextView tvLabelName = (TextView)findViewById(R.id.user_label);
		TextView tvLabelPassword = (TextView)findViewById(R.id.password_label);
		EditText edPassword = (EditText)findViewById(R.id.password);
		
		int[] location = new int[2];
		tvLabelName.getLocationOnScreen(location);//获取在屏幕上的坐标
		LogUtil.log("Baby", "x:"+location[0]+"y:"+location[1]);

		int[] location2 = new int[2];
		tvLabelPassword.getLocationOnScreen(location2);
		LogUtil.log("Baby", "x:"+location2[0]+"y:"+location2[1]);
		
		int[] editlocation = new int[2];
		edPassword.getLocationOnScreen(editlocation);
		
		// The rectangle runs from the user label's left edge and one label-height above its top,
		// to the password field's right edge and the password label's top. For example, a user
		// label at (40,300) that is 50 high, a password label at y=420 and a field at x=150 that
		// is 400 wide give Rect(40,250,550,420).
		Rect rect = new Rect(location[0],
				location[1]- tvLabelName.getHeight() ,
				editlocation[0]+ edPassword.getWidth(),
				location2[1]);
		String showText = getString(R.string.guide_text_login);
		GuideElement guide = new GuideElement(rect,showText);
		ArrayList<GuideElement> guideData = new ArrayList<GuideElement>();
		guideData.add(guide); 
		guideDialog = new CustomGuideDialog(this,R.style.Dialog_Fullscreen,"login_is_guided",guideData);
		guideDialog.show();
		
		
	}

	/**
	 * Undoes the registration made in onResume.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        // Android throws IllegalArgumentException when the receiver is not registered. The
        // exception is swallowed here so onStop never fails.
        try {
        	unregisterReceiver(softWareUpdateReceiver);
        }catch (Exception e) {
        }
	}

	/**
	 * Cancels the bind timer so that no retry message reaches the handler after the activity is
	 * gone, and dismisses a progress dialog that is still showing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPushBindTimer();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
	}
	
	/**
	 * Skips the dismiss while the activity is finishing, and does nothing when no hint has been
	 * shown yet.
	 */
	public void closeHintDailog(){
		if(hintDialog != null && hintDialog.isShowing() && !isFinishing()) {
			hintDialog.dismiss();
		}
	}

	/**
	 * Shows a single-button hint. Any earlier hint is closed first, so only one is ever on screen,
	 * and nothing is shown once the activity is finishing.
	 */
	public void showHintDialog(String message){
		if (!this.isFinishing()) {
			this.closeHintDailog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View  view = inflater.inflate(R.layout.custom_dialog_ok, null);
			TextView tvTitle = (TextView)view.findViewById(R.id.dialog_title);
			TextView tvMessage = (TextView)view.findViewById(R.id.message);
			tvTitle.setText(this.getString(R.string.actionbar_hint));
			tvMessage.setText(message);
			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hintDialog.dismiss();
				}
			});
			builder.setView(view);
			hintDialog = builder.create();
			// Gives the hint a system-alert window type before show(), so the window can be
			// displayed above other windows.
			hintDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			hintDialog.show();
			hintDialog.setCanceledOnTouchOutside(false);
		}
	}


	/**
	 * Finds the views and wires the click, check-change and text listeners. The text watcher is
	 * attached before the history number is filled in, so that fill-in also runs the saved-account
	 * lookup.
	 */
	private void initViews() {
		mNumber = (EditText) findViewById(R.id.number);
		mNumber.addTextChangedListener(this);
		mPlatform = (EditText) findViewById(R.id.platform);
		numberSelect = (ImageView) findViewById(R.id.numberSelect);
		mPartPlatform = (LinearLayout) findViewById(R.id.platform_item);
		// The server-address row stays hidden until it is unlocked through the logo-tap password
		// dialog.
		mPartPlatform.setVisibility(View.GONE);
		mIVLogo = (ImageView) findViewById(R.id.head);
		mIVLogo.setOnClickListener(this);
		
		rememberPwd = (CheckBox)findViewById(R.id.remember_pwd);
		auto_login = (CheckBox) findViewById(R.id.auto_login);
		auto_login.setOnCheckedChangeListener(this);
		rememberPwd.setOnCheckedChangeListener(this);
		numberSelect.setOnClickListener(this);
		platformSelect = (ImageView) findViewById(R.id.platformSelect);
		platformSelect.setOnClickListener(this);
		TextView forgetPassword=(TextView)findViewById(R.id.forgetPassword);
		forgetPassword.setOnClickListener(this);
	
		findViewById(R.id.function_demo).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		mPassword = (EditText)findViewById(R.id.password);
		
		mLogIn = (Button)findViewById(R.id.log_in);
		mLogIn.setOnClickListener(this);
		TextView apkversion = (TextView) this.findViewById(R.id.apkversion);
		apkversion.setText(Utils.getAppVersionName(this));
		
		// Prefills the first saved account number, if there is one.
		if (numberList != null && numberList.size() > 0) {
			setUserName(numberList.get(0));
		} 
	}

	/**
	 * Registration and forgot-password screens return a number to fill in, with the password
	 * cleared. Reactivation only affects whether the password is kept.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Utils.INTENT_REQ_REG) {
			if (resultCode == Activity.RESULT_OK && data.hasExtra("number") ) {
				LogUtil.log("onActivityResult num:" + data.getStringExtra("number"));
				mNumber.setText(data.getStringExtra("number"));
				mPassword.setText("");
			}
		} else if(requestCode == Utils.INTENT_REQ_FOREGETPASSWORD) {
			if (resultCode == Activity.RESULT_OK && data.hasExtra("number") ) {
				LogUtil.log("onActivityResult num:" + data.getStringExtra("number"));
				mNumber.setText(data.getStringExtra("number"));
				mPassword.setText("");
				
				// updateUser deletes the account row for the returned number, then saveUserNumDB
				// inserts a row built from loginName, the remember checkbox and the platform
				// field.
				updateUser(data.getStringExtra("number"));
			}
		} else if (requestCode == Utils.INTENT_REQ_REACTIVE) { // 手机号重新激活返回
			// After a successful reactivation the typed password is kept only when
			// remember-password is ticked.
			if(!rememberPwd.isChecked() && resultCode == Activity.RESULT_OK) {
				mPassword.setText("");
			}
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	/**
	 * Clearing the number also clears the password and unticks both checkboxes. The database is
	 * looked up only when the text reaches exactly 11 characters, so a partly typed number leaves
	 * the fields as they are.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (TextUtils.isEmpty(s)) {
			mPassword.setText("");
			rememberPwd.setChecked(false);
			auto_login.setChecked(false);
		} else if (s.length() == 11) {
		    // Reads the saved password and platform for the number just entered, for example
		    // 13800000001, from the account table.
		    final String[] CONTENT_PROJECTION = {
			    "password",
			    "platform",
		    };
		    String select = "baby_num=?";
		    Cursor cursor = null;
		    try {
		    	cursor = getContentResolver().query(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, 
				    	CONTENT_PROJECTION, 
				    	select,
				    	new String[] {s.toString()}, null);
		        
		        // Only the first matching row is used. With no match, remember-password is
		        // unticked and the password field keeps its current text.
		        if (cursor != null && cursor.moveToNext()) {
		    	    String password = cursor.getString(cursor.getColumnIndex("password"));
		    	    String platform = cursor.getString(cursor.getColumnIndex("platform"));
		    	    mPassword.setText(password);
		    	    mPlatform.setText(platform);
		    	    // The remember box follows whether a password was stored. Unticking it also
		    	    // unticks auto-login, through onCheckedChanged.
		    	    if (TextUtils.isEmpty(password)) {
		    	        rememberPwd.setChecked(false);
		    	    } else {
		    	        rememberPwd.setChecked(true);
		    	    }
		    	} else {
		    	    rememberPwd.setChecked(false);
		    	}
		    } finally {
		        if (cursor != null) {
		      	    cursor.close();
		        }
		    }
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	/**
	 * Handles every clickable view on the login screen, keyed by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.help:{
				startActivity(new Intent().setClass(this,HelpActivity.class));
				break;
			}
			// Each tap increments the count, and from the tenth tap on the developer password
			// dialog opens.
			case R.id.head: {
				logoClickCount++;
				if (logoClickCount >= 10) {
					// Debug logging is switched on as soon as the dialog opens, before any
					// password is checked.
					LogUtil.isDebug = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.custom_password_dialog,null);
					TextView dialogTitle = (TextView)view.findViewById(R.id.dialog_title);
					final EditText edPassword = (EditText)view.findViewById(R.id.edPassword);
					dialogTitle.setText("请输入密码");
			        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			        Button btnOk = (Button) view.findViewById(R.id.btn_ok);

					builder.setView(view);
					
					 btnCancel.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				            	
				            	alertDialog.dismiss();
				            	logoClickCount = 0;
				            }
				        });
					 
					 btnOk.setOnClickListener(new View.OnClickListener() {

				            @Override
				            public void onClick(View v) {
				            	// A matching entry fills the platform fields from the current
				            	// server URL through initPlatform and toggles the address row. A
				            	// wrong entry only shows a toast and leaves the dialog open.
				            	if ("DEV_PASSWORD_PLACEHOLDER".equals(edPassword.getText().toString())) {
				            		alertDialog.dismiss();
				            		logoClickCount = 0;
				            		initPlatform();
				            		int nVisible = mPartPlatform.getVisibility();
				            		if (nVisible == View.GONE) {
				            			mPartPlatform.setVisibility(View.VISIBLE);
				            		} else {
				            			mPartPlatform.setVisibility(View.GONE);
				            		}
				            	} else {
				            		Toast.makeText(mContext, "密码错误", Toast.LENGTH_LONG).show();
				            	}
				            }
				        });
					
					// alertDialog is shared with showPlatformNumber, so any dialog held there is
					// dismissed before it is replaced.
					if (alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}
					alertDialog = builder.create();
					alertDialog.show();
				}
				break;
			}
			// Toggles the drop-down. A new PopupWindow is built every time it opens.
			case R.id.numberSelect: {
				if (popupWindow == null) {
					showTerminalNumberList();
				} else {
					if(popupWindow.isShowing()) { //判断触发前是否在显示状态
						popupWindow.dismiss();
					} else {
						showTerminalNumberList();
					} 
				}
				break;
			}
			case R.id.platformSelect: {
				showPlatformNumber();
				break;
			}

			// A manual login leaves demo mode and resets the retry counter and the deferred-login
			// flag before calling doLogin.
			case R.id.log_in :{
				BabyMainApplication.getInstance().setDemo(false);
				counter = 0;
				bDoLogin = false;
				doLogin();
				break;
			}
			// Demo mode skips login: it finishes this screen and opens the map with the demo flag
			// set.
			case R.id.function_demo: {
				finish();
				BabyMainApplication.getInstance().setDemo(true);
				startActivity(new Intent().setClass(this, Map2Activity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			}
			case R.id.register: {
				startActivityForResult(new Intent().setClass(this, Regist2Activity.class),Utils.INTENT_REQ_REG);
				break;
			}
			
			case R.id.forgetPassword:{
				startActivityForResult(new Intent(this,ForgetPasswordActivity.class),Utils.INTENT_REQ_FOREGETPASSWORD);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Loads the host and port of the current server URL into the platform field and into fields of
	 * a freshly inflated port_edit layout.
	 */
	public void initPlatform(){
		
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.port_edit,null);
			edAddrID = (EditText)view.findViewById(R.id.addr_id);
			edPortID = (EditText)view.findViewById(R.id.port_id);
			
			String url = Utils.getHttpUrl(this);
			int start = url.indexOf("//");
			int end = url.indexOf("/LBSServer");
			String txt = url.substring(start + 2, end);
			
			mPlatform.setText(txt);
			edAddrID.setText(txt.split(":")[0]);
			edPortID.setText(txt.split(":")[1]);
			
	}
	
	
	/**
	 * Returns true while the "first_login" flag has never been stored.
	 */
	public boolean isFirstLogin() {
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean("first_login", true);
	}
	
	public void setFirstLogin(boolean firstLogin) {
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor me = sp.edit();
		me.putBoolean("first_login", firstLogin);
		me.commit();
	}
	
	/**
	 * Runs on LoginThread. It parses the login reply, made of ';'-separated "KEY:payload"
	 * sections, into preferences, the static number/e-mail maps and the config and fence tables.
	 * It returns false to stop the login when the terminal needs reactivation, is forbidden, or
	 * its reply cannot be parsed; in each case a handler message has already been posted.
	 */
	private boolean saveReturnData(String result) {
			String currentBabyAddr = null;
			String keyNum = null;
			String reportTime = null;
			String sleepTime = null;
			String sosNumber = null;
			String allowNumber = null;
			String alarmTime = null;
			String trigger = null;
			String xm = null;
			String fence = null;
			List<String> masterList = new ArrayList<String>();
			List<String> emailList = new ArrayList<String>();
			// Sections are matched by prefix in any order. Master, TUSER and FENCE hold several
			// ':'-separated entries after the key.
			String strCmd[] = result.split(";");
			SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		    // The maps are cleared first, so they hold only this login's masters.
		    Utils.number_email.clear();
			Utils.email_number.clear();
		    try {
			    for(int index = 0; index < strCmd.length; index++) {
				    // The TERMINAL payload is a comma list made of a status followed by five
				    // limits. For example, "1,5,5,5,5,5" means status 1 with every limit set to 5.
				    if(strCmd[index].startsWith("TERMINAL")) { // 保存终端的权限
					    String[] terminal = strCmd[index].split(":")[1].split(",");
					    if(terminal[0].equals("0")) {
					    	// For status 0 the reactivation body is read by position, using
					    	// section 3 for the user number and section 2 for the master number,
					    	// and joined as "user:master".
					    	try {
						    	String[] userNum = strCmd[3].split(":")[1].split(",");
						    	String[] masterNum = strCmd[2].split(":")[1].split(",");
					    	    String body = userNum[0] + ":" + masterNum[0];
					    	    mHandler.obtainMessage(Utils.EVENT_ID_NEED_REACTIVE, body).sendToTarget();
					    	} catch (Exception e) {
					    	    CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
					    	}
					    	return false;
					    } else if(terminal[0].equals("3")) {
				   		    mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.num_forbin)).sendToTarget();
				   		    return false;
					    }
					    // The limits are stored only for statuses other than 0 and 3, and each
					    // must parse as an int or the outer catch ends the login.
					    SharedPreferences.Editor me = sp.edit();
					    me.putInt("report_range", Integer.valueOf(terminal[1]));// 定时上报
					    me.putInt("rest_range", Integer.valueOf(terminal[2]));// 暂停休眠
					    me.putInt("allowNumber_range", Integer.valueOf(terminal[3]));// 可接受电话范围
					    me.putInt("alarm_range", Integer.valueOf(terminal[4])); // 闹钟设置
					    me.putInt("max_fence_num",Integer.valueOf(terminal[5])); // 电子围栏个数
					    me.commit();
				    }
				    // Each ':' entry is either "number" or "number,email", and the first entry
				    // becomes the main master. The literal "null" is kept out of the maps and the
				    // e-mail list. For example, "Master:A,a@x:B,b@x" gives masters [A,B], e-mails
				    // [a@x,b@x] and main master A.
				    if(strCmd[index].startsWith("Master")) { // 保存超级管理员的手机号和邮箱
				    	String[] masterInfo = strCmd[index].split(":");
				    	SharedPreferences.Editor me = sp.edit();
				    	for(int i = 1; i < masterInfo.length; i++) {
				    		String[] subMaster = masterInfo[i].split(",");
				    		if(subMaster.length == 1) {
				    			Utils.number_email.put(subMaster[0], "");
				    			masterList.add(subMaster[0]);
				    			if(i == 1) me.putString("main_mater_number", subMaster[0]);  // 保存主管理员
				    		} else {
				    			if(!TextUtils.isEmpty(subMaster[0]) && !"null".equals(subMaster[0])) {
				    			    Utils.number_email.put(subMaster[0], subMaster[1]);
				    			}
				    			if(!TextUtils.isEmpty(subMaster[1]) && !"null".equals(subMaster[1])) {
				    			    Utils.email_number.put(subMaster[1], subMaster[0]);
				    			    emailList.add(subMaster[1]);
				    			}
				    			masterList.add(subMaster[0]);
				    			if(i == 1) me.putString("main_mater_number", subMaster[0]);  // 保存主管理员
				    		}
				    	}
				    	Utils.putStringList(me, "mater_number", masterList);
				        Utils.putStringList(me, "mater_email", emailList);
				    	me.commit();
				    }
				    // Each ':' entry's first comma field is a baby number. The choice of current
				    // baby is stored under the key loginName.
				    if(strCmd[index].startsWith("TUSER")) { // 终端上保存的所有宝贝号码集合。
						SharedPreferences.Editor me = sp.edit();
						String[] userNum = strCmd[index].split(":");
						List<String> userList = new ArrayList<String>();
						for(int i = 1; i < userNum.length; i++) {
							userList.add(userNum[i].split(",")[0]);
						}
						// A single entry equal to the login number selects that number. Otherwise
						// the previously chosen baby is kept if it is still listed, and the first
						// listed number is used if not.
						if(userNum.length == 2 && loginName.equals(userNum[1].split(",")[0])) {
						    me.putString(loginName, loginName);
						    currentBabyAddr = loginName;
						} else { // 保存手机号码以及其对应的宝贝号码
						    currentBabyAddr = Utils.getCurrentBabyAddr(mContext,loginName);
						    if(TextUtils.isEmpty(currentBabyAddr) || !userList.contains(currentBabyAddr)) {
						        currentBabyAddr = userNum[1].split(",")[0];
							    me.putString(loginName, userNum[1].split(",")[0]);
						    } else {
							    me.putString(loginName, currentBabyAddr);
						    }
						}
						Utils.putStringList(me, "all_baby_number", userList);
						me.commit();
				    }
				    // Single-value sections keep the payload after the first ':'.
				    if(strCmd[index].startsWith("SETNUM")) {  // 保存4个重要号码
					    keyNum = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("REPORT")) {  // 定时上报
					    reportTime = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("SLEEP")) {   // 休眠时间
					    sleepTime = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("SOS")) {  // 求救号码
					    sosNumber = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("ALLOWCALL")) {  // 被允许打入的电话
					    allowNumber = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("ALARM")) {  // 闹钟设置
					    alarmTime = strCmd[index].split(":")[1];
				    }
				    if(strCmd[index].startsWith("TRIGGER")) {
					    trigger = strCmd[index].split(":")[1];
				    }
				    // XM and FENCE keep the whole section because their payloads contain ':'. For
				    // example, "XM:15:00" is later cut after its first ':' to give "15:00",
				    // whereas split(":")[1] would give only "15".
				    if(strCmd[index].startsWith("XM")) {
					    xm = strCmd[index];
				    }
				    if(strCmd[index].startsWith("FENCE")) {  // 下发围栏
					    fence = strCmd[index];
				    }
			    }
		    } catch(Exception e) {
		        CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
		        mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.platform_err))
		        .sendToTarget();
		        return false;
		    }
			// The literal "null" means that a setting is not set, so that column is left out of
			// the inserted row.
			ContentValues values = new ContentValues();
			if(!"null".equals(reportTime)) values.put("report_time", reportTime );
			if(!"null".equals(sleepTime) && sleepTime != null) values.put("sleep_time", sleepTime );
			if(!"null".equals(sosNumber)) values.put("sos_number", sosNumber );
			if(allowNumber.compareTo("null") != 0) values.put("allow", allowNumber );
			if(!"null".equals(alarmTime)) values.put("alarm", alarmTime );
			if(trigger.compareTo("null") != 0) values.put("alarm_sms", trigger );
			if(!TextUtils.isEmpty(xm)) values.put("sleep_time_temp", xm.substring(xm.indexOf(":") + 1));
			values.put("phone_num",currentBabyAddr); // 保存当前宝贝
			values.put("key_num",keyNum);
			// Both tables are emptied before the insert, so they hold only the data of the account
			// that just logged in.
			this.getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI,null,null); // 清除上个用户的号码
			this.getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI,null,null);
			this.getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values);
			// Each fence entry after the first ':' is a comma list of 9 to 11 fields. A tenth
			// field is stored as the number and an eleventh as the e-mail, so a 9-field entry
			// stores neither.
			if(!fence.split(":")[1].equals("null")) {
				String[] arrayFence = fence.split(":");
				int length = arrayFence.length;
				LogUtil.log("Baby", "fence length  " + length);
				for(int i = 1 ; i < length; i++ ) {
					String[] subFence = arrayFence[i].split(",");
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
					// The optional fields are added only when present. values is cleared for every
					// fence, so nothing carries over from one entry to the next.
					if(subFence.length >= 10) 
						values.put("number", subFence[9]);
					if(subFence.length == 11)
						values.put("email", subFence[10]);
					this.getContentResolver().insert(LocationDB.FenceColumns.FENCE_CONTENT_URI, values);
				}
			}		
		return true;
	}

	/**
	 * Checks the network and the input on the UI thread, then hands the request to LoginThread.
	 */
	private void doLogin() {
		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
		} else {
			// Removes all whitespace from the number, so "138 0000 0001" becomes "13800000001".
			// The password is used exactly as typed.
			loginName = mNumber.getText().toString().replaceAll("\\s*","");
			loginPassword = mPassword.getText().toString();
			if (loginName.isEmpty()) {
				Toast.makeText(this, R.string.please_input_number, Toast.LENGTH_SHORT).show();
				mNumber.requestFocus();
			} else if (loginPassword.isEmpty()) {
				Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
				mPassword.requestFocus();
			} else {
				// Turns on push debug mode, then shows a progress dialog that LoginThread closes
				// in its finally block.
				PushSettings.enableDebugMode(mContext, true);
				showProgressDialog(mContext.getResources().getString(R.string.login_wait));
				new LoginThread(mHandler).start();
			}
		}
	}
	
	/**
	 * Returns every saved account number in the provider's order. When there are no rows, or the
	 * query returns a null cursor, the result is an empty list rather than null.
	 */
	private List<String> getUserNameHistory() {
		final String[] CONTENT_PROJECTION = {
		    "baby_num",
		};
		Cursor cursor = null;
		List<String> numbers = new ArrayList<String>();
		try {
			cursor = getContentResolver().query(
				LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, 
				CONTENT_PROJECTION,
				null, 
				null, 
				null);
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
	
	/**
	 * Opens the address editor, prefilled from the platform field or, when that is empty, from
	 * Utils.ADDR_REG. The buttons are handled by mOnclickListener.
	 */
	private void showPlatformNumber() {
		AlertDialog.Builder alertBuilder = null;
		Button btn_ok=null;
		Button btn_cancel = null;
	
		alertBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.port_edit,null);
		alertBuilder.setView(view);
		btn_ok = (Button)view.findViewById(R.id.btn_port_ok);
		btn_cancel = (Button)view.findViewById(R.id.btn_port_cancel);
		
		edAddrID = (EditText)view.findViewById(R.id.addr_id);
		edPortID = (EditText)view.findViewById(R.id.port_id);
		String platform = mPlatform.getText().toString();
		// The platform text is split at its first ':'. For example, "h:80" gives the address "h"
		// and the port "80".
		if (!TextUtils.isEmpty(platform)) {
			int colonIndex = platform.indexOf(":");
			edAddrID.setText(platform.substring(0, colonIndex));
			edPortID.setText(platform.substring(colonIndex + 1));
		} else {
			String[] defaultAddr = Utils.ADDR_REG.split("/");
			edAddrID.setText(defaultAddr[2].split(":")[0]);
			edPortID.setText(defaultAddr[2].split(":")[1]);
		}
		
		btn_ok.setOnClickListener(mOnclickListener);
		btn_cancel.setOnClickListener(mOnclickListener);
		
		alertDialog = alertBuilder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		
		WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
		// The window is made full width, and its height is set to a fixed 100 pixels.
		layoutParams.height = 100;
		alertDialog.getWindow().setAttributes(layoutParams);
		alertDialog.show();
	}

    /**
     * Handles the OK and Cancel buttons of the address editor. Both share alertDialog with the
     * logo password dialog.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	if (v.getId() == R.id.btn_port_ok) {
                
        		httpUrl = "http://"+
        			edAddrID.getText().toString() + ":" +
        			edPortID.getText().toString() +
        			"/LBSServer/http";
        		String strUrl = edAddrID.getText().toString() + ":" +
            			edPortID.getText().toString();
        		// Every later HTTP call that reads Utils.getHttpUrl uses the new URL. The
        		// host:port text in mPlatform is what saveUserNumDB and the auto-login entry
        		// store.
        		Utils.setHttpUrl(httpUrl);
        		alertDialog.dismiss();
        		mPlatform.setText(strUrl);
            } else if (v.getId() == R.id.btn_port_cancel){
            	alertDialog.dismiss();
            }
        }
    };
  
    private class CancelListener implements DialogInterface, DialogInterface.OnClickListener, 
    DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {

		@Override
		public void cancel() {
			
		}

		@Override
		public void dismiss() {
			
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == Dialog.BUTTON_POSITIVE) {
			    finish();
				    
				// 单机退出
				System.exit(0);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
            
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
    }
    
    /**
     * The back key asks for confirmation to quit instead of leaving the screen, and returning true
     * consumes the event.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showAlertDialog();
			// Setting a non-zero counter to 11 puts it past both handler branches, so no further
			// bind retry or failure hint happens.
			if(counter !=  0){
				counter = 11;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
 
	/**
	 * Confirming stops push work, finishes the activity and ends the process with System.exit(0).
	 */
	public void showAlertDialog() {
		Dialog dialog = new CustomDialog(this,R.string.app_name, getString(R.string.exit_info),
								new CustomDialog.OnOKButtonClickListener(){
			@Override
			public void onClick() {
				// Push work is stopped before the process exits.
				PushManager.stopWork(mContext);
				finish();
				// 单机退出
				System.exit(0);
			}
			
		});
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();      
	}  

	/**
	 * Keeps the two boxes consistent: unticking remember-password unticks auto-login, and ticking
	 * auto-login ticks remember-password.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.remember_pwd) {
			if (!isChecked) {
				auto_login.setChecked(false);
			}
		} else {
			// Unticking auto-login clears the stored entry only when it belongs to the number
			// currently in the field.
			if(!isChecked && !TextUtils.isEmpty(mNumber.getText()) && Utils.getAutoLogin(this).startsWith(mNumber.getText().toString())) {
				Utils.setAutoLogin(this, "");
			} else if(isChecked){
				rememberPwd.setChecked(true);
			}
			
			// Ticking auto-login saves "number;password;platform" at once when both the number and
			// the password are filled in. For example, 13800000001, "pw" and an empty platform
			// give "13800000001;pw;".
			if(isChecked && !TextUtils.isEmpty(mNumber.getText()) && !TextUtils.isEmpty(mPassword.getText())) {
				String autoNum = mNumber.getText().toString() + ";" + mPassword.getText().toString() + ";" + mPlatform.getText().toString();
				Utils.setAutoLogin(this, autoNum);
			}
		}
	}
	
	/**
	 * Runs after a successful login. It asks the server for the terminal version of the current
	 * baby, records V1 or G1 and the LA flag on babyData, and then opens the map and finishes this
	 * screen, even when the query fails.
	 */
	private class GetBabyLevelThread extends Thread {
		public GetBabyLevelThread() {
		}
		@Override
		public void run() {
			String mainMasterNum = Utils.getBabyMainMaster(mContext);
			try {
			    String result = HttpUtil.PostData("HFWAPK--GETTERMINALVER,"
					+Utils.getCurrentBabyAddr(mContext,Utils.getLoginAddr(mContext)) + "," + mainMasterNum, Utils.getHttpUrl(mContext));
			    // V1 requires the V1_6085 prefix and a third comma field that sorts at or after
			    // "V1_6085.S022" by string comparison. For example, "V1_6085.S030" qualifies and
			    // "V1_6085.S010" does not.
			    if(result != null && result.startsWith("HFWAPK--GETTERMINALVER,V1_6085") && "V1_6085.S022".compareTo(result.split(",")[2]) <= 0) {
				    babyData.setVersion("V1");
			    } else if(result != null && result.startsWith("HFWAPK--GETTERMINALVER,G1")) {
				    babyData.setVersion("G1");
		    	}
			    if(result != null && result.contains("LA201")) {
					babyData.setLAProject(true);
				} else {
					babyData.setLAProject(false);
				}
			} catch(Exception e) {
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				e.printStackTrace();
			}
			// The map is opened and this screen finished whatever the outcome of the version
			// query.
			mContext.startActivity(new Intent(mContext,Map2Activity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
		}
	}

	/**
	 * Sends the login request and passes the outcome to the UI through the handler it was given.
	 */
	private class LoginThread extends Thread {
		Handler mHandler;
		public LoginThread(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			String result = null;
			BabyData babyData = BabyMainApplication.getInstance().getBabyData();
	        String userId = babyData.getUserId();
	        String channelId = babyData.getChannelId();
	        LogUtil.log("userid=" + userId + "; channelid= " + channelId);
	        // Without push ids the thread only sets bDoLogin and returns. The return comes before
	        // the try, so the progress dialog stays open until the BIND broadcast runs doLogin
	        // again.
	        if(StringUtil.isEmptyString(userId) || StringUtil.isEmptyString(channelId)) {
	        	// 推送尚未绑定，等待BIND广播后再登录
	        	bDoLogin = true;
	        	return;
	        }
			try {
			    try {
				    bDoLogin = false;
				    String apiKey = Utils.getMetaValue(mContext,"api_key");
				    String secretKey = Utils.getMetaValue(mContext,"secret_key");
				    // The request is a comma list: the command, number, password, an empty field,
				    // API key, secret key, 3, channel id, user id and "null".
				    result = HttpUtil.PostData("HFWAPK--LOGIN,"+ loginName
						+ "," + loginPassword + ",," + apiKey + "," + secretKey + ",3,"+ channelId + "," + userId + ",null", Utils.getHttpUrl(mContext));
			    } catch(Exception e) {
				    CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				    e.printStackTrace();
			    }
				
				// A null result means that the post threw or returned nothing.
				if (result == null) {
					mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.error1)).sendToTarget();
				} else if (result.startsWith("HFWAPK-LOGINSUCCESS")) {
					// When saveReturnData returns false it has already posted its own message.
					// Returning here skips the network monitor, but the finally block still closes
					// the progress dialog.
					if(!saveReturnData(result)) return;
					saveCurrentUser();
					mHandler.obtainMessage(0).sendToTarget();
				} else if (result.startsWith("User Unreg")) {
					mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.error3)).sendToTarget();
				} else if (result.startsWith("Password Error")) {
					mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.error6)).sendToTarget();
				} else {
					mHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.login_error)).sendToTarget();
				}
				// The network monitor is started after every handled reply, whether the login
				// succeeded or failed.
				startNetworkMonitor();
			} finally {
				closeProgressDailog();
			}
		}
	}
 
	/**
	 * Shows the saved numbers as a drop-down under the number field, and does nothing when the
	 * list is empty.
	 */
	private void showTerminalNumberList() {
		
		if(numberList.size() != 0){
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard first, so the drop-down is not covered.
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			popupWindow = new PopupWindow(mContext);
			ListView listView = new ListView(this);
			listView.setDividerHeight(2);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String strContent = numberList.get(position);
					setUserName(strContent);
					// The popup is dismissed 30 ms after an item is chosen, through a one-off
					// Handler whose only job is the dismiss.
					new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							popupWindow.dismiss();
						}
					}.sendEmptyMessageDelayed(1, 30);
				}
			});
			adapter = new TextViewDeleteAdapter(this,numberList);
			listView.setAdapter(adapter);
			adapter.setDelButtonClickListener(new ItemDelete());
			
			popupWindow.setContentView(listView);
			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			// The drop-down is as wide as the number field plus the arrow button.
			popupWindow.setWidth(mNumber.getWidth() + numberSelect.getWidth());
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_info_bg));
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAsDropDown(mNumber, 0, 0);
		}
	}

	/**
	 * Removes an account from the list, the preferences and the table when its delete button is
	 * tapped in the drop-down.
	 */
	class ItemDelete implements TextViewDeleteAdapter.DelButtonClickListener{
		@Override
		public void delete(int position) {
			String name = numberList.get(position);
			// The entry is removed before deleteUserNum runs. That way deleteUserNum's
			// replacement, numberList.get(0), can never be the deleted number.
			numberList.remove(position);
			deleteUserNum(name);
			adapter.notifyDataSetChanged();
			setupUserNameArrowState();
			if (numberList.size() == 0) {
				popupWindow.dismiss();
			}
		}
    }
	
	/**
	 * Replaces the account row for the given number with one built by saveUserNumDB.
	 */
	private void updateUser(String defaultNumber) {
		deleteUserNumDB(defaultNumber);
		saveUserNumDB();
	}
	
	/**
	 * When the deleted number is the one on screen, the field switches to the next saved number or
	 * is cleared, and the stored default number and password are blanked.
	 */
	private void deleteUserNum(String number) {
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor me=sp.edit();
		// Runs after the number has already been removed from numberList, so the remaining first
		// entry is used.
		if (number.equals(mNumber.getText().toString())) {
		    if (numberList.size() > 0) {
			    setUserName(numberList.get(0));
			} else {
				mNumber.setText("");
				rememberPwd.setChecked(false);
		    }
			me.putString("login_number_default", "");
			me.putString("terminal_number_password", "");
		}
		// Clears the auto-login entry when it begins with the deleted number.
		if(Utils.getAutoLogin(this).startsWith(number)) {
			me.putString("auto_login_num", "");
		}
		me.commit();
	    deleteUserNumDB(number);
	}
	
	private void deleteUserNumDB(String number) {
		String select = "baby_num=?";
		getContentResolver().delete(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, 
				select, new String[] {number});
	}
	
	/**
	 * Shows the drop-down arrow and makes it clickable only when at least one saved number exists.
	 */
	private void setupUserNameArrowState() {
		if (numberList != null) {
			if (numberList.size() != 0) {
				numberSelect.setVisibility(View.VISIBLE);
				numberSelect.setClickable(true);
			} else {
				numberSelect.setVisibility(View.INVISIBLE);
				numberSelect.setClickable(false);
			}
		} else {
			numberSelect.setVisibility(View.INVISIBLE);
			numberSelect.setClickable(false);
		}
	}
	
	/**
	 * Ignores empty names and leaves the cursor at the end of the text.
	 */
	private void setUserName(String name) {
		if (!TextUtils.isEmpty(name)) {
			String temp_name = mNumber.getText().toString();
			// setText fires onTextChanged and its database lookup, so the text is replaced only
			// when it actually differs.
			if (!temp_name.equals(name)) {
			    mNumber.setText(name);
			    mNumber.setSelection(name.length());
			}
		}
	}


    private PopupWindow makePopupWindow(Context context, View v) {
		final PopupWindow window = new PopupWindow(this);
		ListView listView = new ListView(context);
		window.setContentView(listView);
		window.setWidth(v.getWidth());
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_info_bg));
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		
	    String[] mNumbers = readPreference_Numbers();
	    
	    window.setHeight(v.getHeight() * mNumbers.length + 50);
	    
	    listView.setAdapter(new ArrayAdapter<String>(context,R.layout.popup_list_item,mNumbers));
	    listView.setDividerHeight(2);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String strContent = ((TextView)view).getText().toString();
				mNumber.setText(strContent);
				
				new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						window.dismiss();
					}
				}.sendEmptyMessageDelayed(1, 30);
			}
		});
	    return window;
	}
	
	private String[] readPreference_Numbers() {
		SharedPreferences sp = this.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return Utils.getStringArray(sp, "terminal_number", null);
	}
	
	private String readPreference_Platform() {
		SharedPreferences sp = this.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getString("platform_number", "203.0.113.10:8080");
	}
	
	private void writePreference() {
		String inputNumber = mNumber.getText().toString().replaceAll("\\s*","");
		String inputPassword = mPassword.getText().toString().replaceAll("\\s*","");
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor me=sp.edit();
		me.putString("login_number_default", inputNumber);
		me.putString("terminal_number_password", inputPassword);
		Utils.putStringList(me, "terminal_number", numberList);
		me.commit();
	}
	
	/**
	 * Registers the receiver on every resume, and onStop unregisters it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// While the screen is in the foreground, update prompts and push-bound notices are
		// received.
		registerReceiver(softWareUpdateReceiver, softUpdateFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Runs on LoginThread after saveReturnData has succeeded, and marks the application as logged
	 * in.
	 */
	private void saveCurrentUser() {
		// 存储这个baby 用户
		BabyMainApplication.getInstance().setHasLogin(true);
		// Deleting first and then inserting keeps a single account row per number.
		deleteUserNumDB(loginName);
		saveUserNumDB();
		saveCurrentUserPreference();
	}

	/**
	 * Inserts the account row for loginName together with the current platform text.
	 */
	private void saveUserNumDB() {
		ContentValues values = new ContentValues();
		values.put("baby_num", loginName);
		// The password is stored only when remember-password is ticked. Otherwise an empty string
		// is stored, and onTextChanged then leaves that box unticked.
		values.put("password", rememberPwd.isChecked() ? loginPassword : "");
		values.put("platform", mPlatform.getText().toString());
		getContentResolver().insert(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, values);
	}

	/**
	 * Applies the same auto-login rule as onCheckedChanged at the moment of success, so the stored
	 * entry holds the password that actually worked. The default number and password preferences
	 * are always written.
	 */
	private void saveCurrentUserPreference() {
	    if(!auto_login.isChecked() && !TextUtils.isEmpty(mNumber.getText()) && Utils.getAutoLogin(this).startsWith(mNumber.getText().toString())) {
	        Utils.setAutoLogin(this, "");
	    } else if(auto_login.isChecked()){
	        String autoNum = mNumber.getText().toString() + ";" + mPassword.getText().toString() + ";" + mPlatform.getText().toString();
	        Utils.setAutoLogin(this, autoNum);
	    }
		SharedPreferences sp = getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor me=sp.edit();
		me.putString("login_number_default", loginName);
		me.putString("terminal_number_password", loginPassword);
		me.commit();
	}
	
	
	private void startNetworkMonitor() {
		Intent intent = new Intent();
		intent.setClass( this, NetworkMonitor.class);
		startService(intent);
	}
	
	/**
	 * Replaces any existing progress dialog with a cancelable one. Cancelling stops bind retries
	 * but does not stop a running LoginThread.
	 */
	public void showProgressDialog(String text) {
		closeProgressDailog();
		mProgressDialog = null;
		mProgressDialog = ProgressDialog.show(this, "", text, true, true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Setting a non-zero counter to 11 stops both the retry branch and the failure
				// branch in the handler.
				if(counter != 0){
					counter = 11;
				}
			}
		});
		
	}
	 
	/**
	 * Called from LoginThread's finally block and from the handler, and skipped while the activity
	 * is finishing.
	 */
	public void closeProgressDailog() {
		if (mProgressDialog != null && mProgressDialog.isShowing() && !this.isFinishing()) {
			mProgressDialog.dismiss();
		}
	}

	// 30秒内未收到推送绑定结果时，发送1003消息重新绑定
	private void startPushBindTimer() {
		// Schedules a single run after 30000 ms. The handler calls stopPushBindTimer before
		// starting again, so schedule always gets a live Timer; any exception here is reported and
		// swallowed.
		if(pushTimer == null) {
			pushTimer = new Timer();
		}
		try {
			pushTimer.schedule(new TimerTask() {
				@Override
				public void run() {
						mHandler.obtainMessage(Utils.EVENT_PUSH_SERVICE_ERR).sendToTarget();
				}
				}, 30000);
		} catch(Exception e) {
			CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
			e.printStackTrace();
		}
	}

	/**
	 * Cancels every pending task and drops the instance, so the next startPushBindTimer builds a
	 * new one.
	 */
	private void stopPushBindTimer() {
		if(pushTimer != null) {
			pushTimer.cancel();
			pushTimer = null;
		}
	}
	
	/**
	 * A dynamically registered receiver runs onReceive on the main thread, so it can show dialogs
	 * and call doLogin directly.
	 */
	private class SoftWareUpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if ("update_soft".equals(actionName)) { // 接收升级服务的请求
				showUpdateAlertDialog(); // 通知用户更新
			} else if ("BIND".equals(actionName)) {
				stopPushBindTimer();
				LogUtil.log("Baby", "receiver bDoLogin" + bDoLogin);
				// Only a login that LoginThread deferred for lack of push ids is retried. The flag
				// is cleared first, so one BIND triggers at most one retry.
				if(bDoLogin) {
					bDoLogin = false;
					doLogin();
				}
			}
		}
	}

}
