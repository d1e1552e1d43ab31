package com.briteno.pictalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.stubs.server.WebApiServer;
import com.briteno.pictalk.ui.FindContactFriendsActivity;
import com.briteno.pictalk.util.WebApiUtility;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the web API stand-in once per JVM (the chat server is started by the test command) and holds shared steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final List<XMPPConnection> DEVICES = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		synchronized (System.class) {
			if (System.getProperty("pictalk.webapi.started") == null) {
				WebApiServer.start(80);
				System.setProperty("pictalk.webapi.started", "1");
			}
		}
	}

	/** Closes this test's chat connections, the app's and other devices', and waits until their packets stop: one
	 * that reached the content resolver between two tests would make the next test's provider without a context. */
	@After
	public void closeConnections() throws Exception {
		ImApp.getInstance().resetProviderSettings();
		for (XMPPConnection conn : DEVICES)
			conn.disconnect();
		DEVICES.clear();
		waitFor("the chat connections closed", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				t.getName().startsWith("Smack Packet Reader") || t.getName().startsWith("Smack Listener Processor")));
	}

	protected static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A name no other test of this run uses. */
	protected static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000000 + SEQ.incrementAndGet();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and the clock, for throttled loaders) until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** A user registered on the web API (and so on the chat server) with a username: {id, apikey, username}. */
	protected static String[] newUser(String name) {
		HashMap<String, String> reg = WebApiUtility.RegisterEmail(unique(name) + "@mail.example", "secret");
		assertEquals("0", reg.get("code"));
		String username = unique(name);
		assertEquals("0", WebApiUtility.SetUserName(reg.get("apikey"), username).get("code"));
		return new String[]{reg.get("id"), reg.get("apikey"), username};
	}

	/** Stores the account of user on this device the way the sign-in screen does. */
	protected static void storeAccount(String[] user) {
		ImApp app = ImApp.getInstance();
		app.setSharedPrefValueString(GlobalConstrants.API_KEY, user[1]);
		app.setSharedPrefValueString(GlobalConstrants.USER_ID_KEY, user[0]);
		app.setSharedPrefValueString(GlobalConstrants.USER_NAME_KEY, user[2]);
	}

	/** Clicks an options menu item through the activity's own menu, so listeners set on the item run too. */
	protected static void clickMenu(Activity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		if (!menu.performIdentifierAction(id, 0))
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** The next activity the given one started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The chat client of another user's device, signed in over TLS like the app. */
	protected static XMPPConnection otherDevice(String[] user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, GlobalConstrants.server_domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
		config.setTruststoreType("JKS");
		config.setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword"));
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		DEVICES.add(conn);
		conn.login(user[0], user[1], "other");
		return conn;
	}

	/** Signs the user in to chat in the app as a new user does, by the contact-friends step's Skip (it loads the
	 * user's friends and opens the map); returns that step. */
	protected static FindContactFriendsActivity signIn(String[] user) throws Exception {
		storeAccount(user);
		FindContactFriendsActivity step = Robolectric.buildActivity(FindContactFriendsActivity.class).setup().get();
		clickMenu(step, R.id.action_skip);
		waitFor("chat sign-in", step::isFinishing);
		return step;
	}
}
