/*
 * Runs the fence flows on the map screen against the platform server. It covers the popup menu
 * under btn_fence, adding a fence through a map tap and two dialogs, and viewing, editing and
 * deleting from the fence list screen. setUp logs in, builds the map, keeps its BaiduMap and
 * idles, so the stored fences are drawn. Checks read the commands the server received, the fence
 * rows in the app's content provider (rows()) and the circle radii on the map (circles()). The
 * list screen answers by starting an intent, which the test delivers to the same map through
 * controller.newIntent.
 */
package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.hi.baby.activity.FenceActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.provider.LocationDB;

import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Fence menu, show, add, list, view, modify, delete. */
@RunWith(RobolectricTestRunner.class)
public class FenceJobsTest {

	private PlatformServer server;
	/**
	 * Kept so the list's intents reach this same map instance through newIntent.
	 */
	private ActivityController<Map2Activity> controller;
	private Map2Activity map;
	private BaiduMap baiduMap;

	@Before
	public void setUp() throws Exception {
		server = AppHost.start();
		controller = Robolectric.buildActivity(Map2Activity.class, AppHost.login("13800000001", "123456")).setup();
		map = controller.get();
		baiduMap = ((MapView) map.findViewById(R.id.bmapsView)).getMap();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Clicks a button of the fence menu under btn_fence. */
	private void menu(int button) {
		map.findViewById(R.id.btn_fence).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		// Runs what the button posted, so the map and dialogs are updated before the caller checks
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Radii of the fence circles on the map. */
	private List<Integer> circles() {
		List<Integer> radii = new ArrayList<Integer>();
		for (Overlay o : baiduMap.getOverlays()) {
			if (o instanceof Circle) radii.add(((Circle) o).getRadius());
		}
		// Sorted so the string does not depend on overlay order; circles of 500 and 300 give
		// "[300, 500]".
		Collections.sort(radii);
		return radii;
	}

	/** fence_id:fence_name:radius:type of each stored fence row. */
	private List<String> rows() {
		List<String> list = new ArrayList<String>();
		// A null projection and selection return every fence row.
		Cursor c = map.getContentResolver().query(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) {
			// Each row becomes a string such as "4:公园:400:1".
			list.add(c.getInt(c.getColumnIndex("fence_id")) + ":" + c.getString(c.getColumnIndex("fence_name")) + ":"
					+ c.getInt(c.getColumnIndex("radius")) + ":" + c.getString(c.getColumnIndex("type")));
		}
		c.close();
		return list;
	}

	private static String hint() {
		// Callers first make sure that a dialog with R.id.message is the latest one.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/** The add dialogs after a map tap: name and radius in the first, then the second dialog. */
	private Dialog fillFirst(String name, String radius) {
		Dialog first = ShadowDialog.getLatestDialog();
		((EditText) first.findViewById(R.id.fence_name)).setText(name);
		((EditText) first.findViewById(R.id.edit_radius)).setText(radius);
		first.findViewById(R.id.btn_next).performClick();
		// When a check rejects the input, the first dialog stays the latest, so this returns it
		// again; addFenceInputChecks relies on that.
		return ShadowDialog.getLatestDialog();
	}

	private static void pickType(Dialog next, int index) {
		next.findViewById(R.id.type).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The clicked row view is built by the adapter instead of being read from the popup list's
		// children.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
	}

	private static CheckBox numberBox(Dialog next) {
		// The check box is the first child of the check_number group.
		return (CheckBox) ((ViewGroup) next.findViewById(R.id.check_number)).getChildAt(0);
	}

	/** The menu shows the stored fences; a map tap and both dialogs add one that the server numbers. */
	@Test
	public void showAndAddFence() throws Exception {
		// Clearing every overlay first makes circles() and the marker count reflect only what
		// show_fence draws.
		for (Overlay o : baiduMap.getOverlays()) o.remove();
		menu(R.id.show_fence);
		// The two stored fences have radii 300 and 500, and each has an efence marker.
		assertEquals("[300, 500]", circles().toString());
		int markers = 0;
		for (Overlay o : baiduMap.getOverlays()) {
			if (o instanceof Marker && ((Marker) o).getIcon().getResId() == R.drawable.efence) markers++;
		}
		assertEquals(2, markers);

		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "北京市东城区东单");
		// The geocoder shadow answers every reverse lookup with this address, which fills
		// edit_position.
		shadowOf(GeoCoder.getHostGeocoder()).setFromLocation(Collections.singletonList(address));
		menu(R.id.add_fence);
		assertEquals(map.getString(R.string.fence_center), ShadowToast.getTextOfLatestToast());
		// The tapped point becomes the fence centre; the first dialog shows its longitude and the
		// address found for it.
		baiduMap.performMapClick(new LatLng(39.93, 116.42));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("116.42", ((EditText) first.findViewById(R.id.edit_lon)).getText().toString());
		assertEquals("北京市东城区东单", ((EditText) first.findViewById(R.id.edit_position)).getText().toString());
		Dialog next = fillFirst("公园", "400");
		numberBox(next).setChecked(true);
		next.findViewById(R.id.btn_save).performClick();
		// The new row appears only after the server's reply is stored, so the test polls for a
		// third row.
		AppHost.waitFor(() -> rows().size() == 3);

		// After name, latitude, longitude and radius come the notice settings and the login
		// number; the last field, the email, is empty.
		assertTrue(server.received().contains("HFWAPK--FENCE,13900000001,123456,公园,39.93,116.42,400,1,1,1,13800000001,"));
		assertEquals("4:公园:400:1", rows().get(2));
		assertEquals("[300, 400, 500]", circles().toString());
		assertTrue(AppHost.texts(baiduMap.getInfoWindow().getView()).contains("名称：公园"));
		assertFalse(next.isShowing());
		assertEquals(map.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		// a further add leaves the added fence's popup as it was
		menu(R.id.add_fence);
		List<Overlay> overlays = baiduMap.getOverlays();
		// The second-to-last overlay is clicked as a marker, and its window still shows the added
		// fence.
		baiduMap.performMarkerClick((Marker) overlays.get(overlays.size() - 2));
		assertTrue(AppHost.texts(baiduMap.getInfoWindow().getView()).contains("名称：公园"));
	}

	private FenceActivity fenceList() {
		menu(R.id.mod_fence);
		Intent intent = shadowOf(map).getNextStartedActivity();
		FenceActivity list = Robolectric.buildActivity(FenceActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Taps a fence of the list and one of the options of its dialog. */
	private static void option(FenceActivity list, int row, int option) {
		ListView listView = (ListView) list.findViewById(R.id.listView);
		listView.performItemClick(listView.getChildAt(row), row, row);
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
	}

	/** The list views a fence on the map and modifies it through both dialogs. */
	@Test
	public void viewAndModifyFromList() throws Exception {
		FenceActivity list = fenceList();
		// The list shows 学校 as row 0 and 家 as row 1.
		assertTrue(AppHost.texts(list.findViewById(R.id.listView)).contains("学校\n家"));
		option(list, 0, R.id.chakan);
		// chakan starts an intent back to the map; newIntent delivers it to the existing map,
		// which centres on that fence.
		controller.newIntent(shadowOf(list).getNextStartedActivity());
		assertTrue(AppHost.texts(baiduMap.getInfoWindow().getView()).contains("名称：学校\n半径：500.0米\n状态：开"));
		assertEquals(39.9205, baiduMap.getMapStatus().target.latitude, 1e-6);

		// xiugai reopens the add dialogs on the map, filled in from the stored fence.
		option(list, 1, R.id.xiugai);
		controller.newIntent(shadowOf(list).getNextStartedActivity());
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("家", ((EditText) first.findViewById(R.id.fence_name)).getText().toString());
		Dialog next = fillFirst("家", "350");
		// The number box and the email come back filled in from the stored fence.
		assertTrue(numberBox(next).isChecked());
		assertEquals("parent1@mail.example", ((EditText) next.findViewById(R.id.email_fence)).getText().toString());
		next.findViewById(R.id.btn_save).performClick();
		// The row keeps id 2 and type 3 and takes the new radius.
		AppHost.waitFor(() -> rows().contains("2:家:350:3"));
		assertTrue(server.received().contains("HFWAPK--EDITFENCE,13900000001,123456,2,家,350,1,2,3,13800000001,parent1@mail.example"));
		// The old 300 circle is replaced by one of 350.
		assertEquals("[350, 500]", circles().toString());
	}

	/** A refused delete keeps the row; a delete after the confirmation redraws the map without it. */
	@Test
	public void deleteFromList() throws Exception {
		FenceActivity list = fenceList();
		List<String> before = rows();
		// Deleting straight on the server leaves the app's row in place, so the app's own delete
		// of fence 2 is refused.
		HttpUtil.PostData("HFWAPK--DELFENCE,13900000001,123456,2", server.commandUrl()); // gone on the server only
		option(list, 1, R.id.shanchu);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The refusal shows error4 as a toast and fence_del_fail in a dialog; the list stays open
		// and the rows are unchanged.
		AppHost.waitFor(() -> map.getString(R.string.error4).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(map.getString(R.string.fence_del_fail)));
		assertFalse(list.isFinishing());
		assertEquals(before, rows());

		// Row 0 is fence 1, which the server still has.
		option(list, 0, R.id.shanchu);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> list.isFinishing());
		assertTrue(server.received().contains("HFWAPK--DELFENCE,13900000001,123456,1"));
		assertEquals("[2:家:300:3]", rows().toString());
		assertEquals(map.getString(R.string.fence_del_success), ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(list).getNextStartedActivity();
		// The list reports the delete through the intent action "shanchu"; delivering it to the
		// map redraws the circles.
		assertEquals("shanchu", back.getAction());
		controller.newIntent(back);
		assertEquals("[300]", circles().toString());
	}

	/** Fence input checks of both dialogs: name, radius, then notice type against number and email. */
	@Test
	public void addFenceInputChecks() throws Exception {
		menu(R.id.add_fence);
		baiduMap.performMapClick(new LatLng(39.93, 116.42));
		// Parallel arrays: case i types names[i] and radii[i] and expects errors[i]. The cases
		// cover a blank name, a name with a space, a leading zero, a letter in the radius, and
		// 100001, one above the largest accepted radius.
		String[] names = {" ", "公 园", "公园", "公园", "公园"};
		String[] radii = {"400", "400", "0400", "4o0", "100001"};
		int[] errors = {R.string.input_correct_fenceName, R.string.input_fenceName_err, R.string.fence_radius_format_err,
				R.string.fence_radius_format_err, R.string.fence_radius_max_err};
		for (int i = 0; i < names.length; i++) {
			Dialog first = ShadowDialog.getLatestDialog();
			// Every case is rejected, so the first dialog stays the latest.
			assertEquals(first, fillFirst(names[i], radii[i]));
			shadowOf(Looper.getMainLooper()).idle();
			// The radius serves as the assertion message, naming the case that failed.
			assertEquals(radii[i], map.getString(errors[i]), ShadowToast.getTextOfLatestToast());
		}
		// 100000 passes, so the radius limit includes its end value.
		Dialog next = fillFirst("公园", "100000");
		next.findViewById(R.id.btn_save).performClick();
		// Saving with no notice type or box chosen is refused.
		assertEquals(map.getString(R.string.fence_err), hint());
		pickType(next, 1);
		((EditText) next.findViewById(R.id.email_fence)).setText("parent1@mail");
		next.findViewById(R.id.btn_save).performClick();
		// With type 1 chosen, an email without a dot after the domain is rejected.
		assertEquals(map.getString(R.string.email_err), hint());
		numberBox(next).setChecked(true);
		next.findViewById(R.id.btn_save).performClick();
		// Ticking the number box with type 1 still gives fence_err.
		assertEquals(map.getString(R.string.fence_err), hint());
		pickType(next, 2);
		((EditText) next.findViewById(R.id.email_fence)).setText("parent1@mail.example");
		next.findViewById(R.id.btn_save).performClick();
		AppHost.waitFor(() -> rows().size() == 3);
		// After type index 2 and a valid email, the command carries 3 in that field and the radius
		// 100000.
		assertTrue(server.received().contains("HFWAPK--FENCE,13900000001,123456,公园,39.93,116.42,100000,1,1,3,13800000001,parent1@mail.example"));
	}

	/** Fence add refusals: no timed reports, fence count at the limit, the server's refusal. */
	@Test
	public void addFenceRefused() throws Exception {
		ContentValues values = new ContentValues();
		// With this report_time value add_fence refuses with fence_add_msg; the second value lets
		// adds through again.
		values.put("report_time", "*/*0");
		map.getContentResolver().update(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values, null, null);
		menu(R.id.add_fence);
		assertEquals(map.getString(R.string.fence_add_msg), hint());
		values.put("report_time", "*/0800180030");
		map.getContentResolver().update(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values, null, null);

		// A limit of 2 equals the two stored fences, so add_fence stops with fence_err_full.
		map.getSharedPreferences("pre", 0).edit().putInt("max_fence_num", 2).commit();
		menu(R.id.add_fence);
		assertEquals(map.getString(R.string.fence_err_full), hint());

		// the other guardian fills the watch's fences meanwhile; the server refuses a sixth
		for (int i = 0; i < 3; i++) {
			// Posted directly, these fences reach the server but not the app's rows, so the app
			// still counts two.
			HttpUtil.PostData("HFWAPK--FENCE,13900000001,654321,f" + i + ",39.9,116.4,100,1,1,2,,parent2@mail.example", server.commandUrl());
		}
		// Raising the local limit to 10 leaves the refusal to the server.
		map.getSharedPreferences("pre", 0).edit().putInt("max_fence_num", 10).commit();
		menu(R.id.add_fence);
		baiduMap.performMapClick(new LatLng(39.93, 116.42));
		Dialog next = fillFirst("公园", "400");
		numberBox(next).setChecked(true);
		next.findViewById(R.id.btn_save).performClick();
		// Polls until a dialog with a message shows, since a progress dialog without one comes
		// first.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		// The server's refusal text is shown as it came, and no row is added.
		assertEquals("围栏数量已达上限", hint());
		assertEquals(2, rows().size());
	}
}
