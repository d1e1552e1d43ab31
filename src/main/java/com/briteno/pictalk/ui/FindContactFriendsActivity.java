/*
 * Completes a user's onboarding: it signs in to the chat server with the stored user id and API
 * key, then fetches the friend list and moves on to MapActivity. onCreate finishes at once when no
 * API key is stored; otherwise it sets up the Continue button, a progress dialog and a
 * SignInHelper listener. The Skip menu item calls doSignIn, which prepares the provider and
 * account rows and starts the sign-in. When the listener reports success, loadPicFriends fetches
 * the friend list in the background and showMapActivity closes the flow. Notification id 80000 is
 * posted when the flow completes; it is observed from onCreate until onDestroy and finishes the
 * activity.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.ImPluginHelper;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.app.SignInHelper;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.WebApiUtility;

public class  FindContactFriendsActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate{

	String apiKey;
	String uid;
	
	TextView btnContinue;
	/**
	 * Guards the success branch so that repeated success reports for one attempt load the friends
	 * only once; doSignIn resets it for every new attempt.
	 */
	private boolean isLoggedIn = false;
	ProgressDialog mProgressDialog;
	private ImPluginHelper helper = ImPluginHelper.getInstance(this);
	private SignInHelper mSignInHelper;
	private Uri mAccountUri;
	/**
	 * The provider and account ids are filled by doSignIn and read again by the listener when it
	 * saves them to preferences.
	 */
	private long mProviderId = 0;
	private long mAccountId = 0;
	/**
	 * Stays 0 and is passed as the port in settingsForDomain.
	 */
	private int mPort = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		apiKey = ImApp.getInstance().getSharedPrefValueString(
				"api_key");
		uid = ImApp.getInstance().getSharedPrefValueString("user_id");
		// A key that is null or only whitespace ends the activity before any view or observer is
		// set up.
		if(apiKey == null || apiKey.trim().length() == 0) {
			finish();
		} else {
			
			setContentView(R.layout.find_contactfriends_activity);

			btnContinue = (TextView)findViewById(R.id.btnContinue);
			btnContinue.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FindContactFriendsActivity.this,
							InviteContactFriendsActivity.class);
					startActivity(intent);
				}
			});

			//////////// Set Title////////////
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle(getString(R.string.Find_Contact_Friends));

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(getString(R.string.please_wait_momment));

			mSignInHelper = new SignInHelper(this);
			SignInHelper.SignInListener mListener = new SignInHelper.SignInListener() {
				public void connectedToService() {
				}

				public void stateChanged(int state, long accountId) {

					// State 2 is success, 1 is in progress and 0 is failure. The progress dialog
					// is hidden by the failure branches or after the friend list loads.
					if (state == IImConnection.LOGGED_IN) { // login success
						if (!isLoggedIn) {
							isLoggedIn = true;

							IImConnection conn = ((ImApp)getApplication()).getConnection(mProviderId);
							// The first success after sign-in may have no connection object yet,
							// so one is created for this provider and account. If creation throws,
							// conn stays null and the failure toast below is shown.
							if (conn == null) {
								try {
									conn = ((ImApp)getApplication()).createConnection(mProviderId, accountId);
								} catch (Exception e) {
								}
							}

							if (conn == null) {//login failed
								if (mProgressDialog != null && !isFinishing()) {
									mProgressDialog.hide();
								}
								GlobalFunc.showToast(FindContactFriendsActivity.this, R.string.alert_operation_failed, false);
							} else {

								//login success
								mPref.putLong("PicaAccountID", mAccountId);
								mPref.putLong("PicaProviderID", mProviderId);

								loadPicFriends();
							}
						}
					} else if (state == IImConnection.LOGGING_IN) {
						//login processing

					} else if (state == IImConnection.DISCONNECTED) {
						//login failed
						try {
							// isFinishing is checked so the dialog is not touched on an activity
							// that is being closed.
							if (mProgressDialog != null && !isFinishing()) {
								mProgressDialog.hide();
							}
							GlobalFunc.showToast(FindContactFriendsActivity.this, R.string.alert_operation_failed, false);
						} catch (Exception e) {
						}
					}
				}
			};

			mSignInHelper.setSignInListener(mListener);
			// This subscription lets the post in showMapActivity, or one from elsewhere, close
			// this screen.
			NotificationCenter.getInstance().addObserver(this, 80000);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a sign-in, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// Removal runs even when onCreate finished early without subscribing.
		NotificationCenter.getInstance().removeObserver(this, 80000);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.invite_contact_pre_menu, menu);

		MenuItem skipMenu = menu.findItem(R.id.action_skip);
		skipMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The user id is used as the account name and the API key as its password.
				// Returning false leaves the click unconsumed.
				doSignIn(uid, apiKey);
				return false;
			}
		});

		// Colours the whole title white by spanning it from index 0 to its length.
		CharSequence menuTitle = skipMenu.getTitle(); 
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")),
				0, menuTitle.length(), 0); 
		skipMenu.setTitle(styledMenuTitle);

		return super.onCreateOptionsMenu(menu);
	}

	private void doSignIn(String username, String password) {
		// Reset first so the next success report for this attempt is handled.
		isLoggedIn = false;
		//try to activate existing account
		ImApp.getInstance().resetProviderSettings();
		// Reuses the stored provider id. If it is missing or below 1, a provider is created from
		// the first available provider name and saved.
		mProviderId = mPref.getLong("PicaProviderID", -1);
		if (mProviderId < 1) {
			mProviderId = helper.createAdditionalProvider(helper.getProviderNames().get(0));
			mPref.putLong("PicaProviderID", mProviderId);
		}

		boolean isSignedup = false;
		if (!isSignedup) {
			try {
				ContentResolver cr = getContentResolver();
				Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[]{
						"name", "value"
				}, "provider=?", new String[]{Long.toString(mProviderId)}, null);
				// Loads this provider's name/value settings into a QueryMap that settingsForDomain
				// writes back.
				Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, mProviderId, false, null);
				settingsForDomain(GlobalConstrants.server_domain, mPort, settings); //settings for PicFriend Xmpp
				settings.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Any id below 1 is treated as failure and closes the screen before the sign-in starts.
		mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId, username, password);
		if (mAccountId < 1) {
			finish();//finish this activity //error
		} else {
			mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);
			if (mProgressDialog != null && !isFinishing()) {
				mProgressDialog.show();
			}

			mPref.putLong("PicaAccountID", mAccountId);
			// Needs mAccountUri, which is set just above, because it updates that account row.
			setAccountKeepSignedIn(true);

			mSignInHelper.activateAccount(mProviderId, mAccountId);
			// The account is activated before the sign-in. The outcome arrives later through the
			// listener's stateChanged.
			mSignInHelper.signIn(password, mProviderId, mAccountId, true);//real xmpp login proc
		}
	}
	/**
	 * Points the provider settings at the given domain and port and fixes the security options.
	 */
	private void settingsForDomain(String domain, int port, Imps.ProviderSettings.QueryMap settings) {
		settings.setDomain(domain);
		settings.setPort(port);

		// With Tor, DNS SRV lookup is off, so an empty server falls back to the domain itself as
		// host.
		boolean useTor = settings.getUseTor();
		if (useTor) {
			settings.setDoDnsSrv(false);

			if (settings.getServer() == null || settings.getServer().length() == 0) {
				settings.setServer(domain);
			}
		}
		else {
			// Without Tor, an empty server turns on DNS SRV so the host is resolved from the
			// domain; a server that is already set is left alone.
			if (settings.getServer() == null || settings.getServer().length() == 0) {
				settings.setDoDnsSrv(true);
				settings.setServer("");
			}
		}

		// Every sign-in through here requires TLS with certificate checks and refuses plain-text
		// authentication.
		settings.setRequireTls(true);
		settings.setTlsCertVerify(true);
		settings.setAllowPlainAuth(false);

		// Re-reads the settings so later reads see the values just written.
		settings.requery();
	}

	private void loadPicFriends() {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.show();
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				// The key is read again on the worker thread. A null key skips the fetch, and the
				// flow still moves on to the map.
				String apiKey = ImApp.getInstance().getSharedPrefValueString(
						"api_key");

				if (apiKey != null) {
					WebApiUtility.getPicFriendList(apiKey, true);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && !isFinishing()) {
					mProgressDialog.hide();
				}
				// Runs after the fetch whether or not it brought any data.
				showMapActivity();
			}
		};

		task.execute();

	}

	private void setAccountKeepSignedIn(boolean flag) {

		ContentValues values = new ContentValues();
		// The column stores 1 or 0 rather than a boolean.
		values.put("keep_signed_in", flag?1:0);
		getContentResolver().update(mAccountUri, values, null, null);

	}

	private void showMapActivity() {
		// Step 1 is saved so onboarding is recorded as having passed this screen.
		ImApp.getInstance().setSharedPrefValueInt(
				"save_step_key",
				GlobalConstrants.STEP_MAIN);

		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("callFrom", "pictureList");
		startActivity(intent);
		// The post reaches every observer of 80000, this activity included, so the finish call
		// below may be a second one.
		NotificationCenter.getInstance().postNotificationName(
				80000, 0);
		finish();
	}
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Any other id is ignored.
		if (id == 80000){
			finish();
		}
	}
}
