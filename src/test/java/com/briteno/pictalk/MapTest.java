package com.briteno.pictalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.ui.ImageViewActivity;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.ui.MyFriendsActivity;
import com.briteno.pictalk.util.WebApiUtility;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class MapTest extends AppTestBase {

	/** Sydney: a negative latitude, which a pin near it must lock like any other place. */
	static final double LAT = -33.8688, LNG = 151.2093;

	/** The device's last known location (GPS). */
	static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) ImApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The map view (inside the fragment's TouchableWrapper) of a map screen. */
	static View mapView(MapActivity map) {
		return ((ViewGroup) map.findViewById(R.id.mapContainer)).getChildAt(0);
	}

	/** A finger goes down at (x, y), moves by (dx, dy) and goes up. */
	static void touch(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0 || dy != 0)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void mapShowsThePicturesNearTheUserAndOpensOne() throws Exception {
		String[] me = newUser("ann"), friend = newUser("bob");
		assertEquals("0", WebApiUtility.PostImage(friend[1], "all", "", "" + LAT, "" + LNG, "Paris", "near.jpg").get("code"));
		storeAccount(me);
		setLocation(LAT, LNG);
		final MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("callFrom", "pictureList")).setup().get();
		// the map is centred on the user, so the picture's marker is in the middle
		Intent open = tapMiddle(map);
		assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("near.jpg", open.getStringExtra("filePath"));
		assertEquals(friend[0], open.getStringExtra("uid"));
		assertNotNull(open.getStringExtra("photoId"));

		// dragged some km away, the map loads the pictures there once the finger is lifted
		View view = mapView(map);
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 2000);
		LatLng there = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapContainer)).getMap().getCameraPosition().target;
		assertTrue(GlobalFunc.calculateLocationDistance(LAT, LNG, there.latitude, there.longitude) > 5000);
		assertEquals("0", WebApiUtility.PostImage(friend[1], "all", "", "" + there.latitude, "" + there.longitude, "There", "there.jpg").get("code"));
		assertEquals("there.jpg", tapMiddle(map).getStringExtra("filePath"));
	}

	/** Taps the middle of the map until a marker there opens a picture (each lifted finger reloads the pictures). */
	static Intent tapMiddle(final MapActivity map) throws Exception {
		final View view = mapView(map);
		waitFor("a marker in the middle", () -> {
			touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0);
			return shadowOf(map).peekNextStartedActivity() != null;
		});
		return nextStarted(map);
	}

	/** Waits until a FriendListFilterView screen (My Friends, Settings) lists n friends. */
	static void listed(final Activity screen, final int n) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.filteredList);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(n + " friends listed", () -> screen.findViewById(R.id.progressLoading).getVisibility() != View.VISIBLE
				&& list.getAdapter().getCount() - list.getFooterViewsCount() == n);
	}

	/** My Friends → the first friend → Pin: the map screen it starts. */
	static MapActivity openPin(MyFriendsActivity friends) {
		ListView list = (ListView) friends.findViewById(R.id.filteredList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pin = shadowOf(friends).peekNextStartedActivityForResult().intent;
		assertEquals("pinFriend", pin.getStringExtra("callFrom"));
		return Robolectric.buildActivity(MapActivity.class, pin).setup().get();
	}

	static void returnTo(MyFriendsActivity friends, final MapActivity map) throws Exception {
		waitFor("the map to close", () -> map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		shadowOf(friends).receiveResult(shadowOf(friends).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	@Test
	public void friendPinnedFarAwayIsHiddenFromMyFriendsUntilThePinIsRemoved() throws Exception {
		String[] me = newUser("cat"), friend = newUser("dan");
		assertEquals("0", WebApiUtility.AddFriend(me[1], friend[0]).get("code"));
		setLocation(LAT, LNG);
		signIn(me);
		MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().get();
		listed(friends, 1);

		// drag the map some km away, tap a place and confirm
		MapActivity map = openPin(friends);
		assertEquals(View.GONE, map.findViewById(R.id.btnRemovePin).getVisibility());
		View view = mapView(map);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, x, y, 0, 3000);
		touch(view, x, y, 0, 0);
		map.findViewById(R.id.btnConfirmPin).performClick();
		returnTo(friends, map);
		listed(friends, 0);
		String pin = DatabaseUtils.getPinLocation(friend[0] + "@" + GlobalConstrants.server_domain);
		assertTrue(GlobalFunc.calculateLocationDistance(LAT, LNG, GlobalFunc.getLatitude(pin), GlobalFunc.getLongitude(pin)) > 5000);

		// near the pin the friend shows; remove the pin there, and back home it still shows
		setLocation(GlobalFunc.getLatitude(pin), GlobalFunc.getLongitude(pin));
		friends = Robolectric.buildActivity(MyFriendsActivity.class).setup().get();
		listed(friends, 1);
		map = openPin(friends);
		map.findViewById(R.id.btnRemovePin).performClick();
		setLocation(LAT, LNG);
		returnTo(friends, map);
		listed(friends, 1);
		assertNull(DatabaseUtils.getPinLocation(friend[0] + "@" + GlobalConstrants.server_domain));
	}
}
