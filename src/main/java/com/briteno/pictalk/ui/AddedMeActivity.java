/*
 * Shows the users returned by the server's can-be-friend call and lets the user add or remove each
 * one by tapping its row. onCreate needs a stored api key; it wires the list to FriendsAdapter and
 * starts loadAddedMeFriends, whose background task parses the JSON list and hands each decrypted
 * PicFriendItem to the UI thread through publishProgress. A tap runs removeFriend or doAddFriend
 * depending on the row's isFriend flag; each calls the web API in the background, then on the UI
 * thread changes the contact list of the connection for the stored provider id and flips the row
 * through updateItem. The tasks share friendsData, the adapter, apikey and one progress dialog.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.EncDecDes;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
import com.briteno.pictalk.views.FindFriendView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddedMeActivity extends BaseActivity {

	TextView txtEmpty;
	ListView lvFriends;
	/**
	 * Session key read in onCreate and passed to every web call; when it is null the activity
	 * finishes before any view is set up.
	 */
	String apikey;
	ProgressBar progressLoading;
	ProgressDialog mProgressDialog;
	
	/**
	 * Rows of the list; onProgressUpdate and updateItem change it only on the UI thread, and the
	 * adapter reads this field directly rather than holding a copy.
	 */
	List<PicFriendItem> friendsData = new ArrayList<PicFriendItem>();
	FriendsAdapter mFriendsAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
        
        actionbar.setTitle(getString(R.string.Added_Me));
		
		setContentView(R.layout.added_me_activity);
		
		apikey = ImApp.getInstance().getSharedPrefValueString("api_key");
		if (apikey == null)
		{
			finish();
			return;
		}
		
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		lvFriends = (ListView) findViewById(R.id.lvFriends);
		// ListView itself shows or hides this view as the adapter's count moves to or from zero.
		lvFriends.setEmptyView(txtEmpty);
		mFriendsAdapter = new FriendsAdapter(this);
		lvFriends.setAdapter(mFriendsAdapter);
		
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				PicFriendItem friendItem = mFriendsAdapter.getItem(position);
				// The flag decides the action: a current friend is removed and anyone else is
				// added; the flag changes only after both the server and the contact list succeed.
				if (friendItem.isFriend)
				{
					removeFriend(friendItem);
				}
				else
				{
					doAddFriend(friendItem);
				}
			}
		});
		
		progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
		
		// One dialog is shared by the add and remove tasks, and it cannot be cancelled, so it
		// blocks further taps while a request is in flight.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.please_wait_momment));
		
		loadAddedMeFriends();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is only hidden after a request, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		switch(id)
		{
			case android.R.id.home:
			{
				finish();
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void loadAddedMeFriends()
	{
		new AsyncTask<Void, PicFriendItem, Boolean>()
		{
			protected void onPreExecute() 
			{
				// The activity may already be finishing when the task starts, so the views are
				// left untouched in that case.
				if( progressLoading != null && !isFinishing())
				{
					progressLoading.setVisibility(View.VISIBLE);
					txtEmpty.setVisibility(View.GONE);
				}
			};
			
			@Override 
			protected Boolean doInBackground(Void... params) 
			{
				// Runs off the UI thread; a null map means no usable response and is reported as
				// failure.
				HashMap<String, String> result = WebApiUtility.GetCanbeFriendList(apikey);
				if (result == null)
					return false;
				
				String resCode = result.get("code");
				// A missing or non-numeric code leaves -1, because Integer.valueOf throws, so the
				// checks below treat the response as a failure.
				int nResCode = -1;
				try 
				{
					nResCode = Integer.valueOf(resCode);	
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				if( nResCode == -800 )
				{
					//Network is not connected
					return false;
				}
				if( nResCode != 0 )
				{
					return false;
				}
				
				String friendList = result.get("list");
				// An absent list counts as success with no rows, so the empty view appears instead
				// of an error toast.
				if (friendList == null)
					return true;
				
				try 
				{
					JSONArray array = new JSONArray(friendList);
					if( array != null )
					{
						JSONObject jsonObject = null;
						for( int i = 0; i < array.length(); i ++ )
						{
							jsonObject = array.getJSONObject(i);
							if( jsonObject == null )
								continue;
							
							// Each field is read on its own because getString throws JSONException
							// for a missing key; a missing field then leaves only its variable
							// null instead of dropping the whole object.
							String id = null;
							try {
								id = jsonObject.getString("id");
							} catch (Exception e) {
								e.printStackTrace();
							}
							String username = null;
							try {
								username = jsonObject.getString("username");
							} catch (Exception e) {
								e.printStackTrace();
							}
							String created = null;
							try {
								created = jsonObject.getString("created");
							} catch (Exception e) {
								e.printStackTrace();
							}
							String location = null;
							try {
								location = jsonObject.getString("location");
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Only id and username are required; for example an object with just
							// id and username still becomes a row with created and location unset,
							// while one lacking id is skipped.
							if(id != null && username != null )
							{
								PicFriendItem item = new PicFriendItem();
								
								item.id = id;
								item.username = EncDecDes.getInstance().decrypt(username);
								
								if( created != null )
								{
									item.created = EncDecDes.getInstance().decrypt(created);
								}
								if( location != null )
								{
									item.location = EncDecDes.getInstance().decrypt(location);
								}
								
								// The item goes to onProgressUpdate on the UI thread, so
								// friendsData is never changed from this background thread.
								publishProgress(item);
							}
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					// A malformed list stops parsing, but items already published stay in the
					// adapter even though the result is failure.
					return false;
				}
				
				return true;
			};
			
			@Override
			protected void onPostExecute(Boolean result) {
				
				if( progressLoading != null && !isFinishing())
				{
					progressLoading.setVisibility(View.GONE);
					txtEmpty.setVisibility(View.VISIBLE);
				}
				
				if(result == true)
				{
					// Rows were added through addItem without notifying, so this single call
					// refreshes the list once for the whole batch.
					mFriendsAdapter.notifyDataSetChanged();
				}
				else
				{
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
				}
			}
			
			@Override
			protected void onProgressUpdate(PicFriendItem... values) 
			{
				// publishProgress is called with one item at a time, so only values[0] is used.
				mFriendsAdapter.addItem(values[0]);
			}
		}.execute();
	}
	
	private void removeFriend( final PicFriendItem friendItem )
	{
		new AsyncTask<Void, Void, HashMap<String, String>>() 
		{
			@Override
			protected void onPreExecute() {
				
				if( mProgressDialog != null && !AddedMeActivity.this.isFinishing())
				{
					mProgressDialog.show();
				}
			}
			
			@Override
			protected HashMap<String, String> doInBackground(Void... params) 
			{
				// The server is changed first; the local contact list is touched only if this call
				// reports code 0.
				return WebApiUtility.RemoveFriend(apikey, friendItem.id);
			}
			
			@Override
			protected void onPostExecute(HashMap<String, String> result) {
				
				if( mProgressDialog != null && !AddedMeActivity.this.isFinishing())
				{
					mProgressDialog.hide();
				}
				
				if( result == null )
				{
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				
				String resCode = result.get("code");
				int nResCode = -1;
				try {
					nResCode = Integer.valueOf(resCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (nResCode == -800) {
					// must be connected network
					GlobalFunc.showToast(AddedMeActivity.this, R.string.network_error, false);
					return;
				}
				if (nResCode != 0) {
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				
				
				boolean res = false;
				
				// The provider id falls back to -1 when unset; if getConnection gives no
				// connection, the code ends in the failure toast.
				long mProviderId = mPref.getLong("PicaProviderID", -1);

				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				
				if (conn != null) 
				{
					try
					{
						IContactListManager contactMgr = conn.getContactListManager();
						if (contactMgr != null)
						{
							// The address is the server user id joined to the XMPP domain;
							// removeContact returning 0 counts as success, and only then is the
							// row's flag cleared.
							String friendAddress = friendItem.id + "@" + GlobalConstrants.server_domain;
							if( contactMgr.removeContact(friendAddress) == 0 )
							{
								res = true;
								mFriendsAdapter.updateItem(friendItem.id, false);
							}
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				
				
				// res is still false when the server removed the friend but the local contact list
				// was not changed or no connection was available.
				if( res == false )
				{
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
				}
			}
		}.execute();
	}
	
	private void doAddFriend( final PicFriendItem friendItem )
	{
		new AsyncTask<Void, Void, HashMap<String, String>>()
		{
			@Override
			protected void onPreExecute() 
			{
				
				if( mProgressDialog != null && !AddedMeActivity.this.isFinishing())
				{
					mProgressDialog.show();
				}
			};
			
			@Override
			protected HashMap<String, String> doInBackground(Void... params) 
			{
				// Follows the same pattern as removeFriend, but a successful response also carries
				// uid, username, fbid and phone for the new friend.
				return WebApiUtility.AddFriend(apikey, friendItem.id);
			}
			
			@Override
            protected void onPostExecute(HashMap<String, String> result) 
			{
				if( mProgressDialog != null && !AddedMeActivity.this.isFinishing())
				{
					mProgressDialog.hide();
				}
				
				if( result == null )
				{
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				
				String resCode = result.get("code");
				int nResCode = -1;
				try {
					nResCode = Integer.valueOf(resCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (nResCode == -800) {
					// must be connected network
					GlobalFunc.showToast(AddedMeActivity.this, R.string.network_error, false);
					return;
				}
				if (nResCode != 0) {
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				
				// The row is later matched by this returned uid, not by friendItem.id, so the two
				// must agree for the row to flip to added.
				String uid = result.get("uid");
				String username = result.get("username");
				String fbid = result.get("fbid");
				String phone = result.get("phone");
				
				long mProviderId = mPref.getLong("PicaProviderID", -1);
				long mAccountId = mPref.getLong("PicaAccountID", -1);
				
				boolean res = false;
				
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				
				if (conn != null) 
				{
					try
					{
						IContactListManager contactMgr = conn.getContactListManager();
						if (contactMgr != null)
						{
							PicFriendItem item = new PicFriendItem();
							item.id = uid;
							item.username = username;
							item.fbid = fbid;
							item.phone = phone;
							
							// insertPicFriend must report true before the XMPP contact is added
							// and the row is updated.
							if( DatabaseUtils.insertPicFriend(item, mProviderId, mAccountId) == true )
							{
								Contact contact = new Contact(
										new XmppAddress(uid + "@"+ GlobalConstrants.server_domain ), 
										username);
								

								// The result of addContact is not checked, so any call that does
								// not throw counts as success.
								contactMgr.addContact(contact);
								
								mFriendsAdapter.updateItem(uid, true);
								res = true;
							}
						}
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
				
				if( res == false )
				{
					GlobalFunc.showToast(AddedMeActivity.this, R.string.alert_operation_failed, false);
				}
            };
		}.execute();
	}
	
	/**
	 * Adapter over the activity's friendsData; it keeps no state of its own and ignores the
	 * context argument.
	 */
	private class FriendsAdapter extends BaseAdapter {
		
		public FriendsAdapter(Context context) {
		}
		
		public int getCount() {
			return friendsData == null ? 0 : friendsData.size();
		}
		
		public PicFriendItem getItem(int position) {
			// position must lie within friendsData, or get throws IndexOutOfBoundsException.
			return friendsData == null ? null : friendsData.get(position);
		}
		
		public long getItemId(int position) {
			// Row ids are list positions, so an item's id changes if rows are inserted ahead of
			// it.
			return position;
		}
		
		public void addItem( PicFriendItem item )
		{
			friendsData.add(item);
		}
		
		/**
		 * Sets the flag on every item whose id matches, so duplicates change together; a null id
		 * matches nothing, and the list is refreshed even when nothing matched.
		 */
		public void updateItem(String id, boolean bIsFriend )
		{
			int nCount = friendsData.size();
			for( int i = 0; i < nCount; i ++ )
			{
				PicFriendItem friendItem = friendsData.get(i);
				if(friendItem != null )
				{
					if( friendItem.id != null && friendItem.id.equals(id))
					{
						friendItem.isFriend = bIsFriend;
					}
				}
			}
			
			this.notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FindFriendView view;
			// A recycled row is reused directly; find_friend_view must inflate to FindFriendView,
			// or the cast fails.
			if (convertView != null) {
				view = (FindFriendView) convertView;
				
			} else {
				view = (FindFriendView) getLayoutInflater().inflate(
						R.layout.find_friend_view, parent, false);
			}
			
			PicFriendItem item = null;
			try 
			{
				if (friendsData != null && friendsData.size() > 0)
				{
					item = friendsData.get(position);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// If the lookup fails, the view is returned without a new bind.
			if( item != null )
			{
				// isFriend is passed along, so a row flipped by updateItem shows its new state
				// after the next refresh.
				view.bind(item.username, item.id, item.fbid, null, null, item.isFriend );
			}
			
			return view;
		}
	}
}
