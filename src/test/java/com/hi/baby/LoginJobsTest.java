/*
 * Robolectric tests for the app's start flow: the launcher guide pages, the disclaimer, and the
 * login screen talking to a local platform server. Each test builds activities with Robolectric,
 * clicks their views, and then checks what the app produced: started intents, toasts, dialogs, the
 * shared preferences file "pre", content-provider rows and the command lines the server received.
 * Login requests finish off the main thread, so helpers such as waitForMap and loginShows poll
 * through AppHost.waitFor instead of asserting right after a click. A fresh server is started
 * before each test and stopped after it.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.DeclareActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.UserGuide;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.widget.CustomGuideDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.List;

import lbsserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, guide, disclaimer and login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * Server that login requests reach during the test; received() lists the command lines the app
	 * sent, in order, which indexOf searches.
	 */
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		// A new server for every test, so received() holds only this test's commands.
		server = AppHost.start();
	}

	@After
	public void tearDown() {
		// Stopped after each test so the next test's start begins from an empty server.
		server.stop();
	}

	/** The manifest's launcher shows the three guide pages; its login button opens the disclaimer. */
	@Test
	public void guidePagesThenDisclaimer() {
		Context context = RuntimeEnvironment.getApplication();
		// Taken from the package manager rather than built by hand, so the assertion below checks
		// which activity the manifest declares as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(UserGuide.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start and resume, so the first guide page is already laid out when
		// the views are read.
		UserGuide guide = Robolectric.buildActivity(UserGuide.class, launch).setup().get();
		TextView title = (TextView) guide.findViewById(R.id.guide_discribe_title);
		assertEquals(guide.getString(R.string.guide_location_title), title.getText().toString());
		// The first page marks its location indicator as selected; the fling below should move
		// that mark to the alarm indicator.
		assertTrue(guide.findViewById(R.id.dingwei).isSelected());

		// Both events share down time t; the finger moves from x=300 to x=100 with velocity -1000,
		// which is a leftward swipe to the next page.
		long t = SystemClock.uptimeMillis();
		guide.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0);
		assertEquals(guide.getString(R.string.guide_alarm_title), title.getText().toString());
		assertTrue(guide.findViewById(R.id.smart_alarm).isSelected());

		// The login button has no id lookup here: it is the last child of the first view under the
		// content root, so a layout change that reorders children breaks this line.
		ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		((Button) page.getChildAt(page.getChildCount() - 1)).performClick();
		// getNextStartedActivity consumes the intent, so each started activity can be asserted
		// only once.
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(DeclareActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Disagree stores false and closes; agree stores agree and opens login; later starts skip both. */
	@Test
	public void disclaimerAgreedOnceThenSkipped() {
		// This test never saw the disclaimer before, so the page shows instead of skipping.
		DeclareActivity declare = Robolectric.buildActivity(DeclareActivity.class).setup().get();
		declare.findViewById(R.id.disagree).performClick();
		assertTrue(declare.isFinishing());
		// The default true means the assertion only passes if disagree really wrote false under
		// "agree".
		assertFalse(prefs().getBoolean("agree", true));
		// Disagree only finishes; it starts no screen.
		assertEquals(null, shadowOf(declare).getNextStartedActivity());

		// A second instance is needed because the first one is already finishing.
		declare = Robolectric.buildActivity(DeclareActivity.class).setup().get();
		declare.findViewById(R.id.agree).performClick();
		assertTrue(prefs().getBoolean("agree", false));
		assertStarted(ChangeTerminalActivity.class, declare);
		// With agree stored, UserGuide finishes at once and forwards straight to login: this is
		// the skip on later starts.
		UserGuide guide = Robolectric.buildActivity(UserGuide.class).setup().get();
		assertTrue(guide.isFinishing());
		assertStarted(ChangeTerminalActivity.class, guide);
	}

	/** A successful login saves the reply (limits, guardians, baby, config and fence rows), asks the version, opens the map. */
	@Test
	public void loginSavesReplyThenOpensMap() throws Exception {
		// AppHost.login returns the intent started after a successful login; everything below
		// checks what the reply left in storage.
		Intent map = AppHost.login("13800000001", "123456");
		assertEquals(Map2Activity.class.getName(), map.getComponent().getClassName());
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences sp = prefs();
		// A default of -1 makes a missing key fail instead of matching by chance.
		assertEquals(10, sp.getInt("rest_range", -1));
		assertEquals(5, sp.getInt("max_fence_num", -1));
		assertEquals("13800000001", Utils.getBabyMainMaster(ctx));
		// The current watch number is looked up under the login number, so one device can hold a
		// choice per account.
		assertEquals("13900000001", Utils.getCurrentBabyAddr(ctx, "13800000001"));
		assertEquals("13800000001", Utils.getLoginAddr(ctx));
		assertEquals("parent1@mail.example", Utils.number_email.get("13800000001"));
		// With this projection, getString(0..2) reads phone_num, sos_number and alarm_sms in that
		// order; try-with-resources closes the cursor.
		try (Cursor config = ctx.getContentResolver().query(LocationDB.ConfigColumns.CONFIG_CONTENT_URI,
				new String[] {"phone_num", "sos_number", "alarm_sms"}, null, null, null)) {
			assertEquals(1, config.getCount());
			config.moveToFirst();
			// Joining the three columns with spaces compares them in one assertion with a readable
			// failure.
			assertEquals("13900000001 13800000001 C00013800000001",
					config.getString(0) + " " + config.getString(1) + " " + config.getString(2));
		}
		// The reply's fence rows end up as exactly two rows in the fence table.
		assertEquals(2, count(LocationDB.FenceColumns.FENCE_CONTENT_URI));
		// indexOf gives the position of the first received line with the prefix, or -1.
		int login = indexOf("HFWAPK--LOGIN,13800000001,123456,,");
		// Requiring login >= 0 first makes a missing version request (-1) fail the comparison, so
		// this proves both requests arrived and in this order.
		assertTrue(login >= 0 && indexOf("HFWAPK--GETTERMINALVER,13900000001,13800000001") > login);
	}

	/** Empty number, empty password, wrong password, unknown account and no reply each give their message. */
	@Test
	public void loginErrorsShowTheirMessage() throws Exception {
		// Every test opens its own login screen, since the activities of earlier tests are not
		// reused.
		ChangeTerminalActivity screen = screen();
		EditText number = (EditText) screen.findViewById(R.id.number);
		EditText password = (EditText) screen.findViewById(R.id.password);
		View login = screen.findViewById(R.id.log_in);
		// Empty fields are checked on the spot and toast at once, so these two checks need no
		// waiting.
		login.performClick();
		assertEquals(screen.getString(R.string.please_input_number), ShadowToast.getTextOfLatestToast());
		number.setText("13800000001");
		login.performClick();
		assertEquals(screen.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
		password.setText("000000");
		// Wrong password for a known number gives error6; loginShows waits because the reply comes
		// from another thread.
		loginShows(screen, R.string.error6);
		number.setText("13800000009");
		// The same password with a number the server does not know gives error3.
		loginShows(screen, R.string.error3);
		// Port 1 on loopback gets no answer, which yields the no-reply message error1.
		Utils.setHttpUrl("http://127.0.0.1:1/LBSServer/http");
		loginShows(screen, R.string.error1);
		// None of the failed attempts opened the map or any other screen.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/** Auto login (which checks remember) is stored with the login and logs in on the next start; after logout it stays checked until remember is unchecked. */
	@Test
	public void autoLoginOnNextStart() throws Exception {
		ChangeTerminalActivity screen = screen();
		((EditText) screen.findViewById(R.id.number)).setText("13800000001");
		((EditText) screen.findViewById(R.id.password)).setText("123456");
		// Checking auto login also checks remember, as the next assertion shows.
		screen.findViewById(R.id.auto_login).performClick();
		assertTrue(((CheckBox) screen.findViewById(R.id.remember_pwd)).isChecked());
		screen.findViewById(R.id.log_in).performClick();
		waitForMap(screen);
		// Stored as number, password, each followed by a semicolon.
		assertEquals("13800000001;123456;", Utils.getAutoLogin(screen));

		// No click follows: with auto login stored, the new screen fills the password and logs in
		// by itself, which waitForMap proves.
		screen = screen();
		assertEquals("123456", ((EditText) screen.findViewById(R.id.password)).getText().toString());
		waitForMap(screen);

		// Opened with the logout action, the screen still shows the saved number and the checked
		// auto login box.
		screen = Robolectric.buildActivity(ChangeTerminalActivity.class, new Intent("action_logout")).setup().get();
		assertEquals("13800000001", ((EditText) screen.findViewById(R.id.number)).getText().toString());
		CheckBox auto = (CheckBox) screen.findViewById(R.id.auto_login);
		assertTrue(auto.isChecked());
		// Unchecking remember also unchecks auto login and clears the stored auto login string to
		// empty.
		screen.findViewById(R.id.remember_pwd).performClick();
		assertFalse(auto.isChecked());
		assertEquals("", Utils.getAutoLogin(screen));
	}

	/** The number history drop-down fills and deletes; typing a saved 11-digit number fills its remembered password. */
	@Test
	public void numberHistoryAndPasswordLookup() throws Exception {
		ChangeTerminalActivity screen = screen();
		((EditText) screen.findViewById(R.id.number)).setText("13800000002");
		((EditText) screen.findViewById(R.id.password)).setText("654321");
		// Only this account is saved with its password.
		screen.findViewById(R.id.remember_pwd).performClick();
		screen.findViewById(R.id.log_in).performClick();
		waitForMap(screen);
		// The second account logs in without remember, so the history holds two numbers but only
		// one password.
		AppHost.login("13800000001", "123456");

		screen = screen();
		EditText number = (EditText) screen.findViewById(R.id.number);
		EditText password = (EditText) screen.findViewById(R.id.password);
		CheckBox remember = (CheckBox) screen.findViewById(R.id.remember_pwd);
		shadowOf(screen).setCurrentFocus(number); // where the platform puts it on start (targetSdk 22)
		// Typing a full saved number looks it up; 13800000001 was saved without a password, so the
		// field stays empty and remember unchecked.
		number.setText("13800000001");
		assertEquals("", password.getText().toString());
		assertFalse(remember.isChecked());
		// 13800000002 was remembered, so its password 654321 is filled and remember checked.
		number.setText("13800000002");
		assertEquals("654321", password.getText().toString());
		assertTrue(remember.isChecked());

		// The drop-down is a popup window; history(2) also asserts both numbers are listed.
		screen.findViewById(R.id.numberSelect).performClick();
		ListView list = history(2);
		// The row order is not fixed by this test, so other is 0 when 13800000001 is first and 1
		// otherwise.
		int other = "13800000001".equals(list.getItemAtPosition(0)) ? 0 : 1;
		shadowOf(list).performItemClick(other);
		assertEquals("13800000001", number.getText().toString());
		// Moves the main looper 50 ms ahead so work posted by the item click runs before the
		// drop-down opens again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		screen.findViewById(R.id.numberSelect).performClick();
		list = history(2);
		// 1 - other is the row of 13800000002; its delete view comes from a fresh adapter view,
		// and deleting removes both the list row and the account table row.
		list.getAdapter().getView(1 - other, null, list).findViewById(R.id.item_delete).performClick();
		assertEquals(1, list.getCount());
		assertEquals(1, count(LocationDB.AccountColumns.ACCOUNT_CONTENT_URI));
	}

	/** Ten logo taps and the code's password show the server field; its dialog sets the URL the login then uses. */
	@Test
	public void hiddenServerSettingSetsTheUrl() throws Exception {
		// Starting from an address with no answer means only the hidden setting below can make the
		// login reach the server.
		Utils.setHttpUrl("http://127.0.0.1:1/LBSServer/http");
		ChangeTerminalActivity screen = screen();
		// The tenth tap on the head view opens the password dialog.
		for (int i = 0; i < 10; i++) {
			screen.findViewById(R.id.head).performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText pwd = (EditText) dialog.findViewById(R.id.edPassword);
		// A wrong code toasts the wrong-password text and keeps the setting hidden.
		pwd.setText("000000");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		pwd.setText("DEV_PASSWORD_PLACEHOLDER");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.platform_item).getVisibility());
		EditText platform = (EditText) screen.findViewById(R.id.platform);
		assertEquals("127.0.0.1:1", platform.getText().toString());

		screen.findViewById(R.id.platformSelect).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.port_id)).setText(String.valueOf(server.port()));
		dialog.findViewById(R.id.btn_port_ok).performClick();
		assertEquals("127.0.0.1:" + server.port(), platform.getText().toString());
		((EditText) screen.findViewById(R.id.number)).setText("13800000001");
		((EditText) screen.findViewById(R.id.password)).setText("123456");
		// Reaching the map proves the login used the URL set in the dialog.
		screen.findViewById(R.id.log_in).performClick();
		waitForMap(screen);
	}

	/** The demo button closes login and opens the map in demo mode. */
	@Test
	public void demoOpensMap() throws Exception {
		ChangeTerminalActivity screen = screen();
		screen.findViewById(R.id.function_demo).performClick();
		assertTrue(screen.isFinishing());
		// Demo mode is a flag on the application object, read by the map.
		assertTrue(BabyMainApplication.getInstance().isDemo());
		assertStarted(Map2Activity.class, screen);
	}

	/** Back asks in the exit dialog (the screen stays); its OK closes the screen and quits the process. */
	@Test
	public void backAsksThenQuits() throws Exception {
		ChangeTerminalActivity screen = screen();
		// Down and up are both dispatched so the back key passes through a complete key cycle.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The screen stays open while the exit dialog waits for an answer.
		assertFalse(screen.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// AppHost.texts gathers the texts of the dialog's view tree.
		assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(screen.getString(R.string.exit_info)));
		// This manager allows every check except exit, which it turns into an exception, so the
		// quit can be seen without ending the test JVM; the empty checkPermission also lets the
		// finally block remove it.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.findViewById(R.id.btn_ok).performClick();
			fail("no exit");
		} catch (SecurityException e) {
			// Status 0 is the normal quit.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so later tests run without it even when the assertion fails.
			System.setSecurityManager(null);
		}
		// The exception stops the click handler at the exit call, so finishing being true means
		// finish ran before exit.
		assertTrue(screen.isFinishing());
	}

	/** The login guide overlay shows on the first start only; closing it marks it seen. */
	@Test
	public void loginGuideShownOnce() throws Exception {
		ChangeTerminalActivity screen = screen();
		// The guide overlay appears some time after start, so its presence is polled.
		AppHost.waitFor(() -> guideOf(screen) != null);
		Dialog guide = guideOf(screen);
		guide.findViewById(R.id.guide_close).performClick();
		assertFalse(guide.isShowing());
		ChangeTerminalActivity again = screen();
		// The pause and the looper idle give the second screen the same chance to open a guide as
		// the first had before null is asserted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, guideOf(again));
	}

	/** The guide overlay the screen opened (earlier tests' screens may still open theirs). */
	private static Dialog guideOf(Activity screen) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The dialog's context wraps the activity, so its base context is compared by identity
			// with this screen.
			if (d instanceof CustomGuideDialog && ((ContextWrapper) d.getContext()).getBaseContext() == screen) {
				return d;
			}
		}
		return null;
	}

	private ChangeTerminalActivity screen() {
		return Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		// The app keeps its settings in the private preferences file "pre".
		return RuntimeEnvironment.getApplication().getSharedPreferences("pre", Context.MODE_PRIVATE);
	}

	private static Intent assertStarted(Class<?> cls, Activity from) {
		// Consumes the intent, so the same start cannot be asserted twice.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private static void waitForMap(Activity screen) throws Exception {
		AppHost.waitFor(() -> {
			// peek leaves the intent in place, so a test can still consume it after waiting.
			Intent next = shadowOf(screen).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(Map2Activity.class.getName());
		});
	}

	private static void loginShows(Activity screen, int message) throws Exception {
		screen.findViewById(R.id.log_in).performClick();
		// Waits until the latest toast reads the given message.
		AppHost.waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ListView history(int rows) {
		// The number drop-down is the latest popup of the application, and its content view is the
		// list.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(rows, list.getCount());
		return list;
	}

	private static int count(Uri uri) {
		// A null projection and selection count every row; the cursor is closed by
		// try-with-resources.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Position of the first command with the prefix among those the server received, or -1 if none
	 * matches.
	 */
	private int indexOf(String prefix) {
		List<String> got = server.received();
		for (int i = 0; i < got.size(); i++) {
			if (got.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}
}
