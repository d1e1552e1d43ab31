/*
 * Gathers static helpers used across the screens: toasts, parsing "lat,lng" text and measuring the
 * distance between two coordinates, reading every phone number from the device contacts, and
 * starting a location request. enableLocation either starts a one-shot update on a location
 * provider or shows a dialog that leads to the system location settings. Its listener ignores the
 * update it receives.
 */
package com.briteno.pictalk.global;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.widget.Toast;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.util.PhoneContact;

public class GlobalFunc {

	public static void showToast(Context context, int resId, boolean isLong) {
		showToast(context, context.getString(resId), isLong);
	}

	public static void showToast(Context context, String msg, boolean isLong) {
		Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** "lat,lng" → lat */
	public static double getLatitude(String location) {
		// Splits on commas and trims each part, so "52.1, 4.3" gives 52.1. Text that is not a
		// number throws NumberFormatException.
		return Double.parseDouble(location.split(",")[0].trim());
	}

	/** "lat,lng" → lng */
	public static double getLongitude(String location) {
		// Text with no comma throws ArrayIndexOutOfBoundsException here. ChatRoomActivity.isLocked
		// catches both exceptions and treats them as no location.
		return Double.parseDouble(location.split(",")[1].trim());
	}

	/** Distance in metres. */
	public static double calculateLocationDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		// distanceBetween writes the distance into results[0]. A longer array would also receive
		// bearings, so one element is enough.
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	public static boolean isEnglishChar(char c) {
		// Only ASCII letters count, so an accented letter such as é returns false.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/** Every phone number of the phone's contacts, sorted by name. */
	public static List<PhoneContact> readPhoneContacts(ContentResolver cr) {
		List<PhoneContact> list = new ArrayList<PhoneContact>();
		// Phone.CONTENT_URI has one row per phone number, so a contact with two numbers yields two
		// entries that share an id. COLLATE NOCASE sorts names without regard to case.
		Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, Phone.DISPLAY_NAME + " COLLATE NOCASE");
		if (c == null)
			return list;
		try {
			while (c.moveToNext()) {
				PhoneContact contact = new PhoneContact();
				contact.id = c.getString(0);
				// A missing display name becomes "", so callers can use nickName without a null
				// check.
				contact.nickName = c.getString(1) == null ? "" : c.getString(1);
				contact.phoneNumber = c.getString(2);
				list.add(contact);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** With a location provider on, asks it for a fix (read later by getLastLocation); otherwise asks the user to turn location on. */
	public static void enableLocation(ImApp app, final Activity activity) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is preferred over GPS. With neither enabled, the user is shown the
		// settings dialog instead.
		String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
				: lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
		if (provider != null) {
			// The update is delivered on the main looper. The listener discards it, so this call
			// only prompts the provider to obtain a location.
			lm.requestSingleUpdate(provider, new LocationListener() {
				public void onLocationChanged(Location location) {
				}
			}, app.getMainLooper());
			showToast(activity, R.string.msg_finding_location, false);
			return;
		}
		new AlertDialog.Builder(activity).setMessage(R.string.msg_enable_location)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Returning from the settings screen does not request a location. A later
						// call to enableLocation does.
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
