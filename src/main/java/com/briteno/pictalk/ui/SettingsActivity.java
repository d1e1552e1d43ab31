/*
 * Opens the privacy policy and terms of use URLs in an ACTION_VIEW activity. After a confirmation
 * dialog, it clears all history: the web API is called in the background, and once it succeeds the
 * local messages of every chat are deleted. It also hosts a FriendListFilterView of blocked
 * friends, loaded through the support loader manager. One non-cancellable progress dialog is shown
 * during the request, hidden after it, and dismissed in onDestroy.
 */
package com.briteno.pictalk.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.views.FriendListFilterView;

import java.util.HashMap;

/**
 * Privacy policy and terms pages, clear all history, and the blocked friends (a tap offers unblock).
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The loader id under which the blocked list registers with this activity's loader manager.
	 */
	static int BLOCKED_LIST_LOADER_ID = 4471;

	FriendListFilterView mFilterView;
	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getString(R.string.settings));

		findViewById(R.id.layout_privacy).setOnClickListener(this);
		findViewById(R.id.layout_terms).setOnClickListener(this);
		findViewById(R.id.layout_clear_history).setOnClickListener(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.please_wait_momment));

		// blocked friends (type 3), a tap offers unblock
		mFilterView = (FriendListFilterView) findViewById(R.id.contactFilterView);
		mFilterView.setFriendState(3);
		mFilterView.setMode(3);
		// The list's loader is bound to this activity's support loader manager under
		// BLOCKED_LIST_LOADER_ID before showList("") starts it with an empty search string.
		mFilterView.setLoaderManager(getSupportLoaderManager(), BLOCKED_LIST_LOADER_ID);
		mFilterView.showList("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_privacy:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebApiUtility.PRIVACY_POLICY_URL)));
			break;
		case R.id.layout_terms:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebApiUtility.TERMS_OF_USE_URL)));
			break;
		case R.id.layout_clear_history:
			// History is cleared only after OK; Cancel just closes the dialog.
			new AlertDialog.Builder(this)
				.setTitle(R.string.clear_all_history)
				.setMessage(R.string.confirm_clear_history)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearAllHistory();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			break;
		}
	}

	private void clearAllHistory() {
		// The key is read when the clear starts and is passed to the request as read.
		final String apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected void onPreExecute() {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.show();
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return WebApiUtility.ClearAllHistory(apiKey);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.hide();
				// Stays -1 when the result or its code is missing, which shows the generic failure
				// toast.
				int nResCode = -1;
				try {
					nResCode = Integer.valueOf(result.get("code"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// -800 gets the network error message; any other nonzero code gets the generic
				// failure.
				if (nResCode == -800) {
					GlobalFunc.showToast(SettingsActivity.this, R.string.network_error, false);
				} else if (nResCode != 0) {
					GlobalFunc.showToast(SettingsActivity.this, R.string.alert_operation_failed, false);
				} else {
					// the messages of a chat are stored under the chat's id
					Cursor c = cr.query(Imps.Chats.CONTENT_URI, new String[] { "_id" }, null, null, null);
					// Local deletion runs only after server success, on the UI thread. Each chat's
					// _id is appended to the Messages URI to delete that chat's messages, while
					// the chat rows themselves are kept.
					if (c != null) {
						while (c.moveToNext())
							cr.delete(ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, c.getLong(0)), null, null);
						c.close();
					}
				}
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
