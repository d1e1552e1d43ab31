/*
 * Shows pictures from the web API as map markers, or lets the user set or clear a friend's pin,
 * depending on the callFrom extra. In picture mode, loadPictures first moves the camera once to
 * the last known location. It then fetches pictures around the camera target in the background and
 * replaces every marker on success, so each marker maps to its PictureItem for the tap handler.
 * Picture loads are triggered by onResume and by the end of each map touch. In pin mode, showPins
 * redraws the current and chosen pins, and savePin sends the choice, writes it to the contact row
 * and closes with RESULT_OK.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.EncDecDes;
import com.briteno.pictalk.util.TouchableWrapper;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.PictureItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * callFrom "pictureList": pictures around the user's last location as markers (reloaded when a
 * touch on the map is released), camera and list buttons. callFrom "pinFriend": the friend (extra
 * uid) pinned at extra location "lat,lng"; a tap picks a new place, confirm or remove ends with
 * RESULT_OK.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Zoom level for every camera move here, whether the camera goes to the last location or to an
	 * existing pin.
	 */
	private static final float ZOOM = 15;

	/**
	 * Read from the fragment right after the transaction is committed; every listener and marker
	 * call below uses it.
	 */
	GoogleMap map;
	/**
	 * apikey comes from shared preferences and is sent with every request. uid is the friend's id
	 * from the extra; uid + "@" + server_domain is the contact row's username.
	 */
	String apikey, uid;
	boolean isPinFriend;
	/**
	 * Set before the task starts and cleared in onPostExecute, so touch releases and resumes
	 * during a request do not start a second one.
	 */
	boolean isLoadingPictures = false;
	/**
	 * False until the camera has been moved to the last location once; later loads search wherever
	 * the user has panned.
	 */
	boolean isCentered = false;
	/**
	 * Filled only on a successful load and cleared together with map.clear(), so no entry points
	 * at a removed marker.
	 */
	HashMap<Marker, PictureItem> pictureMarkers = new HashMap<Marker, PictureItem>();
	/**
	 * pinnedPoint is the pin passed in (null if absent or unparsable); chosenPoint is the last
	 * tapped point, null until the first tap.
	 */
	LatLng pinnedPoint, chosenPoint;
	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no stored key the activity ends before any layout or map setup.
		apikey = ImApp.getInstance().getSharedPrefValueString("api_key");
		if (apikey == null) {
			finish();
			return;
		}
		// Any other callFrom value, including none, selects picture mode.
		isPinFriend = "pinFriend".equals(getIntent().getStringExtra("callFrom"));
		uid = getIntent().getStringExtra("uid");

		setContentView(R.layout.activity_map);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getString(isPinFriend ? R.string.Pin_Friend : R.string.Picture));

		GoogleMapFragment mapFragment = new GoogleMapFragment();
		mapFragment.setActivity(this);
		mapFragment.setTouchListener(new TouchableWrapper.OnTouchListener() {
			public void onTouch() {
			}

			public void onRelease() {
				if (!isPinFriend)
					loadPictures();
			}
		});
		getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
		map = mapFragment.getMap();

		// Returning true suppresses the map's default marker behaviour for every marker, including
		// pin markers, which have no PictureItem and so do nothing on tap.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				PictureItem item = pictureMarkers.get(marker);
				if (item != null) {
					Intent intent = new Intent(MapActivity.this, ImageViewActivity.class);
					intent.putExtra("filePath", item.photoUrl);
					intent.putExtra("photoId", item.pid);
					intent.putExtra("uid", item.uid);
					startActivity(intent);
				}
				return true;
			}
		});

		// One non-cancellable dialog, reused by every savePin request.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.please_wait_momment));

		findViewById(R.id.btnCamera).setOnClickListener(this);
		findViewById(R.id.btnList).setOnClickListener(this);
		findViewById(R.id.btnConfirmPin).setOnClickListener(this);
		findViewById(R.id.btnRemovePin).setOnClickListener(this);

		if (isPinFriend) {
			findViewById(R.id.layoutPictures).setVisibility(View.GONE);
			findViewById(R.id.layoutPin).setVisibility(View.VISIBLE);
			// Any exception while parsing the extra (absent or malformed) leaves pinnedPoint null,
			// which hides the remove button.
			try {
				String location = getIntent().getStringExtra("location");
				pinnedPoint = new LatLng(GlobalFunc.getLatitude(location), GlobalFunc.getLongitude(location));
			} catch (Exception e) {
				pinnedPoint = null;
			}
			findViewById(R.id.btnRemovePin).setVisibility(pinnedPoint != null ? View.VISIBLE : View.GONE);
			showPins();
			// The camera goes to the existing pin if there is one, otherwise to the last location;
			// with neither it stays where the map starts.
			Location here = ImApp.getInstance().getLastLocation();
			if (pinnedPoint != null)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(pinnedPoint, ZOOM));
			else if (here != null)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(here.getLatitude(), here.getLongitude()), ZOOM));

			// Each tap replaces chosenPoint and redraws, so at most one new-pin marker is shown.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				public void onMapClick(LatLng point) {
					chosenPoint = point;
					showPins();
				}
			});
		} else if (ImApp.getInstance().getLastLocation() == null) {
			// Until a location exists, loadPictures returns early without moving the camera or
			// loading.
			GlobalFunc.enableLocation(mApp, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first picture load happens here. It also reloads on return from the camera, list or
		// picture screens.
		if (!isPinFriend && map != null)
			loadPictures();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCamera:
			startActivity(new Intent(this, CameraActivity.class));
			break;
		case R.id.btnList:
			startActivity(new Intent(this, PictureListActivity.class));
			break;
		case R.id.btnConfirmPin:
			// Confirm needs a tapped point. For example, a tap at (51.5, -0.12) is sent as
			// "51.5,-0.12".
			if (chosenPoint == null)
				GlobalFunc.showToast(this, R.string.msg_tap_map_to_pin, false);
			else
				savePin(chosenPoint.latitude + "," + chosenPoint.longitude);
			break;
		case R.id.btnRemovePin:
			// A null location selects REMOVEPIN and writes null into the contact's location
			// column.
			savePin(null);
			break;
		}
	}

	private void showPins() {
		// Clearing the map and redrawing both pins from their fields keeps the markers in step
		// with pinnedPoint and chosenPoint.
		map.clear();
		if (pinnedPoint != null)
			map.addMarker(new MarkerOptions().position(pinnedPoint).title(getString(R.string.current_pin)));
		if (chosenPoint != null)
			map.addMarker(new MarkerOptions().position(chosenPoint).title(getString(R.string.new_pin)));
	}

	/** The pictures within 1000 m of the camera target; the camera starts at the user's last location. */
	private void loadPictures() {
		if (isLoadingPictures)
			return;
		final Location here = ImApp.getInstance().getLastLocation();
		// Without a known location and before the first centering, nothing loads and
		// isLoadingPictures stays false.
		if (!isCentered) {
			if (here == null)
				return;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(here.getLatitude(), here.getLongitude()), ZOOM));
			isCentered = true;
		}
		// The target is read on the UI thread before the task starts; the background thread uses
		// only this copy.
		final LatLng target = map.getCameraPosition().target;
		isLoadingPictures = true;

		new AsyncTask<Void, Void, Integer>() {
			List<PictureItem> pictures = new ArrayList<PictureItem>();

			@Override
			protected Integer doInBackground(Void... params) {
				// The search is centred on the camera target with radius "1000"; the other literal
				// arguments are passed as they stand.
				HashMap<String, String> result = WebApiUtility.FindImagesInMap(apikey, false, "0", "0", false, "", true,
						String.valueOf(target.latitude), String.valueOf(target.longitude), "1000", "0", "0", "100");
				// Stays -1 when the result or its code is missing, which later shows the generic
				// failure toast. If parsing fails partway after code 0, the items parsed so far
				// are still shown.
				int nCode = -1;
				try {
					nCode = Integer.valueOf(result.get("code"));
					JSONArray array = new JSONArray(result.get("list"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						PictureItem item = new PictureItem();
						item.pid = o.getString("pid");
						item.uid = o.getString("uid");
						// decrypt gives null for text it cannot decrypt, so such a marker has a
						// null title.
						item.username = EncDecDes.getInstance().decrypt(o.getString("username"));
						item.photoUrl = o.getString("photourl");
						item.lat = Double.valueOf(o.getString("lat"));
						item.lng = Double.valueOf(o.getString("lng"));
						// a friend pinned to a place shows only near it
						String pin = DatabaseUtils.getPinLocation(item.uid + "@" + GlobalConstrants.server_domain);
						// The picture is skipped when its owner has a pin and either the user's
						// location is unknown or the distance from it to the pin exceeds
						// LOCK_DISTANCE.
						if (pin != null && pin.length() > 0 && (here == null || GlobalFunc.calculateLocationDistance(here.getLatitude(),
								here.getLongitude(), GlobalFunc.getLatitude(pin), GlobalFunc.getLongitude(pin)) > GlobalConstrants.LOCK_DISTANCE))
							continue;
						pictures.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return nCode;
			}

			@Override
			protected void onPostExecute(Integer nCode) {
				// Cleared before the result is checked, so a failed load does not block later
				// reloads.
				isLoadingPictures = false;
				if (nCode == -800) {
					GlobalFunc.showToast(MapActivity.this, R.string.network_error, false);
				} else if (nCode != 0) {
					GlobalFunc.showToast(MapActivity.this, R.string.alert_operation_failed, false);
				} else {
					// Markers are replaced only on success; after a failure the previous markers
					// stay.
					map.clear();
					pictureMarkers.clear();
					for (PictureItem item : pictures)
						pictureMarkers.put(map.addMarker(new MarkerOptions().position(new LatLng(item.lat, item.lng)).title(item.username)), item);
				}
			}
		}.execute();
	}

	/** Pins the friend at location "lat,lng" (PinFriend), or removes the pin when null (REMOVEPIN); the contact row keeps it. */
	private void savePin(final String location) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// A non-null location pins the friend; null removes the pin.
				HashMap<String, String> result = location != null ? WebApiUtility.PinFriend(apikey, location, uid)
						: WebApiUtility.REMOVEPIN(apikey, uid);
				int nCode = -1;
				try {
					nCode = Integer.valueOf(result.get("code"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The local contact row changes only after the server returns code 0; a null
				// location clears the column.
				if (nCode == 0) {
					ContentValues values = new ContentValues();
					values.put("location", location);
					getContentResolver().update(Imps.Contacts.CONTENT_URI, values, "username=?",
							new String[] {uid + "@" + GlobalConstrants.server_domain});
				}
				return nCode;
			}

			@Override
			protected void onPostExecute(Integer nCode) {
				// hide() keeps the dialog for reuse; onDestroy dismisses it.
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.hide();
				if (nCode == -800) {
					GlobalFunc.showToast(MapActivity.this, R.string.network_error, false);
				} else if (nCode != 0) {
					GlobalFunc.showToast(MapActivity.this, R.string.alert_operation_failed, false);
				} else {
					// The result carries no data; the new pin is stored in the contact row.
					setResult(RESULT_OK);
					finish();
				}
			}
		}.execute();
	}
}
