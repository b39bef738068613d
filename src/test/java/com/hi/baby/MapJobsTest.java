/*
 * Robolectric tests of the map screen after a login against the local platform server: locating
 * the watch, the device's own position, a day's trace on the map and as a list, zoom and map type,
 * the side drawer, sync with the watch, switching watches and the update offer. openMap logs in
 * through AppHost and builds Map2Activity with the returned intent, keeping the controller for
 * later lifecycle steps and new intents, and the map object for overlay checks. Watch answers are
 * delivered with AppHost.push, and since requests run on other threads the tests poll with
 * AppHost.waitFor or the static Map2Activity lock. Helpers find markers by icon, read popup texts
 * and tap calendar cells at computed coordinates.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.ReActiveActivity;
import com.hi.baby.activity.TraceListActivity;
import com.hi.baby.activity.ViceMonitorActivity;
import com.hi.baby.activity.setting.ModifyPasswordActivity;
import com.hi.baby.activity.setting.SettingCall;
import com.hi.baby.activity.setting.SettingJT;
import com.hi.baby.activity.setting.SettingMainActivity;
import com.hi.baby.activity.setting.TempSettingRestTime;
import com.hi.baby.activity.setting.UserFeedback;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.http.UpdateService;
import com.hi.baby.model.TracePoint;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lbsserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen (fences are in FenceJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/**
	 * Started per test; some tests stop it and start another one, which tearDown then stops.
	 */
	private PlatformServer server;
	/**
	 * Kept so tests can finish the map's lifecycle or hand it a new intent, as the trace list and
	 * watch switch do.
	 */
	private ActivityController<Map2Activity> controller;
	private Map2Activity map;
	/**
	 * The map object behind the MapView, whose overlays, info window and status the assertions
	 * read.
	 */
	private BaiduMap baiduMap;

	@Before
	public void setUp() throws Exception {
		server = AppHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void openMap() throws Exception {
		// Logs in the default account and opens the map with the intent the login started.
		openMap(AppHost.login("13800000001", "123456"));
	}

	private void openMap(Intent intent) {
		controller = Robolectric.buildActivity(Map2Activity.class, intent).setup();
		map = controller.get();
		baiduMap = ((MapView) map.findViewById(R.id.bmapsView)).getMap();
	}


	/** The message of the dialog shown last, or null. */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null as well when the latest dialog is closed or has no message view, so a dismissed
		// dialog never matches an expected text.
		return d != null && d.isShowing() && d.findViewById(R.id.message) != null
				? ((TextView) d.findViewById(R.id.message)).getText().toString() : null;
	}

	/**
	 * Marker kinds are told apart only by icon resource: watch, fence, trace point and selected
	 * point each use their own drawable.
	 */
	private List<Marker> markers(int icon) {
		List<Marker> list = new ArrayList<Marker>();
		for (Overlay o : baiduMap.getOverlays()) {
			if (o instanceof Marker && ((Marker) o).getIcon().getResId() == icon) list.add((Marker) o);
		}
		return list;
	}

	private String popup() {
		// As the assertions show, each text of the info window ends with a line break.
		return AppHost.texts(baiduMap.getInfoWindow().getView());
	}

	private void drawer(int row) {
		ListView list = (ListView) map.findViewById(R.id.left_drawer);
		// The row's view comes from the adapter, and idling runs the work the click posts to the
		// main looper.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A click as the 800 ms double-click guard lets it through. */
	private void click(int id) throws InterruptedException {
		// 801 ms is one millisecond past the guard, so every call counts as a separate click.
		Thread.sleep(801);
		map.findViewById(id).performClick();
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same file the app writes.
		return map.getSharedPreferences("pre", 0);
	}

	private View openCalendar() {
		map.findViewById(R.id.btn_traceing).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The trace button opens the calendar as a popup; its content view holds the month header,
		// the arrows and the day grid.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static String month(Calendar c) {
		// MONTH is zero-based, so 1 is added to match the header's year 年 month 月 form.
		return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
	}

	/** Taps the day's cell in the calendar showing the day's month. */
	private static void tapDay(View calendar, Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Cell index in a grid whose weeks start on Sunday: blanks before the 1st plus the day
		// minus one; for a month starting on Wednesday (DAY_OF_WEEK 4), day 10 gives 4 - 1 + 10 -
		// 1 = 12, which is column 5 of row 1.
		int pos = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		View cells = calendar.findViewById(R.id.calendar);
		float cell = cells.getWidth() / 7f;
		long t = SystemClock.uptimeMillis();
		// Cells are width/7 wide and rows 0.7 of that high, with one row above the days; row 1 is
		// hit at 2.5 row heights down, the middle of its cell. Only the up event is sent, since
		// the grid acts on it.
		cells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cell * (pos % 7 + 0.5f), cell * 0.7f * (pos / 7 + 1.5f), 0));
	}

	private void assertDayAsked(Calendar day) {
		// %tF gives year-month-day with hyphens; Locale.US keeps the digits ASCII.
		String date = String.format(Locale.US, "%tF", day);
		// The request covers the whole day, from midnight to 23:59:59.
		assertTrue(server.received().contains("HFWAPK--DWRECORD,13900000001,123456," + date + " 00:00:00," + date + " 23:59:59"));
	}

	/** The calendar from the trace button, a month back and forth, then yesterday's cell. */
	private List<Marker> showYesterdaysTrace() throws Exception {
		View calendar = openCalendar();
		TextView month = (TextView) calendar.findViewById(R.id.calendarCenter);
		assertEquals(month(Calendar.getInstance()), month.getText().toString());
		// One month back checks the left arrow; the right arrow is then needed to come back unless
		// yesterday lies in the previous month, as on the first of a month.
		calendar.findViewById(R.id.calendarLeft).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MONTH, -1);
		assertEquals(month(day), month.getText().toString());
		day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (!month(day).equals(month.getText().toString())) calendar.findViewById(R.id.calendarRight).performClick();
		tapDay(calendar, day);
		// The record bar shows once the trace has been drawn.
		AppHost.waitFor(() -> map.findViewById(R.id.record_bar).getVisibility() == View.VISIBLE);
		assertDayAsked(day);
		// The selected point uses another icon, so this list leaves out one point of the trace.
		return markers(R.drawable.guiji_point);
	}

	/** Locate the watch, its popup, marker taps, and the location drawn again on the next start. */
	@Test
	public void locateWatch() throws Exception {
		openMap();
		locate();
		// The request carries the channel and user ids of the logged-in watch's data.
		assertTrue(server.received().contains("HFWAPK--DWSTART,13900000001,123456," + map.babyData.getChannelId() + "," + map.babyData.getUserId()));
		assertEquals("13900000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// Alongside the server request, an SMS with the watch number is sent to the watch itself.
		assertEquals("#CTDW,13900000001#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		Marker watch = markers(R.drawable.icon_gcoding).get(0);
		assertEquals(39.9184, watch.getPosition().latitude, 1e-6);
		assertEquals(116.4076, watch.getPosition().longitude, 1e-6);
		// The popup shows the location type, the fix time, the address and the accuracy on
		// separate lines.
		assertTrue(popup().matches("GPS定位\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n北京市东城区东华门大街\n定位精度：10米\n"));
		assertEquals("定位成功", ShadowToast.getTextOfLatestToast());
		// The fix is also stored, so a later start can draw it again.
		assertEquals("39.9184", prefs().getString("default_location_X", null));

		// A fence marker shows the fence, the watch marker its location again
		baiduMap.performMarkerClick(markers(R.drawable.efence).get(0));
		assertEquals("名称：学校\n半径：500.0米\n状态：开\n", popup());
		// Kept to compare with what the next start restores.
		String located = prefs().getString("latest_location_info", null);
		baiduMap.performMarkerClick(watch);
		assertTrue(popup().startsWith("GPS定位\n"));

		// The next start draws the last location with its popup, and the fences
		controller.pause().stop().destroy(); // which also unbinds push
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the in-memory location makes the next start rely on what was stored.
		BabyMainApplication.getInstance().getBabyData().setDwInfo(null);
		openMap(); // the next start logs in again, which binds push again
		watch = markers(R.drawable.icon_gcoding).get(0);
		assertEquals(39.9184, watch.getPosition().latitude, 1e-6);
		// The restart put back exactly the stored location text.
		assertEquals(located, BabyMainApplication.getInstance().getBabyData().getDwInfo());
		assertTrue(popup().startsWith("GPS定位\n"));
		assertEquals(2, markers(R.drawable.efence).size());
		locate(); // a new location replaces the old marker
		// Only one watch marker stays after the second fix, at its new latitude.
		assertEquals(1, markers(R.drawable.icon_gcoding).size());
		assertEquals(39.9192, markers(R.drawable.icon_gcoding).get(0).getPosition().latitude, 1e-6);
	}

	/** The confirmed location request, answered by the watch through push. */
	private void locate() throws Exception {
		map.findViewById(R.id.btn_location).performClick();
		// The request needs confirmation first.
		assertEquals(map.getString(R.string.dw_check), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The lock is set while a location request is in flight.
		AppHost.waitFor(() -> Map2Activity.getLock());
		// Stands for the watch's report arriving by push, which makes the app fetch the fix from
		// the server.
		AppHost.push("定位消息：儿童机已上报位置");
		// the location is posted before the lock is let go, and the request's thread resets its state
		// after that: the main looper runs once that thread has ended
		long end = System.currentTimeMillis() + 20000;
		// Waits at most 20 s for both the lock and the request thread; the test then fails on its
		// own assertions if they never clear.
		while ((Map2Activity.getLock() || jsonRequestRunning()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Runs the drawing posted while the request finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a thread is still in the app's JSON location request. */
	private static boolean jsonRequestRunning() {
		// Searches every live thread's stack for the method name, whatever class declares it.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getMethodName().equals("sendJsonDWRequest"));
	}

	/** The location push asks the server for the location off the main thread, so a slow server does not hold the screen. */
	@Test
	public void locatePushWithSlowServer() throws Exception {
		openMap();
		map.findViewById(R.id.btn_location).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.waitFor(() -> Map2Activity.getLock());
		server.stop();
		// The plain socket on the freed port accepts the connection at the TCP level but never
		// replies, so a blocking request would hang.
		try (ServerSocket slow = new ServerSocket(server.port())) { // takes the connection, answers nothing
			long start = System.currentTimeMillis();
			AppHost.push("定位消息：儿童机已上报位置");
			// The push call returns within 5 s, so the request is not made on the calling thread.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// The unanswered request left both locks set; clearing them keeps later tests from
		// starting locked.
		map.setLockJson(false);
		map.setLock(false);
		server = PlatformServer.start();
	}

	/** No answer from the watch within the app's timeout gives the timeout message and no marker. */
	@Test
	public void locateTimesOut() throws Exception {
		openMap();
		// A 300 ms timeout makes the timeout arrive quickly, since the watch never answers here.
		map.setTIMER_LENTH(300);
		map.findViewById(R.id.btn_location).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		AppHost.waitFor(() -> map.getString(R.string.time_out).equals(dialogText()));
		// The timeout releases the lock, so a new request can be made.
		assertFalse(Map2Activity.getLock());
		assertTrue(markers(R.drawable.icon_gcoding).isEmpty());
	}

	/** My position from the device's last fix. */
	@Test
	public void myPosition() throws Exception {
		openMap();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.3);
		fix.setAccuracy(25);
		// The device's last GPS fix is all the button uses here.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		map.findViewById(R.id.btn_my_location).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The location layer and the map centre both move to the fix, with the fix's accuracy.
		assertEquals(39.9, baiduMap.getLocationData().latitude, 1e-9);
		assertEquals(116.3, baiduMap.getMapStatus().target.longitude, 1e-9);
		assertEquals(25f, baiduMap.getLocationData().accuracy, 0);
		assertEquals("定位成功", ShadowToast.getTextOfLatestToast());
	}

	/** A day's trace, stepping through it, and back to the map. */
	@Test
	public void traceOfADay() throws Exception {
		openMap();
		List<Marker> points = showYesterdaysTrace();
		List<Marker> selected = markers(R.drawable.selected_point);
		// The selected point is drawn with its own icon, so both lists together make the whole
		// trace.
		int n = points.size() + selected.size();
		assertTrue(n >= 4);
		assertEquals("共有" + n + "个记录,同一地点会被覆盖", ShadowToast.getTextOfLatestToast());
		Polyline line = null;
		// The last polyline among the overlays is the trace line.
		for (Overlay o : baiduMap.getOverlays()) if (o instanceof Polyline) line = (Polyline) o;
		// One line vertex per trace point.
		assertEquals(n, line.getPoints().size());
		// The first point starts as the selected one, so previous is disabled.
		assertEquals(selected.get(0).getPosition().latitude, line.getPoints().get(0).latitude, 0);
		// The server's sample trace starts at 07:30:00 and its second point is at 08:00:00.
		assertTrue(popup().endsWith(" 07:30:00\n"));
		assertFalse(map.findViewById(R.id.previous).isEnabled());

		click(R.id.next);
		assertTrue(popup().endsWith(" 08:00:00\n"));
		assertEquals(line.getPoints().get(1).latitude, markers(R.drawable.selected_point).get(0).getPosition().latitude, 0);
		assertTrue(map.findViewById(R.id.previous).isEnabled());
		// From index 1, n - 2 more clicks reach the last index n - 1; for n = 4 these are clicks 2
		// and 3, landing on index 3.
		for (int i = 2; i < n; i++) click(R.id.next);
		assertFalse(map.findViewById(R.id.next).isEnabled());
		click(R.id.previous);
		assertTrue(map.findViewById(R.id.next).isEnabled());

		click(R.id.back);
		// Leaving the trace hides the record bar, shows the guide bar again and removes trace
		// markers and the popup.
		assertEquals(View.GONE, map.findViewById(R.id.record_bar).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.guide_bar).getVisibility());
		assertTrue(markers(R.drawable.guiji_point).isEmpty() && markers(R.drawable.selected_point).isEmpty());
		assertNull(baiduMap.getInfoWindow());
	}

	/** A day without reports, then a day the server does not answer. */
	@Test
	public void traceWithoutData() throws Exception {
		openMap();
		View calendar = openCalendar();
		calendar.findViewById(R.id.calendarLeft).performClick();
		// Two months back lies a day with no reports in the server's data.
		calendar.findViewById(R.id.calendarLeft).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MONTH, -2);
		tapDay(calendar, day);
		AppHost.waitFor(() -> "当日没有轨迹数据".equals(dialogText()));
		assertDayAsked(day);
		assertEquals(View.GONE, map.findViewById(R.id.record_bar).getVisibility());

		// With the server stopped, the same request gets no reply and ends in the failure dialog.
		server.stop();
		tapDay(openCalendar(), Calendar.getInstance());
		AppHost.waitFor(() -> map.getString(R.string.send_command_failure).equals(dialogText()));
		// A new server so tearDown has one to stop.
		server = PlatformServer.start();
	}

	/** The trace as a list, newest first with addresses (refreshed on demand), a row opens its point. */
	@Test
	public void traceList() throws Exception {
		openMap();
		// Plus one for the selected point, which showYesterdaysTrace leaves out.
		int n = showYesterdaysTrace().size() + 1;
		click(R.id.guijilist);
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals(TraceListActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<TraceListActivity> lc = Robolectric.buildActivity(TraceListActivity.class, open).setup();
		TraceListActivity list = lc.get();
		final List<TracePoint> trace = BabyMainApplication.getInstance().getBabyData().getRecordList();
		AppHost.waitFor(() -> trace.get(0).getFlag() == 1 && trace.get(n - 1).getFlag() == 1); // no address known yet
		ListView rows = (ListView) list.findViewById(R.id.listView);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "北京市东城区东华门大街");
		// The shadow geocoder now returns this address for any lookup, which the refresh below
		// fills into the rows.
		shadowOf(GeoCoder.getHostGeocoder()).setFromLocation(Arrays.asList(address));
		shadowOf(list).clickMenuItem(R.id.menu_refesh);
		AppHost.waitFor(() -> !list.isShowingProgressDialog());
		String first = AppHost.texts(rows.getAdapter().getView(0, null, rows));
		// Newest first, so row 0 is point number n with the day's last time, 17:30:00.
		assertTrue(first, first.matches(n + "\n\\d{4}-\\d\\d-\\d\\d 17:30:00\n北京市东城区东华门大街\n"));

		// A row opens the map again with an action naming the point to show.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals("chakan_trace_point", back.getAction());
		// Delivered to the map that is already running, not to a new instance.
		controller.newIntent(back);
		// Row 0 is the last point of the trace, so it becomes the selected marker and next is
		// disabled.
		assertEquals(trace.get(n - 1).getLatitude(), markers(R.drawable.selected_point).get(0).getPosition().latitude, 1e-9);
		assertTrue(popup().endsWith(" 17:30:00\n北京市东城区东华门大街\n"));
		assertFalse(map.findViewById(R.id.next).isEnabled());
		// A trace point's marker shows its address
		baiduMap.performMarkerClick(markers(R.drawable.guiji_point).get(0));
		assertEquals("北京市东城区东华门大街\n", popup());
		// The back key leaves trace mode
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, map.findViewById(R.id.guide_bar).getVisibility());
		assertTrue(markers(R.drawable.guiji_point).isEmpty());
		// other keys, such as volume, are left to the system
		assertFalse(map.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// the list's address lookup thread ends with the list
		lc.pause().stop().destroy();
		// Polls until no thread has a frame from TraceListActivity or its inner classes, matched
		// by class-name prefix.
		AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().startsWith(TraceListActivity.class.getName())));
	}

	/** Zoom buttons stop at the map's limits; the menu switches the map type. */
	@Test
	public void zoomAndMapType() throws Exception {
		openMap();
		// The map opens at zoom 15; four zoom-ins reach 19, the top limit, which disables the
		// button.
		assertEquals(15f, baiduMap.getMapStatus().zoom, 0);
		for (int i = 0; i < 4; i++) map.findViewById(R.id.zoominBtn).performClick();
		assertEquals(19f, baiduMap.getMapStatus().zoom, 0);
		assertFalse(map.findViewById(R.id.zoominBtn).isEnabled());
		map.findViewById(R.id.zoomoutBtn).performClick();
		assertTrue(map.findViewById(R.id.zoominBtn).isEnabled());
		// From 18, fifteen zoom-outs reach 3, the bottom limit.
		for (int i = 0; i < 15; i++) map.findViewById(R.id.zoomoutBtn).performClick();
		assertEquals(3f, baiduMap.getMapStatus().zoom, 0);
		assertFalse(map.findViewById(R.id.zoomoutBtn).isEnabled());

		shadowOf(map).clickMenuItem(R.id.map_satellite);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baiduMap.getMapType());
		shadowOf(map).clickMenuItem(R.id.map_normal);
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, baiduMap.getMapType());
	}

	/** The drawer's rows (sync and switch are tested below), exit and logout. */
	@Test
	public void drawerRows() throws Exception {
		openMap();
		ListView list = (ListView) map.findViewById(R.id.left_drawer);
		// Eleven rows: null entries are row 3 (sync), row 4 (switch) and row 6 (logout), tested
		// elsewhere, and row 10, exit, follows the loop.
		assertEquals(11, list.getAdapter().getCount());
		Class<?>[] screens = {SettingJT.class, SettingCall.class, TempSettingRestTime.class, null, null, SettingMainActivity.class,
				null, ViceMonitorActivity.class, ModifyPasswordActivity.class, UserFeedback.class};
		for (int row = 0; row < screens.length; row++) {
			if (screens[row] == null) continue;
			drawer(row);
			assertEquals(screens[row].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}

		drawer(10);
		assertEquals(map.getString(R.string.exit_info), dialogText());
		// The current manager is kept and put back in finally.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(map.isFinishing());
		// Exiting stores the map centre, so the next start can open there.
		assertEquals(String.valueOf(baiduMap.getMapStatus().target.latitude), prefs().getString("center_location_X", null));

		// Logout opens login with the logout action, which keeps the number but does not log in
		// again by itself.
		drawer(6);
		Intent login = shadowOf(map).getNextStartedActivity();
		assertEquals(ChangeTerminalActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("action_logout", login.getAction());
	}

	/** Sync by the status poll, then by push with an error result. */
	@Test
	public void syncWithWatch() throws Exception {
		openMap();
		// 500 ms lets the status poll run soon after the sync request.
		map.setTIMER_LENTH(500);
		drawer(3);
		AppHost.waitFor(() -> map.getString(R.string.data_sync_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.received().contains("HFWAPK--SYNCHRONIZATION,13900000001,13800000001,sync"));
		assertEquals("#CTSYNC,13800000001#", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// The last command the server got is the status poll.
		assertTrue(server.received().get(server.received().size() - 1).startsWith("HFWAPK--GETSYNCSTATUS,5.3.1,"));

		// A long timeout, so the push below decides the result rather than the poll.
		map.setTIMER_LENTH(120000);
		drawer(3);
		AppHost.waitFor(() -> Map2Activity.getLock());
		AppHost.push("HFWAPK--SYNC,ERROR");
		// The error result closes the wait with the error dialog and releases the lock.
		assertEquals(map.getString(R.string.data_sync_error), dialogText());
		assertFalse(Map2Activity.getLock());
	}

	/** Switch to another watch of the account (data replaced, map reset); an inactive one goes to activation. */
	@Test
	public void switchWatch() throws Exception {
		openMap();
		// The first watch's two fences are drawn before switching.
		assertEquals(2, markers(R.drawable.efence).size());
		drawer(4);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(map.getString(R.string.terminal_list), choice.getTitle().toString());
		// Item 1 is the account's second watch.
		assertEquals("13900000002", choice.getItems()[1].toString());
		choice.clickOnItem(1);
		AppHost.waitFor(() -> map.getString(R.string.switch_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.received().contains("HFWAPK--GETTERMINALVER,13900000002,13800000001"));
		// The chosen watch is stored under the login number.
		assertEquals("13900000002", prefs().getString("13800000001", null));
		assertEquals("13900000002", map.getTitle().toString());
		// The version comes from the server's version reply for the new watch.
		assertEquals("G1", BabyMainApplication.getInstance().getBabyData().getVersion());
		Intent reset = shadowOf(map).getNextStartedActivity();
		assertEquals("qiehuan", reset.getAction());
		// The reset intent given to the running map clears every overlay of the old watch.
		controller.newIntent(reset);
		assertTrue(baiduMap.getOverlays().isEmpty());

		drawer(4);
		// Item 2 is a watch that is not active, so no switch happens; activation opens with the
		// watch and login numbers joined by a colon.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppHost.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
		Intent activate = shadowOf(map).getNextStartedActivity();
		assertEquals(ReActiveActivity.class.getName(), activate.getComponent().getClassName());
		assertEquals("13900000003:13800000001", activate.getStringExtra("body"));
	}

	/** The update offer on update_soft; its update button starts the download. */
	@Test
	public void updateOffer() throws Exception {
		openMap();
		map.sendBroadcast(new Intent("update_soft"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(map.getString(R.string.soft_update), dialogText());
		// Cleared so the next started service can only come from the update button.
		shadowOf(map).clearStartedServices();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Intent service = shadowOf(map).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("downloadfile", service.getAction());
	}
}
