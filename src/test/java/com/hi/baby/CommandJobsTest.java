/*
 * Drives the command screens end to end. Each test logs in, opens a screen from the map's drawer
 * or builds it directly, and fills it in. It then checks the command text the platform server
 * received, the SMS sent to the watch, and how the screen reacts to a push or a server reply.
 * setUp starts a fresh server and registers the one-row contacts provider, and tearDown stops the
 * server. Clicks go through click(), so the app's double-click guard does not swallow them.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.OfflineMap;
import com.hi.baby.activity.setting.SettingMainActivity;
import com.hi.baby.activity.setting.SettingCall;
import com.hi.baby.activity.setting.SettingJT;
import com.hi.baby.activity.setting.TempSettingRestTime;
import com.hi.baby.activity.setting.UserFeedListActivity;
import com.hi.baby.activity.setting.UserFeedback;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Offline maps, listen-in, watch calls a number, wake now, feedback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandJobsTest {

	/**
	 * A fresh server for each test; tests read server.received() to see which commands arrived.
	 */
	private PlatformServer server;
	/**
	 * Null until the first fromDrawer call of a test logs in and builds the map. Later calls in
	 * the same test reuse it, since JUnit makes a new instance for each test.
	 */
	private Map2Activity map;

	/** The phone's contacts: one person, as the picker's phone row. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection and selection and always returns one row with a single
		 * "number" column. listenIn expects the app to turn "+86 138 0013 8000" into 13800138000.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"number"});
			c.addRow(new Object[] {"+86 138 0013 8000"});
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = AppHost.start();
		Robolectric.setupContentProvider(Contacts.class, "contacts");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private <T extends Activity> ActivityController<T> fromDrawer(Class<T> screen, int row) throws Exception {
		if (map == null) {
			map = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup().get();
		}
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		// The row index serves as both position and id. The rows used here are 0 listen-in, 1
		// call, 2 wake, 5 settings and 9 feedback.
		drawer.performItemClick(drawer.getChildAt(row), row, row);
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Built with the started intent, so the screen gets the extras the map passed.
		return Robolectric.buildActivity(screen, next).setup();
	}


	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The message of the latest hint dialog, "" while a progress dialog is the latest. */
	private static String hint() {
		// A progress dialog has no R.id.message view, so findViewById returns null while one is
		// the latest.
		View m = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
		return m == null ? "" : ((TextView) m).getText().toString();
	}

	/** Clicks as a user does, slower than the app's double-click guard (800 ms). */
	private static void click(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		// Runs what the click posted before the sleep, so the sleep only spaces clicks apart.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(800);
	}

	/** Picks the contact as the phone's picker does: the screen stops, the result comes back, it starts again. */
	private static void pickContact(ActivityController<?> c) {
		c.get().findViewById(R.id.select_people).performClick();
		// This call takes the request off the queue; its intent is also what receiveResult is
		// matched against.
		Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals("vnd.android.cursor.dir/phone", pick.getType());
		// Stopping before the result and restarting after follows the order Android uses when the
		// picker covers the screen.
		c.pause().stop();
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/phones/7")));
		c.restart().resume();
	}

	/** Waits until the server got the command and the app, told the watch was texted, waits for its result. */
	private void sent(String command) throws Exception {
		// getLock() being true means the screen is waiting for the watch's result. Checking both
		// keeps the test from asserting before the background send has finished.
		AppHost.waitFor(() -> server.received().contains(command) && BaseActivity.getLock());
	}

	/** Listen-in: contact picked, time typed, HFWAPK--MONITOR, push result; then the history drop-down and its delete. */
	@Test
	public void listenIn() throws Exception {
		ActivityController<SettingJT> c = fromDrawer(SettingJT.class, 0);
		SettingJT jt = c.get();
		// There is no history yet, so the drop-down arrow starts hidden.
		assertEquals(View.GONE, jt.findViewById(R.id.ib_down_arrow).getVisibility());
		pickContact(c);
		assertEquals("13800138000", text(jt, R.id.jt_number));
		((EditText) jt.findViewById(R.id.jt_time)).setText("60");
		click(jt, R.id.btn_update);
		// After the command name come the watch number, the login password, the picked number and
		// the time.
		sent("HFWAPK--MONITOR,13900000001,123456,13800138000,60");
		// The app also texts the watch directly, with the number and time between "#CTJT," and
		// "#".
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13900000001 #CTJT,13800138000,60#", sms.getDestinationAddress() + " " + sms.getText());
		AppHost.push("HFWAPK--MONITOR,SUCCESS");
		assertEquals(jt.getString(R.string.jt_open_success), ShadowToast.getTextOfLatestToast());
		// A SUCCESS push shows the success toast and closes the screen.
		assertTrue(jt.isFinishing());

		// A second visit fills the number and time from the stored history.
		jt = fromDrawer(SettingJT.class, 0).get();
		assertEquals("13800138000", text(jt, R.id.jt_number));
		assertEquals("60", text(jt, R.id.jt_time));
		((EditText) jt.findViewById(R.id.jt_number)).setText("13800000009");
		// Editing the number away from a history entry clears the time.
		assertEquals("", text(jt, R.id.jt_time));
		click(jt, R.id.ib_down_arrow);
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Choosing the history row restores both its number and its time.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("13800138000", text(jt, R.id.jt_number));
		assertEquals("60", text(jt, R.id.jt_time));
		click(jt, R.id.ib_down_arrow);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		list = (ListView) popup.getContentView();
		assertEquals("13800138000", text(list.getChildAt(0), R.id.item_text));
		// Deleting the only history row closes the popup and hides the arrow again, as on the
		// first visit.
		list.getChildAt(0).findViewById(R.id.item_delete).performClick();
		assertFalse(popup.isShowing());
		assertEquals(View.GONE, jt.findViewById(R.id.ib_down_arrow).getVisibility());
	}

	/** The watch calls a number: number typed, HFWAPK--CALL, the GETCALL poll's result; then a picked contact replaces the history number. */
	@Test
	public void watchCallsNumber() throws Exception {
		ActivityController<SettingCall> c = fromDrawer(SettingCall.class, 1);
		((EditText) c.get().findViewById(R.id.call_number)).setText("13800000002");
		click(c.get(), R.id.btn_update);
		sent("HFWAPK--CALL,13900000001,123456,13800000002");
		// 38 s of real time plus up to 20 s in waitFor covers the 40 s before the app's first
		// poll.
		Thread.sleep(38000); // the app polls from 40 s on
		AppHost.waitFor(() -> c.get().isFinishing());
		// The GETCALL poll carries only the watch number and password.
		assertTrue(server.received().contains("HFWAPK--GETCALL,13900000001,123456"));
		assertEquals(c.get().getString(R.string.call_open_success), ShadowToast.getTextOfLatestToast());
		// The first screen is stopped before the drawer opens a second one.
		c.pause().stop();

		ActivityController<SettingCall> again = fromDrawer(SettingCall.class, 1);
		// The typed number was stored and fills the next visit.
		assertEquals("13800000002", text(again.get(), R.id.call_number));
		pickContact(again);
		// A picked contact overwrites the prefilled number.
		assertEquals("13800138000", text(again.get(), R.id.call_number));
	}

	/** Wake now: HFWAPK--XM,...,# and the push result. */
	@Test
	public void wakeNow() throws Exception {
		TempSettingRestTime wake = fromDrawer(TempSettingRestTime.class, 2).get();
		click(wake, R.id.btn_update);
		// The wake command ends with a lone "#" field.
		sent("HFWAPK--XM,13900000001,123456,#");
		AppHost.push("HFWAPK--XM,SUCCESS");
		assertEquals(wake.getString(R.string.wake_now_open_success), ShadowToast.getTextOfLatestToast());
		assertTrue(wake.isFinishing());
	}

	/** Feedback: the replies list, feedback sent, the list's refresh shows it. */
	@Test
	public void feedback() throws Exception {
		UserFeedback fb = fromDrawer(UserFeedback.class, 9).get();
		shadowOf(fb).clickMenuItem(R.id.menu_feeback);
		// The list does not start at once, so the test polls with peek. Peek leaves the intent
		// queued for the getNextStartedActivity call below.
		AppHost.waitFor(() -> shadowOf(fb).peekNextStartedActivity() != null);
		ActivityController<UserFeedListActivity> lc = Robolectric.buildActivity(UserFeedListActivity.class,
				shadowOf(fb).getNextStartedActivity()).setup();
		ListView list = (ListView) lc.get().findViewById(R.id.listView);
		// Two rows: the feedback at 0, read from tvClient, and its reply at 1, read from tvServer.
		assertEquals(2, list.getCount());
		assertEquals("定位有时不太准确", text(list.getChildAt(0), R.id.tvClient));
		assertEquals("您好，请在空旷处再试一次定位，感谢您的反馈。", text(list.getChildAt(1), R.id.tvServer));

		((EditText) fb.findViewById(R.id.content)).setText("轨迹很清楚，谢谢");
		click(fb, R.id.btn_update);
		AppHost.waitFor(() -> fb.getString(R.string.user_feedback_success).equals(ShadowToast.getTextOfLatestToast()));
		// received() is matched here as one whole string; the feedback text follows a ";" in the
		// command.
		assertTrue(server.received().toString().contains(";轨迹很清楚，谢谢"));
		shadowOf(lc.get()).clickMenuItem(R.id.menu_refesh);
		// The refresh does not finish at once. populateItems then lays out the new third row, so
		// getChildAt(2) finds it.
		AppHost.waitFor(() -> list.getCount() == 3);
		shadowOf(list).populateItems();
		assertEquals("轨迹很清楚，谢谢", text(list.getChildAt(2), R.id.tvClient));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvTime).getVisibility());
	}

	/** Offline maps: city list, search, download with progress, pause, resume, remove. */
	@Test
	public void offlineMaps() throws Exception {
		Activity settings = fromDrawer(SettingMainActivity.class, 5).get();
		settings.findViewById(R.id.tv_lixianditu).performClick();
		OfflineMap offline = Robolectric.buildActivity(OfflineMap.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		ExpandableListView cities = (ExpandableListView) offline.findViewById(R.id.citylist);
		assertEquals("热门城市", text(cities.getChildAt(0), R.id.tv_title));
		// Child 0 is the hot-city header; child 1 is its first city, with name and map size.
		assertEquals("北京市", text(cities.getChildAt(1), R.id.city_name));
		assertEquals("21.4M", text(cities.getChildAt(1), R.id.city_size));
		// A null view with position and id 12 expands that province's group.
		cities.performItemClick(null, 12, 12); // 广东省
		shadowOf(Looper.getMainLooper()).idle();
		// The expanded cities follow their province directly, and the next province follows the
		// last city.
		assertTrue(AppHost.texts(cities).contains("广东省\n广州市\n17.0M\n深圳市\n15.5M\n佛山市\n8.0M\n江苏省"));
		EditText search = (EditText) offline.findViewById(R.id.search_city);
		shadowOf(offline).setCurrentFocus(search); // the user's tap
		search.setText("州");
		shadowOf(Looper.getMainLooper()).idle();
		// Three cities match the one-character search, and the third of them is 杭州市.
		assertEquals(3, cities.getCount());
		View hangzhou = cities.getChildAt(2);
		assertEquals("杭州市", text(hangzhou, R.id.city_name));
		hangzhou.findViewById(R.id.image_download).performClick();
		assertEquals("开始下载离线地图  杭州市", ShadowToast.getTextOfLatestToast());
		// Starting a download also shows the local-map list.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.localmap_layout).getVisibility());

		ListView local = (ListView) offline.findViewById(R.id.localmaplist);
		// idleFor advances the simulated clock instead of waiting; 1.2 s of progress shows 20%.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals("杭州市", text(local.getChildAt(0), R.id.title));
		assertEquals("20%", text(local.getChildAt(0), R.id.ratio));
		local.getChildAt(0).findViewById(R.id.pause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While paused, another second leaves the ratio at 20%.
		assertEquals("20%", text(local.getChildAt(0), R.id.ratio));
		local.getChildAt(0).findViewById(R.id.resume).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five more seconds finish the download, shown as 已下载.
		assertEquals("已下载", text(local.getChildAt(0), R.id.ratio));
		local.getChildAt(0).findViewById(R.id.remove).performClick();
		// Remove asks for confirmation; btn_ok deletes the entry and leaves the local list empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals(0, local.getCount());
		search.setText("杭州"); // one match: its city id is kept for pause and remove
		// search and remove are called directly with null views, and the toast reports the city id
		// kept from the single match.
		offline.search(null);
		offline.remove(null);
		assertEquals("删除离线地图. cityid: 179", ShadowToast.getTextOfLatestToast());
	}

	/** Listen-in checks: nothing is sent for an empty number, over 120 s or a bad number; a failed result keeps the screen, a push nobody waits for is dropped. */
	@Test
	public void listenInChecksAndFailure() throws Exception {
		AppHost.login("13800000001", "123456");
		// Built directly instead of from the drawer, so no map screen is created.
		SettingJT jt = Robolectric.buildActivity(SettingJT.class).setup().get();
		EditText number = (EditText) jt.findViewById(R.id.jt_number);
		EditText time = (EditText) jt.findViewById(R.id.jt_time);
		// The checks run in this order: empty number, time over 120, then number format. Each one
		// only shows a toast.
		click(jt, R.id.btn_update);
		assertEquals(jt.getString(R.string.number_jt_empty), ShadowToast.getTextOfLatestToast());
		number.setText("13800000009");
		time.setText("121");
		click(jt, R.id.btn_update);
		assertEquals(jt.getString(R.string.JT_max_hint), ShadowToast.getTextOfLatestToast());
		// Five digits fail the number check; the empty time is not the cause, as the later "110"
		// case shows.
		number.setText("12345");
		time.setText("");
		click(jt, R.id.btn_update);
		assertEquals(jt.getString(R.string.number_jt_fomat_err), ShadowToast.getTextOfLatestToast());
		// None of the three rejected inputs reached the server.
		assertFalse(server.received().toString().contains("MONITOR"));

		number.setText("110");
		click(jt, R.id.btn_update);
		// A three-digit number with an empty time is accepted, and the command then ends with an
		// empty time field.
		sent("HFWAPK--MONITOR,13900000001,123456,110,");
		AppHost.push("HFWAPK--MONITOR,ERROR");
		// ERROR shows a failure hint and keeps the screen open.
		assertEquals(jt.getString(R.string.jt_open_failure), hint());
		AppHost.push("HFWAPK--MONITOR,SUCCESS");
		// The screen stopped waiting after ERROR, so this SUCCESS does not close it.
		assertFalse(jt.isFinishing());
	}

	/** Error replies and checks: a powered-off watch, feedback text checks, no feedback yet, the server gone. */
	@Test
	public void errorReplies() throws Exception {
		AppHost.login("13800000001", "123456");
		// Maps the logged-in account to another watch number in the "pre" preferences. The wake
		// command below goes to that number, and the server answers that the watch is powered off.
		RuntimeEnvironment.getApplication().getSharedPreferences("pre", 0).edit().putString("13800000001", "13900000002").commit();
		TempSettingRestTime wake = Robolectric.buildActivity(TempSettingRestTime.class).setup().get();
		click(wake, R.id.btn_update);
		AppHost.waitFor(() -> wake.getString(R.string.terminal_poweroff).equals(hint()));
		assertTrue(server.received().contains("HFWAPK--XM,13900000002,123456,#"));
		// The power-off reply also dismisses the progress dialog.
		assertFalse(wake.isShowingProgressDialog());

		UserFeedback fb = Robolectric.buildActivity(UserFeedback.class).setup().get();
		EditText content = (EditText) fb.findViewById(R.id.content);
		// Text made only of whitespace counts as empty.
		content.setText("  ");
		click(fb, R.id.btn_update);
		assertEquals(fb.getString(R.string.content_empty), hint());
		// Text that holds a surrogate pair is rejected as invalid content.
		content.setText("很好\uD83D\uDE00");
		click(fb, R.id.btn_update);
		assertEquals(fb.getString(R.string.content_err), hint());
		// Neither rejected text reached the server.
		assertFalse(server.received().toString().contains("USERFEEDBACK"));
		shadowOf(fb).clickMenuItem(R.id.menu_feeback);
		// No feedback is stored yet, so the menu answers with this hint.
		AppHost.waitFor(() -> "暂时无反馈信息".equals(hint()));
		// With the server stopped the send fails and the error hint shows; tearDown stops the
		// server again.
		server.stop();
		content.setText("很好");
		click(fb, R.id.btn_update);
		AppHost.waitFor(() -> fb.getString(R.string.user_feedback_error).equals(hint()));
	}
}
