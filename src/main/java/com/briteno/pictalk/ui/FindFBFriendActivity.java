/*
 * Runs a step that links the user's Facebook account to the app account and lets the user add or
 * remove app users found among Facebook friends. onCreate requires a stored api_key and closes the
 * screen without one. It then runs loadFBFriends in the background, which fills friendsData for
 * FriendsAdapter. A tap runs changeFriend, which calls the web API and, on success, updates the
 * local contact and roster before flipping the row's isFriend. One ProgressDialog is shown and
 * hidden around each task. An override of isSignUpStep that returns false drops Continue, Skip and
 * the 80000 observer.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.stubs.facebook.FacebookLogin;
import com.briteno.pictalk.util.EncDecDes;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
import com.briteno.pictalk.views.FindFriendView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-up step after phone verification: signs in to Facebook, stores the Facebook id (SetFBId) and
 * lists the app's users among the Facebook friends (GetFBList); a tap adds or removes one.
 * Continue or Skip opens FindContactFriendsActivity; notification 80000 closes it.
 * InviteFBFriendsActivity shows the same list without the sign-up steps.
 */
public class FindFBFriendActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate {

	String apiKey;
	ListView lvFriends;
	TextView txtEmpty;
	ProgressDialog mProgressDialog;
	/**
	 * Replaced as a whole after each load. List positions index it directly, so the adapter and
	 * the click listener read the same entries.
	 */
	List<PicFriendItem> friendsData = new ArrayList<PicFriendItem>();
	/**
	 * Reads friendsData live, so notifyDataSetChanged is enough after it changes.
	 */
	FriendsAdapter mFriendsAdapter = new FriendsAdapter();

	/** The sign-up step has Continue and Skip and closes on 80000. */
	protected boolean isSignUpStep() {
		// Consulted in onCreate and onCreateOptionsMenu, so an override changes the title,
		// buttons, menu and observer together.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
		// Finishing before setContentView leaves mProgressDialog null, and onDestroy checks for
		// that before dismissing.
		if (apiKey == null || apiKey.trim().length() == 0) {
			finish();
			return;
		}
		setContentView(R.layout.find_fbfriends_activity);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getString(isSignUpStep() ? R.string.Find_Facebook_Friends : R.string.invite_facebook_friends));

		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		lvFriends = (ListView) findViewById(R.id.listFriends);
		lvFriends.setAdapter(mFriendsAdapter);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeFriend(friendsData.get(position));
			}
		});

		View btnContinue = findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextStep();
			}
		});

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.please_wait_momment));

		if (isSignUpStep())
			NotificationCenter.getInstance().addObserver(this, 80000);
		else
			btnContinue.setVisibility(View.GONE);

		loadFBFriends();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// Runs whether or not the observer was added, since onDestroy does not check isSignUpStep.
		NotificationCenter.getInstance().removeObserver(this, 80000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSignUpStep()) {
			getSupportMenuInflater().inflate(R.menu.invite_contact_pre_menu, menu);
			MenuItem skipMenu = menu.findItem(R.id.action_skip);
			skipMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showNextStep();
					// Returning false lets the normal menu handling run as well.
					// onOptionsItemSelected then ignores the item, since it is not home.
					return false;
				}
			});
			SpannableString title = new SpannableString(skipMenu.getTitle());
			// The span colours the whole Skip title white.
			title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), 0);
			skipMenu.setTitle(title);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 80000)
			finish();
	}

	private void showNextStep() {
		// This screen is not finished here, so it stays on the back stack until 80000 arrives or
		// the user goes back.
		startActivity(new Intent(this, FindContactFriendsActivity.class));
	}

	private static int codeOf(HashMap<String, String> result) {
		try {
			// A null map, a missing "code" or non-numeric text all give -1. "0" gives 0, which
			// callers treat as success.
			return Integer.valueOf(result.get("code"));
		} catch (Exception e) {
			return -1;
		}
	}

	private void showResultError(int nResCode) {
		// -800 shows the network error. Any other nonzero code shows the generic failure.
		GlobalFunc.showToast(this, nResCode == -800 ? R.string.network_error : R.string.alert_operation_failed, false);
	}

	/** Facebook sign-in (stand-in), SetFBId, then GetFBList with the friends' Facebook ids. */
	private void loadFBFriends() {
		new AsyncTask<Void, Void, Integer>() {
			// Filled on the background thread and read in onPostExecute, which AsyncTask runs
			// after doInBackground returns.
			List<PicFriendItem> list = new ArrayList<PicFriendItem>();

			@Override
			protected void onPreExecute() {
				// Skips the dialog once the activity is finishing.
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				String fbid = FacebookLogin.userId();
				// Without a Facebook id, no request is sent, and the empty list is shown with a
				// generic error.
				if (fbid == null)
					return -1;
				// SetFBId must succeed before the id is saved in preferences and before GetFBList
				// is called. Any nonzero code stops the load there.
				int nResCode = codeOf(WebApiUtility.SetFBId(apiKey, fbid));
				if (nResCode != 0)
					return nResCode;
				ImApp.getInstance().setSharedPrefValueString(GlobalConstrants.USER_FBID_KEY, fbid);

				HashMap<String, String> result = WebApiUtility.GetFBList(apiKey, fbid, FacebookLogin.friendIds());
				nResCode = codeOf(result);
				if (nResCode != 0)
					return nResCode;
				try {
					// Each entry gives id, decrypted username, fbid and isFriend ("1" means true).
					// A missing field or a decrypt error ends parsing with -1. Entries parsed
					// before the failure are still shown.
					JSONArray array = new JSONArray(result.get("list"));
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						PicFriendItem item = new PicFriendItem();
						item.id = o.getString("id");
						item.username = EncDecDes.getInstance().decrypt(o.getString("username"));
						item.fbid = o.getString("fbid");
						item.isFriend = "1".equals(o.optString("isfriend"));
						list.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer nResCode) {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.hide();
				if (nResCode != 0)
					showResultError(nResCode);
				// The list is replaced even after an error, so a failed load clears the earlier
				// rows and shows txtEmpty when nothing was parsed.
				friendsData.clear();
				friendsData.addAll(list);
				mFriendsAdapter.notifyDataSetChanged();
				txtEmpty.setVisibility(friendsData.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	/**
	 * Adds (AddFriendByFacebook, then the contact row and roster) or removes (RemoveFriend and the
	 * roster entry) the friend. Before the chat sign-in of the sign-up there is no connection: the
	 * friend list loaded after it brings the contact.
	 */
	private void changeFriend(final PicFriendItem friend) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected void onPreExecute() {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.show();
			}

			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				// The row's current state picks the call: a friend is removed by app id, and a
				// non-friend is added by Facebook id.
				return friend.isFriend ? WebApiUtility.RemoveFriend(apiKey, friend.id)
						: WebApiUtility.AddFriendByFacebook(apiKey, friend.fbid);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				if (mProgressDialog != null && !isFinishing())
					mProgressDialog.hide();
				int nResCode = codeOf(result);
				if (nResCode != 0) {
					showResultError(nResCode);
					return;
				}

				// Both ids come from preferences and default to -1 when missing.
				long providerId = mPref.getLong("PicaProviderID", -1);
				long accountId = mPref.getLong("PicaAccountID", -1);
				IImConnection conn = ImApp.getInstance().getConnection(providerId);
				try {
					// With no connection or contact manager, only the server call takes effect,
					// and the row still flips below.
					IContactListManager contactMgr = conn == null ? null : conn.getContactListManager();
					if (contactMgr != null) {
						if (friend.isFriend) {
							// The address is <app id>@server_domain. A nonzero return counts as
							// failure and leaves the row unchanged.
							if (contactMgr.removeContact(friend.id + "@" + GlobalConstrants.server_domain) != 0) {
								showResultError(-1);
								return;
							}
						} else {
							PicFriendItem item = new PicFriendItem();
							// The new contact is built from the server response, not from the
							// tapped row.
							item.id = result.get("uid");
							item.username = result.get("username");
							item.fbid = result.get("fbid");
							// The local contact row is written before the roster add. If that
							// write fails, neither the roster add nor the flip happens.
							if (!DatabaseUtils.insertPicFriend(item, providerId, accountId)) {
								showResultError(-1);
								return;
							}
							contactMgr.addContact(new Contact(new XmppAddress(item.id + "@" + GlobalConstrants.server_domain), item.username));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					showResultError(-1);
					return;
				}
				// The flip happens only after every step has succeeded, so the next tap sends the
				// opposite call.
				friend.isFriend = !friend.isFriend;
				mFriendsAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private class FriendsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return friendsData.size();
		}

		@Override
		public PicFriendItem getItem(int position) {
			return friendsData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, since rows carry no stable numeric key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView as a FindFriendView. This relies on every row being inflated from
			// find_friend_view.
			FindFriendView view = convertView != null ? (FindFriendView) convertView
					: (FindFriendView) getLayoutInflater().inflate(R.layout.find_friend_view, parent, false);
			PicFriendItem item = friendsData.get(position);
			view.bind(item.username, item.id, item.fbid, null, null, item.isFriend);
			return view;
		}
	}
}
