package com.hi.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hi.baby.activity.DeclareActivity;
import com.hi.baby.activity.UserGuide;

import lbsserver.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs L1-L8: start, guide, disclaimer and login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** L1: the manifest's launcher shows the three guide pages; its login button opens the disclaimer. */
	@Test
	public void guidePagesThenDisclaimer() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(UserGuide.class.getName(), launch.getComponent().getClassName());
		UserGuide guide = Robolectric.buildActivity(UserGuide.class, launch).setup().get();
		TextView title = (TextView) guide.findViewById(R.id.guide_discribe_title);
		assertEquals(guide.getString(R.string.guide_location_title), title.getText().toString());
		assertTrue(guide.findViewById(R.id.dingwei).isSelected());

		long t = SystemClock.uptimeMillis();
		guide.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0);
		assertEquals(guide.getString(R.string.guide_alarm_title), title.getText().toString());
		assertTrue(guide.findViewById(R.id.smart_alarm).isSelected());

		ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		((Button) page.getChildAt(page.getChildCount() - 1)).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(DeclareActivity.class.getName(), next.getComponent().getClassName());
	}
}
