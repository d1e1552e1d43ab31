/*
 * Process-wide application object that the rest of the app reaches through getInstance. It holds
 * shared preferences, sets up the screen size and the image loader, uploads pictures, and keeps
 * the map of XMPP connections by provider id. onCreate must run before any static helper that
 * calls getInstance. Connections are made by openConnection, which replaces and signs out a
 * provider's earlier connection, and are signed in either by createConnection or by SignInHelper.
 * resetProviderSettings drops every connection at once.
 */
package com.briteno.pictalk.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.util.LogCleaner;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImApp extends Application {

	public static final String BUCKET_URL = "http://server.example/bucket/";

	/**
	 * Set in onCreate and null before it, so PrefUtil, DatabaseUtils and SignInHelper only work
	 * once the application has been created.
	 */
	private static ImApp mInstance;
	private SharedPreferences mPrefs;

	// avatars are never cached, so a new upload shows at once
	public DisplayImageOptions avatar_thumb_options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.anonymoususer).showImageForEmptyUri(R.drawable.anonymoususer)
			.showImageOnFail(R.drawable.anonymoususer).extraForDownloader("avatar").build();
	/**
	 * Pictures, unlike avatars, are cached in memory and on disk. Any extra other than "avatar"
	 * makes BucketImageDownloader choose between the thumbnail and full image keys by the name
	 * alone.
	 */
	public DisplayImageOptions image_options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).extraForDownloader("image").build();

	public static ImApp getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so that the sign-ins started below, and anything they call, can already
		// reach the app.
		mInstance = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each account's login runs on its own thread, so onCreate does not wait for the network.
		signInKeptAccounts();
	}

	public String getSharedPrefValueString(String key) {
		// Returns null when the key was never written.
		return mPrefs.getString(key, null);
	}

	public void setSharedPrefValueString(String key, String value) {
		// commit writes to disk before it returns, so a call on the main thread waits for the
		// write.
		mPrefs.edit().putString(key, value).commit();
	}

	public int getSharedPrefValueInt(String key) {
		// Returns 0 when the key was never written, so a stored 0 and a missing key look the same.
		return mPrefs.getInt(key, 0);
	}

	public void setSharedPrefValueInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public boolean isNetworkAvailableAndConnected() {
		// getActiveNetworkInfo gives null when there is no default network. That case and a
		// network that is still connecting both count as unavailable.
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public Location getLastLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked, and the newest last fix by time wins. For example,
			// a gps fix at time 100 and a network fix at 250 give the network fix.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			// Whatever was found before the exception is returned, which is usually null.
			LogCleaner.error("ImApp", "no location permission", e);
		}
		return best;
	}

	public void initApplicationUI() {
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(AndroidUtility.displaySize);
		new File(GlobalConstrants.LOCAL_PATH).mkdirs(); // the camera saves its pictures there
		// The image loader can be initialised only once. Later calls keep the first configuration
		// and its bucket downloader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.imageDownloader(new BucketImageDownloader(this)).build());
		}
	}

	public void setMyTypeFace(TextView tv) {
		tv.setTypeface(Typeface.DEFAULT);
	}

	/** PUTs the file to the picture store under key; 0 when stored. */
	public int uploadFileToS3Bucket(Context ctx, String key, String path) {
		HttpURLConnection conn = null;
		try {
			// The key is appended as given, so a key such as "thumbnails/profile/42.jpg" becomes
			// path segments under the bucket.
			conn = (HttpURLConnection) new URL(BUCKET_URL + key).openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			InputStream in = new FileInputStream(path);
			OutputStream out = conn.getOutputStream();
			try {
				byte[] buf = new byte[8192];
				// Copies the file in 8 KiB chunks until read reports the end of the stream.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			} finally {
				in.close();
				// Closing the output ends the request body; getResponseCode below then waits for
				// the server's answer.
				out.close();
			}
			int code = conn.getResponseCode();
			// Any 2xx status maps to 0. Other statuses come back as they are, so 403 returns 403,
			// while -1 below stands for an I/O failure.
			return (code >= 200 && code < 300) ? 0 : code;
		} catch (IOException e) {
			LogCleaner.error("ImApp", "upload failed: " + key, e);
			return -1;
		} finally {
			// Runs on success, on an HTTP error and on an exception alike.
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Turns the bare names the screens pass (user id, picture name, name + "_thumb") into store URLs. */
	static class BucketImageDownloader extends BaseImageDownloader {
		BucketImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
			// The image loader calls this for URIs without a scheme it knows. For example, an
			// avatar "42@domain" maps to "thumbnails/profile/42.jpg", "abc_thumb" to
			// "thumbnails/image/abc", and "abc" to "images/image/abc".
			String key;
			if ("avatar".equals(extra)) {
				int at = imageUri.indexOf('@');
				key = "thumbnails/profile/" + (at < 0 ? imageUri : imageUri.substring(0, at)) + ".jpg";
			} else if (imageUri.endsWith("_thumb")) {
				// 6 is the length of "_thumb".
				key = "thumbnails/image/" + imageUri.substring(0, imageUri.length() - 6);
			} else {
				key = "images/image/" + imageUri;
			}
			return getStreamFromNetwork(BUCKET_URL + key, extra);
		}
	}

	// IM layer
	public ArrayList<PicFriendItem> mPicFriendList = new ArrayList<PicFriendItem>();
	/**
	 * Holds at most one connection per provider id and is locked on itself by every method that
	 * touches it.
	 */
	private final HashMap<Long, XmppConnection> mConnections = new HashMap<Long, XmppConnection>();

	public IImConnection getConnection(long providerId) {
		synchronized (mConnections) {
			return mConnections.get(providerId);
		}
	}

	/** The provider's connection for the account; it signs in with the stored password in the background. */
	public IImConnection createConnection(long providerId, long accountId) {
		// Replaces any earlier connection of the provider before signing in.
		final XmppConnection conn = openConnection(providerId, accountId);
		new Thread() {
			public void run() {
				// A null password makes login use the password stored in the account. The result
				// is not awaited; the state reaches the connection's listeners instead.
				conn.login(null);
			}
		}.start();
		return conn;
	}

	/** A new connection of the provider, made from its settings, in place of the one before; not signed in. */
	XmppConnection openConnection(long providerId, long accountId) {
		XmppConnection conn = new XmppConnection(this, providerId, accountId), old;
		synchronized (mConnections) {
			// put hands back the connection it replaced, if any, so the old one can be closed
			// outside the lock.
			old = mConnections.put(providerId, conn);
		}
		if (old != null)
			old.logout();
		return conn;
	}

	/** The id of the provider's account of the user, made or given the password; -1 if it can't be stored. */
	public static long insertOrUpdateAccount(ContentResolver cr, long providerId, String userName, String pw) {
		// An account is identified by its provider and its username together, so the same name
		// under another provider is a different row.
		Cursor c = cr.query(Imps.Account.CONTENT_URI, new String[] { "_id" }, "provider=? AND username=?",
				new String[] { String.valueOf(providerId), userName }, null);
		try {
			ContentValues values = new ContentValues(4);
			values.put("pw", pw);
			if (c.moveToFirst()) {
				// On an existing row only the password changes; name and provider stay as they
				// were.
				cr.update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, c.getLong(0)), values, null, null);
				return c.getLong(0);
			}
			values.put("provider", providerId);
			values.put("name", userName);
			values.put("username", userName);
			Uri uri = cr.insert(Imps.Account.CONTENT_URI, values);
			// -1 when the insert gave no row URI.
			return uri == null ? -1 : ContentUris.parseId(uri);
		} finally {
			c.close();
		}
	}

	/** Closes the connections: the next sign-in is made from the provider settings as written then. */
	public void resetProviderSettings() {
		synchronized (mConnections) {
			// After the clear, getConnection returns null for every provider until a new
			// connection is opened.
			for (XmppConnection conn : mConnections.values())
				conn.logout();
			mConnections.clear();
		}
	}

	public boolean isServerLogined() {
		synchronized (mConnections) {
			// True when any one provider's connection is authenticated.
			for (XmppConnection conn : mConnections.values())
				if (conn.isLoggedIn())
					return true;
		}
		return false;
	}

	/** At start: signs in again the active accounts that are kept signed in. */
	void signInKeptAccounts() {
		Cursor c = getContentResolver().query(Imps.Account.CONTENT_URI, new String[] { "provider", "_id" },
				"keep_signed_in=1 AND active=1", null, null);
		while (c.moveToNext())
			createConnection(c.getLong(0), c.getLong(1));
		c.close();
	}
}
