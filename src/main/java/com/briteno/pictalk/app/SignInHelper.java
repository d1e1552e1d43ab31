package com.briteno.pictalk.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppConnection;
import com.briteno.pictalk.app.im.provider.Imps;

/**
 * Signs an account in to the chat server. The listener hears on the main thread: state 1 signing
 * in, then 2 signed in or 0 failed.
 */
public class SignInHelper {

	public interface SignInListener {
		void connectedToService();

		void stateChanged(int state, long accountId);
	}

	private final Activity mActivity;
	private SignInListener mListener;

	public SignInHelper(Activity activity) {
		mActivity = activity;
	}

	public void setSignInListener(SignInListener listener) {
		mListener = listener;
	}

	/** Makes the account the provider's active one, which is signed in again when the app starts if kept signed in. */
	public void activateAccount(long providerId, long accountId) {
		ContentResolver cr = mActivity.getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put("active", 0);
		cr.update(Imps.Account.CONTENT_URI, values, "provider=?", new String[] { String.valueOf(providerId) });
		values.put("active", 1);
		cr.update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, accountId), values, null, null);
	}

	/** rememberPassword stores the password in the account for later sign-ins. */
	public void signIn(final String password, long providerId, final long accountId, boolean rememberPassword) {
		if (rememberPassword) {
			ContentValues values = new ContentValues(1);
			values.put("pw", password);
			mActivity.getContentResolver().update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, accountId),
					values, null, null);
		}
		if (mListener != null)
			mListener.connectedToService();
		final XmppConnection conn = ImApp.getInstance().openConnection(providerId, accountId);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				report(IImConnection.LOGGING_IN);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return conn.login(password);
			}

			@Override
			protected void onPostExecute(Boolean signedIn) {
				report(signedIn ? IImConnection.LOGGED_IN : IImConnection.DISCONNECTED);
			}

			private void report(int state) {
				if (mListener != null)
					mListener.stateChanged(state, accountId);
			}
		}.execute();
	}
}
