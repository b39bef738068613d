/*
 * The launcher activity is looked up through the package manager and built and resumed from that
 * same intent. The main looper is drained before the window is handed to AppHost for the
 * screenshot and the text dump, and the server is stopped last.
 */
package com.hi.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import lbsserver.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the host: runs the platform server stand-in, points the
 * app's server setting at it, starts the launcher activity named in the manifest, saves a
 * screenshot to target/start.png and prints the texts on the screen.
 * Run: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PlatformServer server = AppHost.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest only gives a class name, so the class is loaded by reflection and checked
		// to be an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs what start-up posted to the main looper, so the screenshot and the texts show the
		// settled screen.
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.screenshot(activity, "start");
		System.out.println("Server: " + server.commandUrl() + " (accounts: stubs/data/platform_seed.txt)");
		System.out.println("Screen: " + activity.getClass().getName());
		System.out.print(AppHost.texts(activity.getWindow().getDecorView()));
		server.stop();
	}
}
