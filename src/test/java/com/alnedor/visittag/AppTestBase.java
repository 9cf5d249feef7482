/*
 * Base for Robolectric tests. Each test gets a freshly started StubServer, whose address goes into
 * the visittag.server system property. The app's static state is reset before each test, and the
 * image loader and server are torn down after it. Helpers run the main looper until a condition
 * holds, and find the app's MyThread workers by inspecting live threads. Others create members,
 * device locations and messages through the app's own beans, so the server holds data the screens
 * can read.
 */
package com.alnedor.visittag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.bean.AMsg;
import com.alnedor.bean.AUser;
import com.alnedor.common.MyPreferences;
import com.alnedor.common.SecurityUtil;
import com.alnevo.v234.BestLocation;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Starts a fresh stub server for every test, points the app at it and resets the app's static
 * state, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Application app;
	protected MyPreferences prefs;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		// The property is set before any screen starts, so every request in the test goes to this
		// server.
		System.setProperty("visittag.server", server.getBaseUrl());
		// These static fields outlive a test within the same JVM. Each goes back to the value
		// MyApplication starts with: -999 for an unknown position and "" for no open chat.
		MyApplication.SESSION_ID = null;
		MyApplication.memberName = null;
		MyApplication.memberPhoto = null;
		MyApplication.latitude = -999;
		MyApplication.longitude = -999;
		MyApplication.bInstituteModified = false;
		MyApplication.partnerThumbUrl = null;
		MyApplication.chatWithWho = "";
		MyApplication.institutes = null;
		// Map here is a class in this package, not java.util.Map, which is why the stack walk
		// below spells java.util.Map out.
		Map.locationManager = null;
		BestLocation.resetListeners();
		app = RuntimeEnvironment.getApplication();
		prefs = new MyPreferences(app);
	}

	@After
	public void stopServer() {
		// The ImageLoader singleton outlives the application object between tests, so it is
		// destroyed here before the next test's application initialises it again.
		ImageLoader.getInstance().destroy();
		server.stop();
	}

	/** Runs the main looper, 10 ms of its clock at a time, until the condition holds; fails after 10 seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is real time, not looper time. The real sleep between steps gives worker
		// threads time to reach the server and post back.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static boolean isWorker(Thread t) {
		// A worker is any live thread whose class is simply named MyThread, whatever screen
		// declares it.
		return t.isAlive() && t.getClass().getSimpleName().equals("MyThread");
	}

	/** How many of the app's worker threads (each screen's MyThread) wait for a server answer. */
	protected static int waitingForServer() {
		int n = 0;
		// A worker counts once when any frame of its stack is in JsonPostClient, meaning it is
		// inside a request.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (isWorker(e.getKey()))
				for (StackTraceElement frame : e.getValue())
					if (frame.getClassName().equals("com.alnedor.net.JsonPostClient")) { n++; break; }
		return n;
	}

	/** Waits until the worker threads of that screen have ended, without running what they posted. */
	protected static void joinWorkers(Class<?> screen) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (isWorker(t) && t.getClass().getEnclosingClass() == screen) t.join(10000);
	}

	/** Runs the main looper until no worker thread is left and what they posted has run. */
	protected static void settle() throws Exception {
		// Workers end first; the last idle then runs the callbacks they posted just before ending.
		waitFor(() -> { for (Thread t : Thread.getAllStackTraces().keySet()) if (isWorker(t)) return false; return true; });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a member on the server through AUser, the way Join does. */
	protected AUser register(String id, String password, String name) {
		AUser user = new AUser();
		user.id = id;
		// The password is kept as its SHA-512 Base64 hash, the same form that member stores in the
		// preferences.
		user.password = SecurityUtil.sha512Base64String(password);
		user.name = name;
		user.phone1 = user.phone2 = user.phone3 = "";
		// addThis answers with an array whose first element is "true" on success; anything else
		// fails the test.
		if (!user.addThis()[0].equals("true")) fail("register " + id);
		return user;
	}

	/** A registered member whose credentials are stored and who holds a session, as after Login. */
	protected AUser member(String id) {
		// Passwords follow the pattern "pw" plus the id, so member("late") logs in with pwlate, as
		// AttendanceTest types.
		AUser user = register(id, "pw" + id, "이름" + id);
		user.gcmId = "";
		if (!user.login(app)[0].equals("true")) fail("login " + id);
		// Storing the id, the hashed password and a non-guest flag lets screens log in again by
		// themselves after SESSION_ID is cleared.
		prefs.putString("PREF_USER_ID", id);
		prefs.putString("PREF_PASSWORD", user.password);
		prefs.putBoolean("PREF_GUEST", false);
		return user;
	}

	/** The device's location: which providers are on, and the last fix (none when lat is null). */
	protected void location(boolean gps, boolean network, Double lat, Double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		// A null lat leaves no last fix. A fix is always stored under the GPS provider, whichever
		// providers are enabled.
		Location fix = null;
		if (lat != null) {
			fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
		}
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A message sent by another member (e.g. an institute's manager) through the service calls. */
	protected void sendAs(String id, String password, String to, String message) {
		// Logging in as the other member overwrites SESSION_ID, so the caller's session is saved
		// first and put back at the end. The other member's login result is not checked.
		String mine = MyApplication.SESSION_ID;
		AUser other = new AUser();
		other.id = id;
		other.password = SecurityUtil.sha512Base64String(password);
		other.login(app);
		AMsg msg = new AMsg();
		msg.message = message;
		if (!msg.sendThisToPartners(MyApplication.SESSION_ID, new String[] { to }, false)[0].equals("true")) fail("send");
		MyApplication.SESSION_ID = mine;
	}

	/** The list on page index of the main screen's pager, once that page has its view. */
	protected static ListView pageList(MainActivity main, int index) {
		// FragmentPagerAdapter tags its pages with the pager's view id and the page index. The
		// result is null until that page is created and has a view.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + index);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
	}

	protected static View row(ListView list, int i) {
		// Builds a fresh row with no recycled view, so the row need not be on screen.
		return list.getAdapter().getView(i, null, list);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static Intent next(Activity activity) {
		// Returns and removes the next activity the given one started, or null when there is none.
		return shadowOf(activity).getNextStartedActivity();
	}
}
