/*
 * Gives every test the same setup and tools. start launches the platform server and points the
 * app's HTTP address and its SmsService binding at it, so it runs before any screen is built.
 * login then drives the login screen and returns the intent for the map screen. waitFor and push
 * run the paused main looper, so work that the app's threads and receivers post runs on the test
 * thread. screenshot and texts read the drawn view tree.
 */
package com.hi.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.Utils;
import com.hi.baby.http.SmsService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import lbsserver.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part around the app under Robolectric: the platform server stand-in, the app's
 * server setting pointed at it, bound services, waiting for the app's background threads,
 * screenshots and screen texts.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Starts the server stand-in, points the app at it and lets bindService reach SmsService. */
	public static PlatformServer start() throws Exception {
		PlatformServer server = PlatformServer.start();
		// Set before any screen exists, so every request the app makes goes to this server.
		Utils.setHttpUrl(server.commandUrl());
		Application app = RuntimeEnvironment.getApplication();
		SmsService sms = Robolectric.setupService(SmsService.class);
		// Registers the binder of this one SmsService instance, so a bindService call for that
		// component connects to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmsService.class),
				sms.onBind(null));
		return server;
	}

	/** A server that answers every request with body; the app's server setting points at it (stop it after). */
	public static HttpServer answerAll(String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built below.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so the app's command path reaches this handler too.
		s.createContext("/", ex -> {
			byte[] b = body.getBytes("UTF-8");
			// The length counts bytes, not characters; an empty body gives 0, which HttpServer
			// treats as a chunked reply that close() then ends.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		Utils.setHttpUrl("http://127.0.0.1:" + s.getAddress().getPort() + "/LBSServer/http");
		return s;
	}

	/**
	 * Logs in through the login screen as a user does (number, password, the login button) and
	 * returns the intent the app starts for the map screen. The user has seen the login guide
	 * overlay before (the overlay has its own test), so it does not open over later screens.
	 */
	public static Intent login(String number, String password) throws Exception {
		// Stored before the screen is set up, so the screen starts with the flag already in place.
		Utils.setGuided(RuntimeEnvironment.getApplication(), "login_is_guided", true);
		final ChangeTerminalActivity screen = Robolectric.buildActivity(ChangeTerminalActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.number)).setText(number);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.log_in).performClick();
		// A one-element array, because the lambda can only write through an effectively final
		// reference.
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			// getNextStartedActivity removes each intent it returns, so intents for other screens
			// are dropped while polling.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(Map2Activity.class.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		return started[0];
	}

	/** Delivers a push message as the push service does, then runs the main looper. */
	public static void push(String message) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE)
				.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, message).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app's threads post to it); fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so the condition runs at least once.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Robolectric's main looper is paused; without idle() the results that the app's
			// threads post to it would never run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 20 s");
			}
			// A real sleep gives the app's background threads time to move on between polls.
			Thread.sleep(50);
		}
	}

	/** Saves the activity's window as target/NAME.png (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The visible texts under view, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view (INVISIBLE or GONE) skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText is a TextView too, so typed text is included, and empty texts add no blank
		// line. For example, a visible layout with TextViews "A" and "" and a GONE group holding
		// "B" gives "A\n".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited depth first in index order, so the lines follow the layout
			// order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
