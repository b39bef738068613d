/*
 * Robolectric tests that drive the settings menu, its sub-screens and the sync of their changes
 * against a PlatformServer that AppHost starts fresh for each test. Most tests follow one path:
 * menu() logs in and builds the menu, and open() taps a row and builds the screen it started. The
 * test then edits the screen and calls save(). back() closes the screen and brings the menu back,
 * and sync() presses Back, confirms the dialog and reads the NEWSETTING command the server
 * received. The helpers share the menu and screen controllers, so menu() must run before open(),
 * and back() must follow open(). The default account's synced values give the worked numbers used
 * in the assertions.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.OfflineMap;
import com.hi.baby.activity.Utils;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.setting.CustomMultipleChoiceActivity;
import com.hi.baby.activity.setting.SettingAlarm;
import com.hi.baby.activity.setting.SettingAlarmSMS;
import com.hi.baby.activity.setting.SettingAnJianHaoMaActivity;
import com.hi.baby.activity.setting.SettingMainActivity;
import com.hi.baby.activity.setting.SettingReportLocation;
import com.hi.baby.activity.setting.SettingRestTime;
import com.hi.baby.activity.setting.SettingSOSNumber;
import com.hi.baby.activity.setting.SettingSavePower;
import com.hi.baby.activity.setting.SettingWhiteList;
import com.hi.baby.activity.setting.SettingsListAdapter;
import com.hi.baby.http.UpdateService;
import com.hi.baby.widget.CustomDropDownList;

import java.time.Duration;
import java.util.Collections;

import lbsserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings menu, its eight sub-screens and the sync of their changes to the watch. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	/**
	 * Scanned by sent() for the NEWSETTING command, and given reply values (app version, limits)
	 * by some tests before they act.
	 */
	private PlatformServer server;
	private Context app;
	/**
	 * Set by menu() and, in one test, directly; open(), back() and sync() all act on whatever it
	 * holds.
	 */
	private ActivityController<SettingMainActivity> menu;
	/**
	 * The controller of the last screen open() built, kept so a test can recreate() it and fetch
	 * the new instance.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		// Started before each test and stopped in tearDown, so no command from one test shows up
		// in received() of the next.
		server = AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Logs in and opens the settings menu (drawer row 5 starts it without extras). */
	private SettingMainActivity menu(String login, String pwd) throws Exception {
		AppHost.login(login, pwd);
		// setup() runs create, start and resume, so the menu is in front and its rows can be
		// clicked.
		menu = Robolectric.buildActivity(SettingMainActivity.class).setup();
		return menu.get();
	}

	/** Taps a menu row and runs the screen it starts in front of the stopped menu. */
	private <T extends Activity> T open(int row, Class<T> type) {
		menu.get().findViewById(row).performClick();
		// A click only records the start in Robolectric; this pops that intent so the test can
		// check the row led to the expected class and build it.
		Intent next = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// Pauses and stops the menu as Android would when the new screen covers it; back() undoes
		// this with restart().resume().
		menu.pause().stop();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = next.getComponent();
		// Any getRunningTasks query now reports a single task whose top activity is the
		// sub-screen.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Built from the recorded intent, so whatever extras the menu put on it reach the screen.
		ActivityController<T> opened = Robolectric.buildActivity(type, next).setup();
		screen = opened;
		return opened.get();
	}

	/** Closes the sub-screen: the menu comes back to the front. */
	private void back(Activity screen) {
		screen.findViewById(R.id.btn_close).performClick();
		// The close click alone does not bring the menu back in Robolectric; restart and resume
		// move it to the front again.
		menu.restart().resume();
	}

	/** Back on the menu: the dialog names the change, its sync button sends NEWSETTING; returns the values sent. */
	private String sync(String changed) throws Exception {
		// With a pending change, Back opens a dialog instead of leaving. Its message quotes the
		// changed screen's title, e.g. "SOS号码设置".
		menu.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog.findViewById(R.id.message)).contains("\"" + changed + "\""));
		dialog.findViewById(R.id.btn_ok).performClick();
		AppHost.waitFor(() -> sent() != null && BaseActivity.getLock()); // sent, and the app waits for its result
		// Drops the command header up to the first ';'. For the default account the rest reads key
		// numbers; report times; rest times; SOS number; allowed numbers; alarms; alarm SMS, e.g.
		// ending ";C00013800000001".
		return sent().substring(sent().indexOf(';') + 1);
	}

	/**
	 * Returns the first received command with the NEWSETTING prefix, skipping every other command
	 * the server saw, or null while none has come; waitFor polls on that null.
	 */
	private String sent() {
		for (String cmd : server.received()) {
			if (cmd.startsWith("HFWAPK--NEWSETTING,5.3.1,")) {
				return cmd;
			}
		}
		return null;
	}

	private void push(String message) {
		// The pushed message is handled on the main looper, so 100 ms of looper time lets it run
		// before the test checks the result.
		AppHost.push(message);
		idle(100);
	}

	/** Taps the function button later than the app's double-click gap (800 ms) after the last tap. */
	private static void save(Activity screen) throws InterruptedException {
		Thread.sleep(850);
		screen.findViewById(R.id.btn_update).performClick();
		// Runs what the click posted (status text, toasts, dialogs) before the caller asserts on
		// it.
		idle(100);
	}

	private static void pickTime(Activity screen, int picker, int hour, int minute) {
		screen.findViewById(picker).performClick();
		// The picker click shows a TimePickerDialog as the newest dialog; updateTime then the
		// positive button hand the chosen time to the screen's listener.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The week field opens the weekday chooser; the checked days (1 = Monday) come back to the screen. */
	private static void pickDays(Activity screen, int... days) {
		screen.findViewById(R.id.edit_week).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(CustomMultipleChoiceActivity.class.getName(), chooser.getComponent().getClassName());
		// Built from the recorded intent, since Robolectric does not start it on its own.
		Activity choice = Robolectric.buildActivity(CustomMultipleChoiceActivity.class, chooser).setup().get();
		ViewGroup list = (ViewGroup) choice.findViewById(R.id.week_list);
		for (int day : days) {
			// Rows are 0-based, so pickDays(screen, 1, 6) taps the first and sixth rows. Each call
			// builds a fresh chooser, so only the days passed in this call are checked.
			list.getChildAt(day - 1).performClick();
		}
		choice.findViewById(R.id.btn_ok).performClick();
		// Activities built separately do not pass results to each other, so the chooser's result
		// is handed to the screen by hand.
		shadowOf(screen).receiveResult(chooser, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
	}

	/** Taps the delete button of a list row and confirms. */
	private static void deleteRow(Activity screen, int list, int row) {
		// Runs pending list updates first, so the row looked up by its child position exists and
		// matches the data.
		idle(100);
		((ListView) screen.findViewById(list)).getChildAt(row).findViewById(R.id.btn_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		idle(100);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at (5, 5) with one timestamp reach the view through its touch handling
		// rather than performClick.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The latest toast, then forgotten. */
	private String toast() {
		idle(100);
		// String.valueOf turns "no toast" into "null", which lets a test compare it instead of
		// failing on null.
		String shown = String.valueOf(ShadowToast.getTextOfLatestToast());
		// Reset so that the next call cannot see this toast again.
		ShadowToast.reset();
		return shown;
	}

	private String string(int id) {
		return app.getString(id);
	}

	private static void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs the tasks that fall due,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The drawer opens the menu, each row opens its screen, and the manual update check answers. */
	@Test
	public void menuRowsOpenTheirScreensAndUpdateCheckAnswers() throws Exception {
		// login returns the intent the map screen is built from.
		Map2Activity map = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup().get();
		((ListView) map.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
		SettingMainActivity main = Robolectric.buildActivity(SettingMainActivity.class, shadowOf(map).getNextStartedActivity())
				.setup().get();
		int[] rows = {R.id.tv_anjianhaomashezhi, R.id.tv_soshaomashezhi, R.id.tv_shengdianshezhi, R.id.tv_gaojingduanxinshezhi,
				R.id.tv_xiumainshijianduanshezhi, R.id.tv_naozhongshezhi, R.id.tv_dingshidingweijiangeshezhi,
				R.id.tv_huruhaomabaimingdanshezhi, R.id.tv_lixianditu};
		// Parallel to rows: row i must start screens[i].
		Class<?>[] screens = {SettingAnJianHaoMaActivity.class, SettingSOSNumber.class, SettingSavePower.class, SettingAlarmSMS.class,
				SettingRestTime.class, SettingAlarm.class, SettingReportLocation.class, SettingWhiteList.class, OfflineMap.class};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// External storage is reported as mounted before the update check runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the server reporting V1.3, the check answers with the "newest version" toast; with
		// V1.4 it offers an update instead.
		server.setAppInfo("V1.3", "");
		checkUpdate(main);
		AppHost.waitFor(() -> main.getString(R.string.version_is_newest).equals(ShadowToast.getTextOfLatestToast()));

		server.setAppInfo("V1.4", "");
		checkUpdate(main);
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel) != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.soft_update), text(offer.findViewById(R.id.message)));
		offer.findViewById(R.id.btn_cancel).performClick();
		// Declining the offer starts a service with action "stopserver".
		assertEquals("stopserver", shadowOf(main).getNextStartedService().getAction());
	}

	private static void checkUpdate(SettingMainActivity main) {
		shadowOf(main).clearStartedServices(); // the map screen's own start-up check
		main.findViewById(R.id.tv_jianchagengxin).performClick();
		// The click only records the service start; the test checks that it is a manual check.
		Intent check = shadowOf(main).getNextStartedService();
		assertEquals("checkversion_manual", check.getAction());
		// Runs the service's onStartCommand (flags 0, start id 1) directly, since Robolectric does
		// not start services by itself.
		Robolectric.buildService(UpdateService.class, check).create().startCommand(0, 1);
	}

	/** A new SOS number is synced, the push confirms, the config row keeps it and a later login returns it. */
	@Test
	public void sosNumberSyncedByPushAndReturnedByNextLogin() throws Exception {
		SettingMainActivity main = menu("13800000001", "123456");
		SettingSOSNumber sos = open(R.id.tv_soshaomashezhi, SettingSOSNumber.class);
		CustomDropDownList select = (CustomDropDownList) sos.findViewById(R.id.selectSos);
		// The drop-down starts on the first of the account's three numbers; the test picks the
		// second (position 1).
		assertEquals("13800000001", select.getText());
		select.performClick();
		ListView numbers = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(3, numbers.getCount());
		numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
		save(sos);
		// Saving only updates the screen's status; nothing is sent until sync().
		assertEquals(sos.getString(R.string.save_success), text(sos.findViewById(R.id.status)));
		back(sos);

		assertEquals("13800000001,13800000002,110,,;*/0800180030;12345/08001130,12345/14001630;13800000002;"
				+ "13800000001,13800000002,01088886666;12345/0700,67/0900;C00013800000001", sync("SOS号码设置"));
		// The command header carries further account values besides the settings.
		assertTrue(sent().contains(",13900000001,123456,;"));
		push("HFWAPK--SETTING,SUCCESS");
		// The SETTING,SUCCESS push closes the menu and toasts, and the DB row now holds the new
		// number.
		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.set_cmd_success), toast());
		assertEquals("13800000002", Utils.getDataFromDb(app, "sos_number"));

		AppHost.login("13800000001", "123456");
		// The next login still returns the changed number.
		assertEquals("13800000002", Utils.getDataFromDb(app, "sos_number"));
	}

	/** Key numbers with a new main guardian; the status check confirms the sync and asks for a new login. */
	@Test
	public void keyNumbersChangeMainGuardianSyncedByStatusCheck() throws Exception {
		SettingMainActivity main = menu("13800000001", "123456");
		SettingAnJianHaoMaActivity keys = open(R.id.tv_anjianhaomashezhi, SettingAnJianHaoMaActivity.class);
		assertEquals("13800000001", text(keys.findViewById(R.id.key1)));
		assertEquals("13800000002", text(keys.findViewById(R.id.key2)));
		assertEquals("110", text(keys.findViewById(R.id.key3)));
		// key1 is given focus before its text is changed and saved.
		shadowOf(keys).setCurrentFocus(keys.findViewById(R.id.key1));
		// Swapping key1 and key2 changes the main guardian, so saving asks for confirmation first.
		type(keys, R.id.key1, "13800000002");
		type(keys, R.id.key2, "13800000001");
		save(keys);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(keys.getString(R.string.masternumber_mod_msg), text(confirm.findViewById(R.id.message)));
		confirm.findViewById(R.id.btn_ok).performClick();
		assertEquals(keys.getString(R.string.save_success), text(keys.findViewById(R.id.status)));
		back(keys);

		main.setTIMER_LENTH(500); // the status check runs at once instead of after two minutes
		String values = sync("按键号码设置");
		assertTrue(values, values.startsWith("13800000002,13800000001,110,,;"));
		// The alarm SMS value keeps its flag digit; the number behind it becomes the new main
		// guardian's, 13800000002.
		assertTrue(values, values.endsWith(";C00013800000002"));
		AppHost.waitFor(() -> main.isFinishing());
		// After the sync the last command sent is the status check; its answer starts
		// ChangeTerminalActivity and the master_changed toast.
		assertTrue(server.received().get(server.received().size() - 1).startsWith("HFWAPK--GETNEWSETTINGSTATUS,5.3.1,"));
		assertEquals(ChangeTerminalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.master_changed), toast());

		AppHost.login("13800000001", "123456");
		// The next login returns the new main guardian and the swapped key numbers.
		assertEquals("13800000002", Utils.getBabyMainMaster(app));
		assertEquals("13800000002,13800000001,110,,", Utils.getDataFromDb(app, "key_num"));
	}

	/** The power-saving switch (V1 watch) sets its bit; leaving without sync drops the change. */
	@Test
	public void savePowerSwitchThenCancelSync() throws Exception {
		SettingMainActivity main = menu("13800000001", "123456");
		// This account's watch shows the power-saving row; the LA watch test checks it is hidden
		// there.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_shengdianshezhi).getVisibility());
		SettingSavePower power = open(R.id.tv_shengdianshezhi, SettingSavePower.class);
		View sw = power.findViewById(R.id.savepower_sms);
		tap(sw);
		save(power);
		assertEquals(power.getString(R.string.save_power_open), toast());
		// The switch turns the first digit from C to D, one bit; the number behind it stays.
		assertEquals("D00013800000001", power.babyData.getAlarmSms());
		back(power);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(text(dialog.findViewById(R.id.message)).contains("\"省电设置\""));
		// Cancel leaves without syncing: the menu closes, the change flag is cleared and the DB
		// keeps C00013800000001.
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertTrue(main.isFinishing());
		assertFalse(main.babyData.isbChangeShengdian());
		assertEquals("C00013800000001", Utils.getDataFromDb(app, "alarm_sms"));
	}

	/** The two alarm SMS switches set their bits and keep the main guardian's number behind them. */
	@Test
	public void alarmSmsSwitchesSynced() throws Exception {
		menu("13800000001", "123456");
		SettingAlarmSMS alarmSms = open(R.id.tv_gaojingduanxinshezhi, SettingAlarmSMS.class);
		View powerOn = alarmSms.findViewById(R.id.poweron_sms);
		tap(powerOn);
		tap(alarmSms.findViewById(R.id.lowpower_sms));
		save(alarmSms);
		// The first digit works as bits: from C, the two switches clear both set bits and give 0.
		assertEquals("000013800000001", alarmSms.babyData.getAlarmSms());
		tap(powerOn);
		save(alarmSms);
		// Tapping power-on again sets its bit back alone, 8, so the two switches hold 8 and 4 of
		// C.
		assertEquals("800013800000001", alarmSms.babyData.getAlarmSms());
		back(alarmSms);
		assertTrue(sync("告警短信设置").endsWith(";800013800000001"));
	}

	/** A rest time added with the weekday chooser, a row deleted, and the result synced. */
	@Test
	public void restTimeAddedWithWeekdaysAndDeleted() throws Exception {
		menu("13800000001", "123456");
		SettingRestTime rest = open(R.id.tv_xiumainshijianduanshezhi, SettingRestTime.class);
		rest.findViewById(R.id.btn_add).performClick();
		pickTime(rest, R.id.picker_start, 18, 0);
		pickTime(rest, R.id.picker_end, 20, 30);
		pickDays(rest, 1, 6);
		// The week field shows the picked days joined by "/".
		assertEquals("1/6", text(rest.findViewById(R.id.edit_week)));
		save(rest);
		// A row is days/startend as HHMM pairs: days 1 and 6 from 18:00 to 20:30 give 16/18002030.
		assertEquals("12345/08001130,12345/14001630,16/18002030", rest.babyData.getRestTime());
		deleteRow(rest, R.id.listview, 0);
		// Deleting a row leaves a trailing comma, and the comma is sent as it is.
		assertEquals("12345/14001630,16/18002030,", rest.babyData.getRestTime());
		assertEquals(2, ((ListView) rest.findViewById(R.id.listview)).getCount());
		back(rest);
		assertTrue(sync("休眠时间段设置").contains(";12345/14001630,16/18002030,;"));
	}

	/** An alarm added, a row deleted, and the result synced. */
	@Test
	public void alarmAddedAndDeleted() throws Exception {
		menu("13800000001", "123456");
		SettingAlarm alarm = open(R.id.tv_naozhongshezhi, SettingAlarm.class);
		alarm.findViewById(R.id.btn_add).performClick();
		pickTime(alarm, R.id.time_picker_start, 6, 30);
		pickDays(alarm, 7);
		save(alarm);
		// Alarms are days/HHMM: Sunday (7) at 06:30 gives 7/0630.
		assertEquals("12345/0700,67/0900,7/0630,", alarm.babyData.getAlarmList());
		deleteRow(alarm, R.id.listLayout_alarm, 0);
		// Deleting row 0 drops 12345/0700.
		assertEquals("67/0900,7/0630,", alarm.babyData.getAlarmList());
		back(alarm);
		assertTrue(sync("闹钟设置").contains(";67/0900,7/0630,;"));
	}

	/** A timed report added, the every-day row deleted, and the result synced. */
	@Test
	public void reportTimeAddedAndDeleted() throws Exception {
		menu("13800000001", "123456");
		SettingReportLocation report = open(R.id.tv_dingshidingweijiangeshezhi, SettingReportLocation.class);
		report.findViewById(R.id.btn_add).performClick();
		pickTime(report, R.id.time_picker_start, 19, 0);
		pickTime(report, R.id.time_picker_end, 21, 0);
		type(report, R.id.edit_interval, "060");
		pickDays(report, 1, 3);
		save(report);
		// A report row is days/start/end/interval: days 1 and 3, 19:00 to 21:00, every 060 gives
		// 13/1900210060; the first row is every day (*) from 08:00 to 18:00.
		assertEquals("*/0800180030,13/1900210060", report.babyData.getReportTime());
		deleteRow(report, R.id.listview, 0);
		assertEquals("13/1900210060,", report.babyData.getReportTime());
		back(report);
		assertTrue(sync("定时定位间隔设置").contains(";13/1900210060,;"));
	}

	/** An allowed caller added, another deleted, and the result synced. */
	@Test
	public void allowedCallerAddedAndDeleted() throws Exception {
		menu("13800000001", "123456");
		SettingWhiteList allow = open(R.id.tv_huruhaomabaimingdanshezhi, SettingWhiteList.class);
		allow.findViewById(R.id.btn_add).performClick();
		type(allow, R.id.editText, "120");
		save(allow);
		assertEquals("13800000001,13800000002,01088886666,120", allow.babyData.getAllowNumber());
		deleteRow(allow, R.id.listview, 1);
		assertEquals("13800000001,01088886666,120,", allow.babyData.getAllowNumber());
		assertEquals(3, ((ListView) allow.findViewById(R.id.listview)).getCount());
		back(allow);
		assertTrue(sync("呼入号码白名单设置").contains(";13800000001,01088886666,120,;"));
	}

	/** The row limits are those of the login reply. */
	@Test
	public void rowLimitsComeFromTheLoginReply() throws Exception {
		// Sets the limits the login reply carries for this account, so each list already holds as
		// many rows as it may.
		server.setLimits("13900000001", "1,2,3,2,5");
		menu("13800000001", "123456");
		int[] rows = {R.id.tv_xiumainshijianduanshezhi, R.id.tv_naozhongshezhi, R.id.tv_dingshidingweijiangeshezhi,
				R.id.tv_huruhaomabaimingdanshezhi};
		Class<?>[] screens = {SettingRestTime.class, SettingAlarm.class, SettingReportLocation.class, SettingWhiteList.class};
		String[] full = {"数据超过最大限制！", string(R.string.clock_max_error), string(R.string.data_max_error),
				string(R.string.data_max_error)};
		for (int i = 0; i < rows.length; i++) {
			// screens[i] is only known as Class<?>, so asSubclass makes it usable with open().
			Activity screen = open(rows[i], screens[i].asSubclass(Activity.class));
			screen.findViewById(R.id.btn_add).performClick();
			save(screen);
			// The rest time message is plain text, while the other three are string resources.
			assertEquals(full[i], toast());
			back(screen);
		}
	}

	/** Key and allowed number checks, and the allow-all / allow-none choices. */
	@Test
	public void keyAndAllowedNumberChecks() throws Exception {
		menu("13800000001", "123456");
		SettingAnJianHaoMaActivity keys = open(R.id.tv_anjianhaomashezhi, SettingAnJianHaoMaActivity.class);
		shadowOf(keys).setCurrentFocus(keys.findViewById(R.id.key1));
		save(keys);
		// Saving with nothing changed is refused.
		assertEquals(string(R.string.data_no_mod), toast());
		String[][] cases = {{"", "13800000002", "charger_empty"}, {"12345", "13800000002", "number_main_fomat_err"},
				{"13800000001", "abc", "number_anjian_fomat_err"}, {"13900000001", "13800000002", "master_err"}};
		int[] messages = {R.string.charger_empty, R.string.number_main_fomat_err, R.string.number_anjian_fomat_err, R.string.master_err};
		for (int i = 0; i < cases.length; i++) {
			type(keys, R.id.key1, cases[i][0]);
			type(keys, R.id.key2, cases[i][1]);
			save(keys);
			assertEquals(cases[i][2], string(messages[i]), toast());
		}
		// None of the refused saves changed the stored key numbers.
		assertEquals("13800000001,13800000002,110,,", keys.babyData.getKeyNumber());
		back(keys);

		SettingWhiteList allow = open(R.id.tv_huruhaomabaimingdanshezhi, SettingWhiteList.class);
		allow.findViewById(R.id.btn_add).performClick();
		String[] numbers = {"", "abc", "13800000002"};
		// Refused in turn: empty, not digits, and a number already in the list.
		int[] refusals = {R.string.number_null, R.string.number_allow_fomat_err, R.string.number_again};
		for (int i = 0; i < numbers.length; i++) {
			type(allow, R.id.editText, numbers[i]);
			save(allow);
			assertEquals(string(refusals[i]), toast());
		}
		String[] added = {"01012340120", "120"}; // the second is the tail of the first, not a duplicate
		for (String number : added) {
			allow.findViewById(R.id.btn_add).performClick();
			type(allow, R.id.editText, number);
			save(allow);
		}
		assertEquals("13800000001,13800000002,01088886666,01012340120,120", allow.babyData.getAllowNumber());
		deleteRow(allow, R.id.listview, 4);
		// Deleting the last row removes only the exact entry "120", not the number it ends with.
		assertEquals("13800000001,13800000002,01088886666,01012340120,", allow.babyData.getAllowNumber());
		allow.findViewById(R.id.allow_all).performClick();
		save(allow);
		// Allow-all stores "*"; allow-none stores the text "null" and hides the list.
		assertEquals("*", allow.babyData.getAllowNumber());
		assertEquals(string(R.string.allow_all), text(allow.findViewById(R.id.status_normal)));
		allow.findViewById(R.id.allow_none).performClick();
		save(allow);
		assertEquals("null", allow.babyData.getAllowNumber());
		assertEquals(View.GONE, allow.findViewById(R.id.listview).getVisibility());
	}

	/** Rest and alarm time and weekday checks, overlap on a shared day refused, on another day taken. */
	@Test
	public void restAndAlarmTimeChecks() throws Exception {
		menu("13800000001", "123456");
		SettingRestTime rest = open(R.id.tv_xiumainshijianduanshezhi, SettingRestTime.class);
		rest.findViewById(R.id.btn_add).performClick();
		save(rest);
		assertEquals("请输入休眠时间！", toast());
		pickTime(rest, R.id.picker_start, 12, 0);
		save(rest);
		assertEquals("请输入休眠时间！", toast());
		pickTime(rest, R.id.picker_end, 11, 0);
		save(rest);
		assertEquals("请输入星期！", toast());
		pickDays(rest, 2);
		save(rest);
		// 12:00 to 11:00 ends before it starts.
		assertEquals("输入时间有错误，请检查！", toast());
		pickTime(rest, R.id.picker_start, 10, 0);
		pickTime(rest, R.id.picker_end, 12, 0);
		save(rest);
		// 10:00 to 12:00 on Tuesday overlaps 12345/08001130, which includes Tuesday.
		assertEquals(string(R.string.time_add_again), toast());
		// Saturday is outside both existing rows, so the same times are taken there.
		pickDays(rest, 6);
		screen.recreate(); // e.g. turned: the week field keeps its text, the times are picked again
		rest = (SettingRestTime) screen.get();
		pickTime(rest, R.id.picker_start, 10, 0);
		pickTime(rest, R.id.picker_end, 12, 0);
		save(rest);
		assertEquals("12345/08001130,12345/14001630,6/10001200", rest.babyData.getRestTime());
		back(rest);

		SettingAlarm alarm = open(R.id.tv_naozhongshezhi, SettingAlarm.class);
		alarm.findViewById(R.id.btn_add).performClick();
		save(alarm);
		assertEquals(string(R.string.time_add_empty), toast());
		pickTime(alarm, R.id.time_picker_start, 7, 0);
		save(alarm);
		assertEquals(string(R.string.week_add_empty), toast());
		pickDays(alarm, 3);
		save(alarm);
		// 07:00 on Wednesday is already in 12345/0700; Saturday is not.
		assertEquals(string(R.string.time_add_again), toast());
		pickDays(alarm, 6);
		save(alarm);
		assertEquals("12345/0700,67/0900,6/0700,", alarm.babyData.getAlarmList());
	}

	/** Timed report time, interval and weekday checks, overlaps with every day and with a later row refused, and stop. */
	@Test
	public void reportTimeChecksAndStop() throws Exception {
		menu("13800000001", "123456");
		SettingReportLocation report = open(R.id.tv_dingshidingweijiangeshezhi, SettingReportLocation.class);
		report.findViewById(R.id.btn_add).performClick();
		save(report);
		assertEquals(string(R.string.input_start_time), toast());
		pickTime(report, R.id.time_picker_start, 8, 0);
		save(report);
		assertEquals(string(R.string.input_end_time), toast());
		pickTime(report, R.id.time_picker_end, 9, 0);
		// Tried in order: empty, too small, too large, 90 refused as invalid, and 30 accepted so
		// the weekday check comes next.
		String[] intervals = {"", "5", "300", "90", "30"};
		int[] refusals = {R.string.input_gap_time, R.string.input_gap_time_small, R.string.input_gap_time_big,
				R.string.input_gap_time_err, R.string.input_week_please};
		for (int i = 0; i < intervals.length; i++) {
			type(report, R.id.edit_interval, intervals[i]);
			save(report);
			assertEquals(string(refusals[i]), toast());
		}
		pickDays(report, 1);
		save(report);
		// Monday 08:00 to 09:00 falls inside the every-day row.
		assertEquals(string(R.string.time_add_again), toast()); // the every-day row covers it

		deleteRow(report, R.id.listview, 0);
		// With no rows left the screen shows reporting as stopped.
		assertEquals(string(R.string.stop_report), text(report.findViewById(R.id.status_normal)));
		report.findViewById(R.id.btn_add).performClick();
		// The start time, interval and Monday picked earlier are kept, so only a new end is
		// needed: 08:00 to 12:00 gives 1/0800120030.
		report.findViewById(R.id.start_report).performClick();
		pickTime(report, R.id.time_picker_end, 12, 0);
		save(report);
		pickDays(report, 2);
		pickTime(report, R.id.time_picker_start, 9, 0);
		pickTime(report, R.id.time_picker_end, 11, 0);
		save(report);
		assertEquals("1/0800120030,2/0900110030", report.babyData.getReportTime());
		pickTime(report, R.id.time_picker_start, 10, 0);
		pickTime(report, R.id.time_picker_end, 10, 30);
		save(report);
		// 10:00 to 10:30 on Tuesday lies inside the 2/0900110030 row added just before.
		assertEquals(string(R.string.time_add_again), toast());

		report.findViewById(R.id.stop_report).performClick();
		save(report);
		assertEquals("*/*0", report.babyData.getReportTime());
		save(report);
		assertEquals(string(R.string.data_invalidate), toast());
	}

	/** The settings list screen: rows with their icons and titles, placeholders while flung, titles back when idle. */
	@Test
	public void settingsListRows() {
		SettingsListAdapter list = Robolectric.buildActivity(SettingsListAdapter.class).setup().get();
		ListView rows = list.getListView();
		View row = rows.getChildAt(0);
		assertEquals(string(R.string.quick_phone_number), text(row.findViewById(R.id.title_view)));
		assertTrue(((ImageView) row.findViewById(R.id.image_view)).getDrawable() != null);
		// The listener is called directly; Robolectric does not fling.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		assertEquals(string(R.string.fling), text(list.findViewById(R.id.status)));
		// Rebinding a recycled row during a fling shows the loading title instead of the real one.
		rows.getAdapter().getView(0, row, rows);
		assertEquals(string(R.string.title_loading), text(row.findViewById(R.id.title_view)));
		// Going idle brings the real titles back on the rows already shown.
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(string(R.string.quick_phone_number), text(row.findViewById(R.id.title_view)));
		assertEquals(string(R.string.idle), text(list.findViewById(R.id.status)));
	}

	/** The settings menu with the LA watch: no power-saving row and three key numbers; no change leaves at once; an unreachable server is told. */
	@Test
	public void laWatchMenuNoChangeAndUnreachableServer() throws Exception {
		// This account's watch hides the power-saving row and the fourth key number field.
		SettingMainActivity main = menu("13800000002", "654321");
		assertEquals(View.GONE, main.findViewById(R.id.tv_shengdianshezhi).getVisibility());
		SettingAnJianHaoMaActivity keys = open(R.id.tv_anjianhaomashezhi, SettingAnJianHaoMaActivity.class);
		assertEquals(View.GONE, keys.findViewById(R.id.layout_4).getVisibility());
		back(keys);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Without a change, Back closes the menu at once, with no dialog.
		assertTrue(main.isFinishing());

		// The old menu is finishing, so a new one is built without a new login.
		menu = Robolectric.buildActivity(SettingMainActivity.class).setup();
		SettingSOSNumber sos = open(R.id.tv_soshaomashezhi, SettingSOSNumber.class);
		sos.findViewById(R.id.selectSos).performClick();
		ListView numbers = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
		save(sos);
		back(sos);
		// Port 9 on the local host is not expected to accept the request, so the sync fails.
		Utils.setHttpUrl("http://127.0.0.1:9/LBSServer/http"); // the platform cannot be reached
		menu.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		assertEquals(string(R.string.http_fail), text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
		// On failure the menu stays open with an http_fail dialog, and the DB keeps the text
		// "null" for the SOS number.
		assertFalse(menu.get().isFinishing());
		assertEquals("null", Utils.getDataFromDb(app, "sos_number"));
	}
}
