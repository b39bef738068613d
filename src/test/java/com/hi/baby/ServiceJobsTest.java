/*
 * Robolectric tests that drive the app's screens, services, push receiver, content provider and
 * custom widgets against a local PlatformServer, which AppHost starts before each test and which
 * is stopped after it. Each test builds activities or services, triggers a click, push or
 * broadcast, and then polls with AppHost.waitFor until the app's background work shows up in a
 * dialog, toast, notification, broadcast or database row. The private helpers take started
 * services from the shadow application's queue, drain the main looper, read dialog text, count
 * push bind broadcasts, fake network state, and find live threads by name. Tests that log in or
 * push go through AppHost, so they rely on the server's canned account, watch and config data.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.HelpActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.ShowSysMessageActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.activity.setting.SettingAnJianHaoMaActivity;
import com.hi.baby.activity.setting.SettingMainActivity;
import com.hi.baby.activity.setting.SettingSOSNumber;
import com.hi.baby.activity.setting.SettingSavePower;
import com.hi.baby.activity.setting.SettingAlarm;
import com.hi.baby.activity.setting.SettingWhiteList;
import com.hi.baby.activity.setting.TempSettingRestTime;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.http.SmsService;
import com.hi.baby.http.UpdateService;
import com.hi.baby.model.BabyData;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.service.NetworkMonitor;
import com.hi.baby.widget.ClearEditText;
import com.hi.baby.widget.CustomDropDownList;
import com.hi.baby.widget.LabelText;
import com.hi.baby.widget.MySlipSwitch;
import com.hi.baby.widget.SettingView;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lbsserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Update check, help, push receiver, network monitor, SMS service, provider, widgets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceJobsTest {

	/**
	 * A fresh server per test; some tests stop it early to make the app meet a refused connection.
	 */
	private PlatformServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Started before any activity is built, so that the HTTP calls made during setup reach it.
		server = AppHost.start();
		app = RuntimeEnvironment.getApplication();
		// Makes code that checks the external storage state see it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the last start the app asked of the given service and returns it. */
	private <T extends android.app.Service> T runService(Class<T> type) {
		// Each getNextStartedService call removes one intent from the queue, so a later call
		// returns a later start; the first loginUpdateCheck call takes the check, and the second
		// takes the download started by the OK tap.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(type.getName()));
		// Creates the service with that exact intent and runs one onStartCommand with flags 0 and
		// start id 1, as the system would for a first start.
		return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
	}


	private static void idle() {
		// Runs the tasks posted to the main looper, such as toasts and adapter updates, so that
		// assertions see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	private static boolean dialogSays(final String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Each check guards the next one, so this can be polled before any dialog exists or while
		// a dialog without a message view is showing.
		return d != null && d.isShowing() && d.findViewById(R.id.message) != null && text.equals(message(d));
	}

	/** The login screen's automatic check shows the hint and offers the update; "update" downloads the APK. */
	@Test
	public void loginUpdateCheckOffersAndDownloads() throws Exception {
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		// Setting up the login screen starts the automatic update check, and this runs that start.
		runService(UpdateService.class);
		AppHost.waitFor(() -> dialogSays(login.getString(R.string.soft_update)));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the update hint in a custom content view; apply inflates
		// it so that its text can be read.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		View hint = n.contentView.apply(app, null);
		assertEquals("新版本优化了定位和围栏功能，请及时更新。", ((TextView) hint.findViewById(R.id.text)).getText().toString());

		// Confirming the dialog makes a second UpdateService start, which carries the download.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		UpdateService download = runService(UpdateService.class);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// downloadId is private, so it is read by reflection and then used to look up the queued
		// DownloadManager request.
		long id = ReflectionHelpers.getField(download, "downloadId");
		assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getUri().toString().endsWith("/LBSServer/jsp/download/babyhiflyway.apk"));
	}

	/** The manual check in settings says "newest" for the same version; a long hint opens ShowSysMessageActivity. */
	@Test
	public void manualCheckNewestAndLongHint() throws Exception {
		String longHint = "平台将于本周六凌晨两点至六点进行系统升级维护，期间定位、轨迹和围栏功能暂停使用，升级完成后自动恢复，给您带来不便敬请谅解。";
		// The server now reports V1.3 together with a hint that is too long for the notification,
		// and the test expects the "newest" toast for it.
		server.setAppInfo("V1.3", longHint);
		SettingMainActivity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		settings.findViewById(R.id.tv_jianchagengxin).performClick();
		runService(UpdateService.class);
		AppHost.waitFor(() -> settings.getString(R.string.version_is_newest).equals(ShadowToast.getTextOfLatestToast()));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's tap target is a PendingIntent; its saved intent is used to build
		// ShowSysMessageActivity, which must then show the whole hint.
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		Intent open = shadowOf(tap).getSavedIntent();
		assertEquals(ShowSysMessageActivity.class.getName(), open.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(ShowSysMessageActivity.class, open).setup().get();
		assertTrue(AppHost.texts(shown.getWindow().getDecorView()).contains(longHint));
	}

	/** Help from the login screen lists the questions; a tap shows the answer. */
	@Test
	public void helpListsQuestionsAndAnswers() throws Exception {
		ChangeTerminalActivity login = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		login.findViewById(R.id.help).performClick();
		// The help click only records the started intent, so the test builds HelpActivity from it
		// by hand.
		Intent next = shadowOf(login).getNextStartedActivity();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
		ListView list = (ListView) help.findViewById(R.id.help_listView);
		// The questions load in the background, so this polls the adapter count; idle then lets
		// the ListView lay out its rows so their texts can be read.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
		idle();
		// The expected text shows each visible row as a number line followed by a question line,
		// joined by newlines.
		assertTrue(AppHost.texts(list).contains("1\n如何给儿童机定位？\n2\n如何查看某一天的轨迹？"));
		// Position 1 is the second question, so the dialog must show its answer.
		shadowOf(list).performItemClick(1);
		assertEquals("点击轨迹按钮，在日历中选择日期，地图上会依次显示当天的轨迹点。", message(ShadowDialog.getLatestDialog()));
	}

	/** An empty help file shows the no-data view; an unreachable server the error view. */
	@Test
	public void helpEmptyAndError() throws Exception {
		// An empty help file must lead to the no-data text, not to the error text.
		server.clearHelp();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		TextView empty = (TextView) help.findViewById(R.id.emptyView);
		AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(help.getString(R.string.help_no_data), empty.getText().toString());

		// With the server stopped, the same setup meets a refused connection, which shows the
		// error text in the view and as a toast.
		server.stop();
		HelpActivity failed = Robolectric.buildActivity(HelpActivity.class).setup().get();
		TextView error = (TextView) failed.findViewById(R.id.emptyView);
		AppHost.waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(failed.getString(R.string.help_error), error.getText().toString());
		assertEquals(failed.getString(R.string.help_error), ShadowToast.getTextOfLatestToast());

		// A second server answers every request with XML cut off inside a question, so the failure
		// comes from parsing and not from the connection.
		HttpServer broken = AppHost.answerAll("<issues><QA><q>Q</q>"); // a help file cut short
		HelpActivity cut = Robolectric.buildActivity(HelpActivity.class).setup().get();
		AppHost.waitFor(() -> cut.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		assertEquals(cut.getString(R.string.help_error), ((TextView) cut.findViewById(R.id.emptyView)).getText().toString());
		// The progress dialog must also be dismissed on the parse failure path.
		assertFalse(cut.isShowingProgressDialog());
		// stop(0) shuts the extra server down without waiting for open exchanges.
		broken.stop(0);
	}

	/** A question and answer the parser hands over in pieces (entities, line breaks) are shown whole. */
	@Test
	public void helpTextInPieces() throws Exception {
		// The entities and the newline make the parser deliver each text in several callbacks; the
		// expected strings show the pieces joined and the entities resolved.
		HttpServer file = AppHost.answerAll("<issues><QA><q>SOS &amp; alarms</q><a>Line 1\nLine 2 &lt;ok&gt;</a></QA></issues>");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.help_listView);
		AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
		idle();
		assertTrue(AppHost.texts(list).contains("SOS & alarms"));
		shadowOf(list).performItemClick(0);
		assertEquals("Line 1\nLine 2 <ok>", message(ShadowDialog.getLatestDialog()));
		file.stop(0);
	}

	/** The bind result stores the push ids; each message kind is rebroadcast while a screen waits. */
	@Test
	public void pushBindAndMessageKinds() throws Exception {
		AppHost.login("13800000001", "123456");
		Intent bind = null;
		// Logging in leaves a push bind result among the recorded broadcasts; the loop keeps the
		// last ACTION_RECEIVE one.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (PushConstants.ACTION_RECEIVE.equals(i.getAction())) bind = i;
		}
		BabyData data = BabyMainApplication.getInstance().getBabyData();
		assertTrue(Utils.hasBind(app));
		// The ids from that bind broadcast must be the ones stored in BabyData.
		assertEquals(bind.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), data.getChannelId());
		assertEquals(bind.getStringExtra(PushConstants.EXTRA_USER_ID), data.getUserId());

		BaseActivity waiting = Robolectric.buildActivity(TempSettingRestTime.class).setup().get();
		// Each pair maps a push text to the action it is rebroadcast as; the result extra is the
		// text after the comma, so "HFWAPK--CALL,ERROR" must come out as action CALL with result
		// ERROR.
		String[][] kinds = {{"HFWAPK--MONITOR,SUCCESS", "JT"}, {"HFWAPK--CALL,ERROR", "CALL"},
				{"HFWAPK--XM,SUCCESS", "SLEEP_NOW"}, {"HFWAPK--SETTING,SUCCESS", "setting"},
				{"HFWAPK--SYNC,SUCCESS", "sync"}, {"HFWAPK--ACTIVATION,SUCCESS", "activate"}};
		for (String[] k : kinds) {
			waiting.setLock(true); // the wake-now screen lets go on SLEEP_NOW
			AppHost.push(k[0]);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The rebroadcast is the newest recorded broadcast, since the push itself is recorded
			// before it.
			Intent last = sent.get(sent.size() - 1);
			assertEquals(k[1], last.getAction());
			assertEquals(k[0].split(",")[1], last.getStringExtra("result"));
		}
		// A location message makes the app request the trajectory and fill in dwInfo.
		AppHost.push("定位消息：儿童机已上报位置");
		AppHost.waitFor(() -> data.getDwInfo() != null);
		assertTrue(server.received().get(server.received().size() - 1).contains("GetGpsTrajectory"));

		waiting.setLock(false);
		// With the lock released nobody is waiting, so only the push broadcast itself is added and
		// the count grows by exactly one.
		int before = shadowOf(app).getBroadcastIntents().size();
		AppHost.push("HFWAPK--SYNC,SUCCESS");
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size()); // only the push itself
	}

	/** HFWAPK--REQSYNC makes the app fetch the server's current config and fences and store them. */
	@Test
	public void reqSyncReplacesConfigAndFences() throws Exception {
		AppHost.login("13800000001", "123456");
		// Commands posted to this URL act as another client that changes the watch's server-side
		// state behind the app.
		String url = server.commandUrl();
		BaseActivity waking = Robolectric.buildActivity(TempSettingRestTime.class).setup().get();
		waking.setLock(true); // the wake-now screen waits for its own reply only
		// another guardian changes the watch meanwhile, the alarm SMS and allowed callers too
		assertEquals("4", HttpUtil.PostData("HFWAPK--FENCE,13900000001,654321,公园,39.93,116.42,400,1,1,1,13800000002,", url));
		HttpUtil.PostData("HFWAPK--XM,13900000001,654321,22:00", url);
		HttpUtil.PostData("HFWAPK--NEWSETTING,5.3.1,c,u,13900000001,123456;13800000001,13800000002,110,,;*/0800180030;"
				+ "12345/08001130,12345/14001630;13800000001;13800000001;12345/0700,67/0900;C00013800000002", url);
		// REQSYNC names the watch, and the app must fetch and store its config and fences; the
		// poll waits until three fence rows exist.
		AppHost.push("HFWAPK--REQSYNC,13900000001");
		ContentResolver cr = app.getContentResolver();
		AppHost.waitFor(() -> {
			try (Cursor c = cr.query(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null, null, null)) {
				return c.getCount() == 3;
			}
		});
		try (Cursor c = cr.query(LocationDB.FenceColumns.FENCE_CONTENT_URI, new String[] {"fence_name", "radius"}, "fence_id=4", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("公园", c.getString(0));
			assertEquals(400, c.getInt(1));
		}
		assertEquals("22:00", Utils.getDataFromDb(app, "sleep_time_temp"));
		// The app's own sync request carries the logged-in account, its password and the watch
		// number.
		assertTrue(server.received().contains("HFWAPK--REQSYNC,13800000001,123456,13900000001"));
		// The sync alone must not finish the waiting screen; only its own XM reply does, one push
		// later.
		assertFalse(waking.isFinishing());
		AppHost.push("HFWAPK--XM,SUCCESS");
		assertTrue(waking.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // a long toast's time passes
		// The "$" prefix matches by class name suffix, so this waits until no ReqSyncThread
		// instance is still alive.
		AppHost.waitFor(() -> liveThreads("$ReqSyncThread").isEmpty()); // then the sync thread ends

		// the password was changed elsewhere: the server's refusal is shown, the data stays
		HttpUtil.PostData("HFWAPK--MODIFYPASSWORD,13900000001,,,13800000001,123456,999999", url);
		AppHost.push("HFWAPK--REQSYNC,13900000001");
		AppHost.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("22:00", Utils.getDataFromDb(app, "sleep_time_temp"));
	}

	/** A lost connection shows its message and drops the bind; a connection binds push again. */
	@Test
	public void networkLostThenBack() throws Exception {
		AppHost.login("13800000001", "123456");
		// The monitor must be running so that it receives the connectivity broadcasts below.
		runService(NetworkMonitor.class);
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, Map2Activity.class);
		// The fake task list reports Map2Activity as the top activity while the connectivity
		// changes arrive.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are reported as down, which must show the lost-connection toast
		// and clear the bind flag.
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("您的网络连接已中断", ShadowToast.getTextOfLatestToast());
		assertFalse(Utils.hasBind(app));
		// The counter includes binds made earlier at login, so only its growth is asserted from
		// here on.
		int binds = bindRequests();

		// Mobile coming back must send exactly one new bind request and set the bind flag again.
		setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(binds + 1, bindRequests());
		assertTrue(Utils.hasBind(app));

		// a device without a mobile radio: Wi-Fi alone binds push again
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(binds + 2, bindRequests());
	}

	private int bindRequests() {
		int n = 0;
		// Counts every recorded broadcast whose method extra is METHOD_BIND; the count only grows,
		// because the recorded list is never cleared here.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (PushConstants.METHOD_BIND.equals(i.getStringExtra(PushConstants.EXTRA_METHOD))) n++;
		}
		return n;
	}

	private static void setNetwork(ConnectivityManager cm, int type, boolean up) {
		// Replaces the info for one network type, with subtype 0 and available set, and with the
		// detailed and plain state both CONNECTED or both DISCONNECTED.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Wake now from the map's drawer: the #CT reply is texted to the watch, a failed send reaches the screen, the push ends it. */
	@Test
	public void wakeNowTextsTheWatch() throws Exception {
		// login returns the intent that opens the map, so the map is built the same way the login
		// flow would open it.
		ActivityController<Map2Activity> map = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup();
		// Clearing the last SMS first means a non-null value later can only come from this
		// wake-now send.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Drawer item 2 opens the wake-now screen, whose started intent is built next; the map is
		// then paused and stopped, as it is behind that screen.
		shadowOf((ListView) map.get().findViewById(R.id.left_drawer)).performItemClick(2);
		TempSettingRestTime wake = Robolectric.buildActivity(TempSettingRestTime.class, shadowOf(map.get()).getNextStartedActivity()).setup().get();
		map.pause().stop();
		wake.findViewById(R.id.btn_update).performClick();
		SmsManager sms = SmsManager.getDefault();
		// Waits until the SMS has gone out and the screen has taken the shared lock to await the
		// push reply.
		AppHost.waitFor(() -> shadowOf(sms).getLastSentTextMessageParams() != null && BaseActivity.getLock());
		assertEquals("13900000001", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("#CTXM,0#", shadowOf(sms).getLastSentTextMessageParams().getText());
		// encodeUTF8 leaves this text unchanged, which is why the raw text is what gets sent.
		assertEquals("#CTXM,0#", Utils.encodeUTF8("#CTXM,0#")); // a reply with no sign stays whole

		// Firing the sent intent with a radio-off result code stands for a failed send, which must
		// reach the screen as the send-fail toast.
		shadowOf(sms).getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
		idle();
		assertEquals(wake.getString(R.string.sms_send_fail), ShadowToast.getTextOfLatestToast());

		// The lock is set again before the push so that the XM reply is handled as the awaited
		// one, which shows success and finishes the screen.
		wake.setLock(true);
		AppHost.push("HFWAPK--XM,SUCCESS");
		assertEquals(wake.getString(R.string.wake_now_open_success), ShadowToast.getTextOfLatestToast());
		assertTrue(wake.isFinishing());
	}

	/** Error replies of the command channel reach the screen as their hints (powered-off watch, no server). */
	@Test
	public void wakeNowErrorReplies() throws Exception {
		AppHost.login("13800000001", "123456");
		// Maps the account to a different watch number in the "pre" preferences, for which the
		// server's command reply is the powered-off error, so no SMS must be sent.
		app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putString("13800000001", "13900000002").commit();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		TempSettingRestTime wake = Robolectric.buildActivity(TempSettingRestTime.class).setup().get();
		wake.findViewById(R.id.btn_update).performClick();
		AppHost.waitFor(() -> dialogSays(wake.getString(R.string.terminal_poweroff)));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		server.stop();
		// Taps closer together than this are treated as a double click and ignored, so the second
		// tap waits first.
		Thread.sleep(800); // a quicker second tap counts as a double click
		wake.findViewById(R.id.btn_update).performClick();
		AppHost.waitFor(() -> dialogSays(wake.getString(R.string.http_fail)));
	}

	/** The silent command sends once without a timer, or retries on a timer of each call's own that ends with its reply. */
	@Test
	public void silentCommandTimersEnd() throws Exception {
		SmsService sms = Robolectric.setupService(SmsService.class);
		// A snapshot of the existing timer threads, so that only timers started by these calls are
		// waited for.
		Set<Thread> before = liveThreads("Timer-");
		List<Integer> replies = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(m.what));
		// One call without retry and two with retry; each retrying call must run its own timer,
		// and every timer must end once its reply arrives.
		sms.sendHttpGetCmd(handler, "TEST", "#CTTEST#", false);
		sms.sendHttpGetCmd(handler, "TEST", "#CTTEST#", true);
		sms.sendHttpGetCmd(handler, "TEST", "#CTTEST#", true);
		// Waits for two replies and for the server to log the command before checking that no new
		// timer thread is left.
		AppHost.waitFor(() -> replies.size() == 2 && server.received().contains("TEST,0,#CTTEST#"));
		AppHost.waitFor(() -> {
			Set<Thread> now = liveThreads("Timer-");
			now.removeAll(before);
			return now.isEmpty();
		});
		assertEquals(Arrays.asList(2, 2), replies); // Command Format Error, once for each call
	}

	/** The live threads whose name starts with prefix, or whose class name ends with it when it starts with '$'. */
	private static Set<Thread> liveThreads(String prefix) {
		Set<Thread> found = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && (prefix.startsWith("$") ? t.getClass().getName().endsWith(prefix) : t.getName().startsWith(prefix))) {
				found.add(t);
			}
		}
		return found;
	}

	/** The provider's table calls the screens make: insert, query with projection/selection/order, update, delete. */
	@Test
	public void providerTables() {
		ContentResolver cr = app.getContentResolver();
		Uri account = LocationDB.AccountColumns.ACCOUNT_CONTENT_URI, fence = LocationDB.FenceColumns.FENCE_CONTENT_URI;
		// The returned row URI is kept to test the single-row query path below.
		Uri first = cr.insert(account, values("baby_num", "13800000001", "password", "123456"));
		cr.insert(account, values("baby_num", "13800000002", "password", ""));
		// With no sort order given the provider returns the newest row first, so the second insert
		// comes first.
		try (Cursor c = cr.query(account, new String[] {"baby_num"}, null, null, null)) {
			c.moveToFirst();
			assertEquals("13800000002", c.getString(0)); // newest first
		}
		try (Cursor c = cr.query(first, new String[] {"baby_num"}, null, null, null)) { // one row by its URI
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("13800000001", c.getString(0));
		}
		assertEquals(1, cr.delete(account, "baby_num=?", new String[] {"13800000002"}));

		// The fence table is tested for update, then for a query by selection and for an
		// all-column query by row URI.
		Uri row = cr.insert(fence, values("fence_id", "7", "fence_name", "家"));
		assertEquals(1, cr.update(fence, values("fence_name", "学校"), "fence_id=?", new String[] {"7"}));
		try (Cursor c = cr.query(fence, new String[] {"fence_name"}, "fence_id=7", null, null)) {
			c.moveToFirst();
			assertEquals("学校", c.getString(0));
		}
		try (Cursor c = cr.query(row, null, null, null, null)) { // all columns of one row
			c.moveToFirst();
			assertEquals("学校", c.getString(c.getColumnIndexOrThrow("fence_name")));
		}
		assertEquals(1, cr.delete(fence, "fence_id=7", null));

		// key_num keeps its empty slots, and four commas stand for five key numbers.
		Uri config = cr.insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values("phone_num", "13900000001", "key_num", "13800000001,,,,"));
		try (Cursor c = cr.query(config, new String[] {"key_num"}, null, null, null)) {
			c.moveToFirst();
			assertEquals("13800000001,,,,", c.getString(0));
		}
		// getKeyNum follows login_number_default to the account, then the account to its watch
		// 13900000001, which matches the config row inserted above.
		app.getSharedPreferences("pre", Context.MODE_PRIVATE).edit().putString("login_number_default", "13800000001")
				.putString("13800000001", "13900000001").commit();
		assertEquals("13800000001,,,,", Utils.getKeyNum(app));

		// Both history tables take the same insert, filtered query and two-column delete.
		for (Uri history : new Uri[] {LocationDB.CallHistoryColumns.CallHistory_URI, LocationDB.JTHistoryColumns.JTHistory_URI}) {
			cr.insert(history, values("current_num", "13900000001", "history_num", "01088886666"));
			try (Cursor c = cr.query(history, new String[] {"history_num"}, "current_num=?", new String[] {"13900000001"}, null)) {
				assertEquals(1, c.getCount());
			}
			assertEquals(1, cr.delete(history, "current_num=? and history_num=?", new String[] {"13900000001", "01088886666"}));
		}
	}

	private static ContentValues values(String... pairs) {
		// Arguments are read as alternating column names and values, so the count must be even.
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
		return v;
	}

	/** The setting screens' widgets render their data and keep what the user picks. */
	@Test
	public void settingWidgets() throws Exception {
		AppHost.login("13800000001", "123456");
		Robolectric.buildActivity(SettingMainActivity.class).setup();
		SettingSOSNumber sos = Robolectric.buildActivity(SettingSOSNumber.class).setup().get();
		CustomDropDownList drop = (CustomDropDownList) sos.findViewById(R.id.selectSos);
		// The drop-down shows the first SOS number, and its popup lists three entries.
		assertEquals("13800000001", drop.getText());
		drop.performClick();
		idle();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView items = (ListView) popup.getContentView();
		assertEquals(3, items.getAdapter().getCount());
		shadowOf(items).performItemClick(1);
		// The short idle lets the popup finish dismissing after the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("13800000002", drop.getText());
		// The selected position is one above the clicked list index: clicking index 1 gives
		// position 2.
		assertEquals(2, drop.getSelectedPosition());
		assertFalse(popup.isShowing());

		SettingSavePower power = Robolectric.buildActivity(SettingSavePower.class).setup().get();
		MySlipSwitch sw = (MySlipSwitch) power.findViewById(R.id.savepower_sms);
		// The switch must have been measured to a non-zero size before a touch can land on it.
		assertTrue(sw.getWidth() > 0 && sw.getHeight() > 0);
		assertFalse(sw.getSwitchState());
		// A single ACTION_UP inside the switch turns it from off to on.
		sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(sw.getSwitchState());

		SettingAnJianHaoMaActivity keys = Robolectric.buildActivity(SettingAnJianHaoMaActivity.class).setup().get();
		// The second key field shows the second key number from the stored config.
		assertEquals("13800000002", ((ClearEditText) keys.findViewById(R.id.key2)).getText().toString());
		assertTrue(keys.findViewById(R.id.key1).isFocusable());
	}

	/** The list item widgets show their rows (white list, alarm list); LabelText and SettingView read labeltext. */
	@Test
	public void listWidgetsAndLabels() throws Exception {
		AppHost.login("13800000001", "123456");
		Robolectric.buildActivity(SettingMainActivity.class).setup();
		SettingWhiteList allow = Robolectric.buildActivity(SettingWhiteList.class).setup().get();
		ListView rows = (ListView) allow.findViewById(R.id.listview);
		// Each white-list row is read as its index, its number and its delete label.
		assertEquals("1\n13800000001\n删除\n2\n13800000002\n删除\n3\n01088886666\n删除\n", AppHost.texts(rows));

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, SettingAlarm.class);
		// The task list is made to report SettingAlarm on top before the screen is built.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		SettingAlarm alarm = Robolectric.buildActivity(SettingAlarm.class).setup().get();
		// Each alarm row shows its time and its day list, with the day digits written out
		// comma-separated, such as 1,2,3,4,5.
		assertEquals("1\n07:00\n1,2,3,4,5\n删除\n2\n09:00\n6,7\n删除\n", AppHost.texts(alarm.findViewById(R.id.listLayout_alarm)));

		// Both widgets read the same attribute set: the label color comes from "#ff00ff00", the
		// text keeps black, and a size of 12 means 12 sp, so 12 times scaledDensity in pixels.
		for (LinearLayout lt : new LinearLayout[] {new LabelText(app, labels()), new SettingView(app, labels())}) {
			TextView label = (TextView) lt.findViewById(R.id.label);
			TextView text = (TextView) lt.findViewById(R.id.text);
			assertEquals("号码", label.getText().toString());
			assertEquals("13900000001", text.getText().toString());
			assertEquals(0xff00ff00, label.getCurrentTextColor());
			assertEquals(0xff000000, text.getCurrentTextColor());
			assertEquals(12 * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
		}
	}

	private static android.util.AttributeSet labels() {
		// Only the label, text, label color and text size are given; every other attribute keeps
		// the widgets' defaults.
		return Robolectric.buildAttributeSet().addAttribute(R.attr.lt1Label, "号码").addAttribute(R.attr.lt2Text, "13900000001")
				.addAttribute(R.attr.lt3LabelColor, "#ff00ff00").addAttribute(R.attr.lt6TextSize, "12").build();
	}
}
