/*
 * Lists the phone's contacts and lets the user add or remove each one as a friend by phone number,
 * then signs in to the chat account and moves on to the map screen. On start, a background task
 * reads the device contacts and requests the friend list from WebApiUtility. It then marks rows
 * whose number matches an entry in ImApp's mPicFriendList. Tapping a row calls the web API to add
 * or remove that number; on success it also updates the chat roster when a connection exists. The
 * continue button runs doSignIn, whose result arrives in the SignInHelper listener, and once
 * logged in it reloads the friend list and opens MapActivity. A single progress dialog is shown
 * and hidden around each of these tasks.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.ImPluginHelper;
import com.briteno.pictalk.app.NotificationCenter;
import com.briteno.pictalk.app.SignInHelper;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.engine.Contact;
import com.briteno.pictalk.app.im.plugin.xmpp.XmppAddress;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.PhoneContact;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.PicFriendItem;
import com.briteno.pictalk.views.FindFriendView;

import java.util.HashMap;
import java.util.List;

public class InviteContactFriendsActivity extends BaseActivity {

    ListView lvFriends;
    
    FriendsAdapter mFriendsAdapter;
    
    /**
     * Null until loadContacts finishes. The adapter treats null as an empty list, and the click
     * handler catches the failure, so taps before loading do nothing.
     */
    List<PhoneContact> friendsData = null;
    
    ProgressDialog mProgressDialog;
    
    TextView btnContinue;
    
    /**
     * uid becomes the chat account's username. apiKey is both the web API key and the account
     * password in doSignIn.
     */
    String apiKey, uid;
    
    /**
     * Filled by doSignIn and also saved in mPref as PicaProviderID and PicaAccountID, which the
     * add and remove tasks read back to find the connection.
     */
    private long mProviderId = 0;
    private long mAccountId = 0;
    /**
     * Never reassigned in this class, so the settings block in doSignIn runs on every sign-in and
     * stores port 0.
     */
    private int mPort = 0;
    
    /**
     * Set on the first LOGGED_IN state after doSignIn clears it, so repeated LOGGED_IN callbacks
     * start loadPicFriends only once.
     */
    private boolean isLoggedIn = false;
    
    private Uri mAccountUri;
    
    private SignInHelper mSignInHelper;
    
    private ImPluginHelper helper = ImPluginHelper.getInstance(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
        uid = ImApp.getInstance().getSharedPrefValueString("user_id");
        // A blank key or missing user id leaves nothing to call the web API with, so the screen
        // closes before any view is set up.
        if (apiKey == null || apiKey.trim().length() == 0 || uid == null) {
            
            finish();
            
            return;
        }
        
        setContentView(R.layout.invite_contactfriends_activity);
        
        btnContinue = (TextView) findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments are in username and password order: the user id is the account name
                // and the API key is the password.
                doSignIn(uid, apiKey);
            }
        });
        int step = ImApp.getInstance().getSharedPrefValueInt("save_step_key");
        // showMapActivity stores STEP_MAIN, so once that step is reached the sign-in button is
        // hidden on later visits.
        if (step == GlobalConstrants.STEP_MAIN) {
            btnContinue.setVisibility(View.GONE);
        }
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.Find_Contact_Friends));
        
        lvFriends = (ListView) findViewById(R.id.listFriends);
        
        mFriendsAdapter = new FriendsAdapter(this);
        lvFriends.setAdapter(mFriendsAdapter);
        
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhoneContact contact = null;
                try {
                    // Before loadContacts finishes, friendsData is null. The exception is caught
                    // and the tap is ignored.
                    contact = friendsData.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (contact != null) {
                    // The row's state decides the request: a non-friend is added by phone, and a
                    // friend is removed by its picuid.
                    if (!contact.isFriend) {
                        doAddFriendByPhone(contact);
                    } else {
                        removeFriend(contact);
                    }
                }
            }
        });
        
        mProgressDialog = new ProgressDialog(this);
        // The dialog can't be cancelled, so the user can't leave a request half done. Each task
        // hides it again in onPostExecute.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.please_wait_momment));
        
        mSignInHelper = new SignInHelper(this);
        SignInHelper.SignInListener signInListener = new SignInHelper.SignInListener() {
            @Override
            public void connectedToService() {
            }

            @Override
            public void stateChanged(int state, long accountID) {
                if (state == IImConnection.LOGGED_IN) {
                    if (isLoggedIn) {
                        return;
                    } else {
                        isLoggedIn = true;
                    }
                    
                    // An existing connection for the provider is reused; otherwise one is created.
                    // An exception from createConnection is treated like having no connection.
                    IImConnection conn = ((ImApp) getApplication()).getConnection(mProviderId);
                    
                    if (conn == null) {
                        try {
                            conn =((ImApp) getApplication()).createConnection(mProviderId, accountID);
                        } catch (Exception e) {
                        }
                    }
                    
                    if (conn == null) {
                        if (mProgressDialog != null && !isFinishing()) {
                            mProgressDialog.hide();
                        }
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                    } else {
                        // Saved again so the add and remove tasks later find this connection by
                        // the same provider id.
                        mPref.putLong("PicaAccountID", mAccountId);
                        mPref.putLong("PicaProviderID", mProviderId);
                        loadPicFriends();
                    }
                } else if (state == IImConnection.DISCONNECTED) {
                    // A disconnect ends the attempt: the dialog is hidden and a failure toast is
                    // shown, while isLoggedIn keeps its value.
                    try {
                        if (mProgressDialog != null && !isFinishing()) {
                            mProgressDialog.hide();
                        }
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                    } catch (Exception e) {
                    }
                }
            }
        };
        mSignInHelper.setSignInListener(signInListener);
        
        // Runs on every creation, whether or not the user later signs in.
        loadContacts();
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
        
        switch (id) {
            case android.R.id.home:
                // Up acts as back: the screen closes without signing in.
                finish();
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void showSMSActivity(PhoneContact contact) {
        // The number goes into both the smsto URI and the address extra, with the invite text as
        // the message body.
        Uri smsUri = Uri.parse("smsto:" + contact.phoneNumber);
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
        smsIntent.putExtra("address", contact.phoneNumber);
        smsIntent.putExtra("sms_body", r.getString(R.string.conatct_invite_msg));
        smsIntent.setType("vnd.android-dir/mms-sms");
        try {
            // A failure to start, for example when no messaging app handles the intent, is printed
            // and otherwise ignored.
            startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void doAddFriendByPhone(final PhoneContact phoneContact) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.AddFriendByPhone(apiKey, phoneContact.phoneNumber);
            }
            
            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.hide();
                }
                
                if (result == null) {
                    GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    // Stays -1 if the code is missing or not a number, since Integer.valueOf
                    // throws on null, so such a reply falls through to the failure toast.
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    // Code -800 shows the network error and code 4 opens the SMS invite for this
                    // contact. Any other nonzero code is a failure, and 0 continues below.
                    if (nResCode == -800) {
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.network_error, false);
                    } else if (nResCode == 4) {
                        showSMSActivity(phoneContact);
                    } else if (nResCode != 0) {
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                    } else {
                        // This local uid is the added friend's id from the reply. It hides the
                        // activity's uid field within this block.
                        String uid = result.get("uid");
                        // removeFriend sends this id
                        phoneContact.picuid = uid;
                        String username = result.get("username");
                        String fbid = result.get("fbid");
                        String phone = result.get("phone");
                        
                        int res = 0;
                        // These are the ids saved by doSignIn or by the sign-in listener, and they
                        // select the connection to update.
                        long providerId = mPref.getLong("PicaProviderID", -1);
                        long accountId = mPref.getLong("PicaAccountID", -1);
                        IImConnection conn = ImApp.getInstance().getConnection(providerId);
                        // With a connection, the row is marked only after the friend is stored and
                        // added to the roster as uid@server_domain. A false insert or a null
                        // manager leaves res at 0, so the failure toast is shown.
                        if (conn != null) {
                            try {
                                IContactListManager contactMgr = conn.getContactListManager();
                                if (contactMgr != null) {
                                    PicFriendItem item = new PicFriendItem();
                                    item.id = uid;
                                    item.username = username;
                                    item.fbid = fbid;
                                    item.phone = phone;
                                    
                                    if (DatabaseUtils.insertPicFriend(item, providerId, accountId)) {
                                        Contact contact = new Contact(new XmppAddress(uid + "@" + GlobalConstrants.server_domain), username);
                                        contactMgr.addContact(contact);
                                        
                                        mFriendsAdapter.updateItem(phoneContact.phoneNumber, true);
                                        res = 1;
                                    } 
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no connection, as before sign-in, only the row is marked and
                            // the roster is not touched.
                            mFriendsAdapter.updateItem(phoneContact.phoneNumber, true);
                            res = 1;
                        }
                        
                        if (res == 0) {
                            GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                        }
                    }
                }
            }
        }.execute();
    }
    
    private void removeFriend(final PhoneContact phoneContact) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                // Sends the picuid set either by the merge in updateContactListWithPicList or by a
                // successful add.
                return WebApiUtility.RemoveFriend(apiKey, phoneContact.picuid);
            }
            
            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.hide();
                }
                
                if (result == null) {
                    GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (nResCode == -800) {
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.network_error, false);
                    } else if (nResCode != 0) {
                        GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                    } else {
                        // With a connection, removal counts as done only when removeContact returns 0;
                        // without one (before the chat sign-in) the row is marked as not a friend, as
                        // adding does.
                        int res = -1;
                        long providerId = mPref.getLong("PicaProviderID", -1);
                        IImConnection conn = ImApp.getInstance().getConnection(providerId);
                        if (conn != null) {
                            try {
                                IContactListManager contactListMgr = conn.getContactListManager();
                                if (contactListMgr != null) {
                                    // removeContact reports success as 0. Any other value keeps
                                    // res at -1 and leaves the row marked as a friend.
                                    if (contactListMgr.removeContact(phoneContact.picuid + "@" + GlobalConstrants.server_domain) == 0) {
                                        res = 0;
                                        mFriendsAdapter.updateItem(phoneContact.phoneNumber, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mFriendsAdapter.updateItem(phoneContact.phoneNumber, false);
                            res = 0;
                        }
                        
                        if (res == -1) {
                            GlobalFunc.showToast(InviteContactFriendsActivity.this, R.string.alert_operation_failed, false);
                        }
                    }
                }
            }
        }.execute();
    }
    
    private void loadContacts() {
        new AsyncTask<Void, Void, Void>() {
            // read in the background, handed to the adapter on the UI thread
            List<PhoneContact> contacts;

            @Override
            protected void onPreExecute() {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver cr = getContentResolver();
                // Both the contact read and the friend-list request run off the UI thread. The
                // merge in onPostExecute reads ImApp's mPicFriendList, not a value returned here.
                contacts = GlobalFunc.readPhoneContacts(cr);
                
                WebApiUtility.getPicFriendList(apiKey, false);
                
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.hide();
                }

                // The list the adapter reads is replaced and marked here, before it is told to
                // refresh.
                friendsData = contacts;
                updateContactListWithPicList();
                mFriendsAdapter.notifyDataSetChanged();
            }
        }.execute();
    }
    
    /**
     * Marks each phone contact whose number string equals a friend's phone in ImApp's
     * mPicFriendList, and copies the friend's id into picuid. For each friend, only the first
     * matching row is marked. For example, with friends ["555"] and rows A "111", B "555", C
     * "555", B becomes a friend and C does not, whereas updateItem marks both. Requires
     * friendsData to be set; the cost is friends times rows.
     */
    private void updateContactListWithPicList() {
        if (ImApp.getInstance().mPicFriendList != null) {
            int nCount = ImApp.getInstance().mPicFriendList.size();
            for (int i = 0; i < nCount; i++) {
                PicFriendItem item = ImApp.getInstance().mPicFriendList.get(i);
                int nIndex = -1;
                for (int j = 0; j < friendsData.size(); j++) {
                    PhoneContact phoneItem = friendsData.get(j);
                    if (phoneItem.phoneNumber.equals(item.phone)) {
                        phoneItem.picuid = item.id;
                        nIndex = j;
                        break;
                    }
                }
                if (nIndex > -1) {
                    friendsData.get(nIndex).isFriend = true;
                }
            }
        }
    }
    
    private void doSignIn(String username, String password) {
        // Cleared so the listener acts on the next LOGGED_IN from this attempt.
        isLoggedIn = false;
        
        ImApp.getInstance().resetProviderSettings();
        
        mProviderId = mPref.getLong("PicaProviderID", -1);

        // A missing id reads as -1, so a new provider is created from the first provider name and
        // its id is saved.
        if (mProviderId < 1) {
            mProviderId = helper.createAdditionalProvider(helper.getProviderNames().get(0));
            mPref.putLong("PicaProviderID", mProviderId);
        }
        
        if (0 == mPort) {
            try {
                ContentResolver cr = getContentResolver();
                // Loads this provider's name/value settings rows and rewrites them for the server
                // domain. The map is closed right after because it is opened without live updates.
                Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {
                        "name", "value"
                }, "provider=?", new String[] {
                        Long.toString(mProviderId)
                }, null);
                Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr,
                        mProviderId, false /* don't keep updated */, null /* no handler */);
                
                settingsForDomain(GlobalConstrants.server_domain, mPort, settings);
                settings.close();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // A result below 1 means no account row was written, and the screen closes without signing
        // in.
        mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId, username, password);

        if (mAccountId < 1)
            finish();
        else {

            mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

            if (mProgressDialog != null && !isFinishing()) {
                mProgressDialog.show();
            }
            
            // Saved before signing in so the listener and the add and remove tasks use this
            // account.
            mPref.putLong("PicaAccountID", mAccountId);

            // Depends on mAccountUri, which is set just above.
            setAccountKeepSignedIn(true);
            mSignInHelper.activateAccount(mProviderId, mAccountId);

            // The outcome arrives later through the listener's stateChanged, which either shows a
            // failure or goes on to loadPicFriends.
            mSignInHelper.signIn(password, mProviderId, mAccountId, true);
        }
    }
    
    /**
     * With Tor, DNS SRV lookup is turned off and an empty server falls back to the domain. Without
     * Tor, an empty server turns SRV lookup on and is stored as an empty string, while a server
     * already set keeps its value and SRV flag. In both cases TLS is required with certificate
     * checks and plain auth is refused, and requery then reloads the values.
     */
    private void settingsForDomain(String domain, int port, Imps.ProviderSettings.QueryMap settings) {
        settings.setDomain(domain);
        settings.setPort(port);
        if (settings.getUseTor()) {
            settings.setDoDnsSrv(false);
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                settings.setServer(domain);
            }
        } else {
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                settings.setDoDnsSrv(true);
                settings.setServer("");
            }
        }

        settings.setRequireTls(true);
        settings.setTlsCertVerify(true);
        settings.setAllowPlainAuth(false);
        settings.requery();
    }
    
    /**
     * Writes keep_signed_in as 1 or 0 on the account row. mAccountUri must already be set by
     * doSignIn.
     */
    private void setAccountKeepSignedIn(boolean rememberPass) {
        ContentValues values = new ContentValues(1);
        values.put("keep_signed_in", rememberPass ? 1 : 0);

        getContentResolver().update(mAccountUri, values, null, null);
    }
    
    private void loadPicFriends() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (mProgressDialog != null && !isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The key is read from preferences again instead of using the field. If it is
                // null, the request is skipped but the map still opens.
                String apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");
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
                
                // Opens the map whatever the friend-list request returned.
                showMapActivity();
            }
        }.execute();
    }
    
    private void showMapActivity() {
        // Storing STEP_MAIN hides the continue button the next time this screen opens.
        ImApp.getInstance().setSharedPrefValueInt("save_step_key", GlobalConstrants.STEP_MAIN);
        
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("callFrom", "pictureList");
        startActivity(intent);
        // Closes the launcher and every sign-up screen under this one.
        NotificationCenter.getInstance().postNotificationName(80000, 0);
        finish();
    }
    
    /**
     * Shows the activity's friendsData directly, so any change to that list needs
     * notifyDataSetChanged. The context argument is not kept.
     */
    private class FriendsAdapter extends BaseAdapter {
        public FriendsAdapter (Context context) {

        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view can be bound before loadContacts
            // finishes.
            return (friendsData == null) ? 0 : friendsData.size();
        }

        @Override
        public Object getItem(int position) {
            return (friendsData == null) ? null : friendsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids shift when rows are removed.
            return position;
        }
        
        public void removeItem(String phoneNumber) {
            // walk backwards so removals don't shift the entries still to be checked
            for (int i = friendsData.size() - 1; i >= 0; i--) {
                PhoneContact contact = friendsData.get(i);
                if (contact != null && contact.phoneNumber != null) {
                    if (contact.phoneNumber.equals(phoneNumber)) {
                        friendsData.remove(i);
                    }
                }
            }
            notifyDataSetChanged();
        }
        
        /**
         * Sets the flag on every row with this number, so duplicate entries of one number change
         * together. friendsData must not be null when this is called.
         */
        public void updateItem(String phoneNumber, boolean isFriend) {
            int nCount = friendsData.size();
            for (int i = 0; i < nCount; i++) {
                PhoneContact contact = friendsData.get(i);
                if (contact != null && contact.phoneNumber != null) {
                    if (contact.phoneNumber.equals(phoneNumber)) {
                        contact.isFriend = isFriend;
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FindFriendView v = null;
            
            if (convertView != null) {
                // Recycled views are cast back to FindFriendView, the root that find_friend_view
                // inflates to.
                v = (FindFriendView) convertView;
            } else {
                v = (FindFriendView) getLayoutInflater().inflate(R.layout.find_friend_view, parent, false);
            }
            
            PhoneContact item = null;
            try {
                if (friendsData != null && friendsData.size() > 0) {
                    item = friendsData.get(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When no item is found, the view is returned without binding and keeps whatever it
            // last showed.
            if (item != null) {
                // Binds the nickname, number, contact id and friend flag; the second and third
                // arguments are passed as null.
                v.bind(item.nickName, null, null, item.phoneNumber, item.id, item.isFriend);
            }
            
            return v;
        }
        
    }
}
