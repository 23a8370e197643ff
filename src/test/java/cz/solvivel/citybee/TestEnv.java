/*
 * Static helpers that build the Robolectric world the app tests run in. fresh() comes first in
 * every test. It starts the replacement server, puts in a new LoginHelper and clears three other
 * singletons by reflection, resets CityBeeActivity's static flags and points Server at the
 * application. After that, online, offline and position set the shadowed ConnectivityManager and
 * LocationManager. startMain drives the launcher through its splash screen. waitUntil pumps the
 * main looper, so that results posted by background work become visible to assertions.
 */
package cz.solvivel.citybee;

import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TabHost;


import cz.solvivel.citybee.replacement.ReplacementServer;
import cz.solvivel.citybee.screens.SplashScreen;
import cz.solvivel.citybee.server.Server;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part in the tests: the replacement server, the device's network and position, a fresh
 * process (the app's singletons) for each test, and waiting for background work.
 */
public final class TestEnv {

	private TestEnv() {
	}

	/** A new process: the replacement server runs and the app's singletons start anew. */
	public static Context fresh() {
		ReplacementServer.start();
		// LoginHelper gets a new object built through its no-argument constructor, while the next
		// three are set to null; any class or field name that no longer matches fails as an
		// AssertionError.
		setStatic("cz.solvivel.citybee.user.LoginHelper", "instance", newInstance("cz.solvivel.citybee.user.LoginHelper"));
		setStatic("cz.solvivel.citybee.map.MyLocationProvider", "instance", null);
		setStatic("cz.solvivel.citybee.detail.DetailDataManager", "instance", null);
		setStatic("cz.solvivel.citybee.qrhistory.QrHistoryManager", "instance", null);
		// These statics live as long as the JVM and would carry over between tests, so they are
		// reset to the values of a newly started process.
		CityBeeActivity.showSplachScreen = true;
		CityBeeActivity.userTriedToLogin = false;
		CityBeeActivity.activitiesCount = 0;
		// the address of the server, as the main screen's start sets it
		Server.getInstance().init(RuntimeEnvironment.getApplication());
		return RuntimeEnvironment.getApplication();
	}

	public static void online() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected Wi-Fi network (TYPE_WIFI, subtype 0, available) the active network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Leaves no active network at all, rather than a disconnected one.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The GPS position of the device. */
	public static void position(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// Sets the fix both as the last known GPS location, for code that asks for it at once, and
		// delivers it to listeners that are already registered.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		shadowOf(lm).simulateLocation(l);
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void waitUntil(Callable<Boolean> condition) {
		// The deadline is 15 s. Each round idles the main looper, checks the condition, then
		// sleeps 20 ms so background threads can progress, giving at most about 750 rounds.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by the condition, or an interrupt during the sleep, fails the
			// test as an AssertionError.
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not reached in time");
	}

	/** Launches the launcher as the device would: the splash first, then the main screen comes back. */
	public static ActivityController<CityBeeActivity> startMain() {
		// setup() runs create, start and resume. The main activity is expected to have started the
		// splash by then, and that intent is taken to build it.
		ActivityController<CityBeeActivity> main = Robolectric.buildActivity(CityBeeActivity.class).setup();
		Intent splash = shadowOf(main.get()).getNextStartedActivity();
		// The main activity is paused and stopped, as when the splash covers it.
		main.pause().stop();
		ActivityController<SplashScreen> splashScreen = Robolectric.buildActivity(SplashScreen.class, splash).setup();
		// Moves the main looper's clock on by five seconds, so that delayed posts from the splash
		// run. The splash must be finishing afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		if (!splashScreen.get().isFinishing())
			throw new AssertionError("splash screen did not finish");
		splashScreen.pause().stop().destroy();
		// Brings the main screen back the way a return from the splash would, and then returns its
		// controller.
		main.restart().start().resume();
		return main;
	}

	private static Object newInstance(String className) {
		try {
			// Uses the declared no-argument constructor, made accessible so that a private one
			// works too.
			Constructor<?> c = Class.forName(className).getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void setStatic(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// A null target is allowed only because the field is static.
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/*
	 * Robolectric's own tab shadows keep tabs in a list of their own and hand back an empty tab
	 * host; these empty shadows (registered in robolectric.properties) let the real framework's
	 * tabs run, as on a device.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}
}
