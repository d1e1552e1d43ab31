/*
 * Looks up one user by name or id through a web API, then lets the user add or remove that user as
 * a friend by tapping the result row. The action bar search view opens already expanded.
 * Submitting, either from the keyboard or from the confirm item, runs FindTask, which clears the
 * list and queries the server. It then adds at most one PicFriendItem, marked as a friend when its
 * id appears in the app's friend list. Tapping the row starts doAddFriend or removeFriend, each a
 * one-off AsyncTask that calls the server and, on code 0, updates the IM contact list and flips
 * the row's isFriend flag. All of these tasks share mProgressDlg and the api key read in onCreate.
 */
package com.briteno.pictalk.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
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

public class AddbyUsernameActivity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener{

    ListView        mListView;
    TextView        mEmptyView;
    /**
     * Holds the most recent search, so that a new search or a cancel of the dialog can stop it.
     */
    FindTask        mFindTask;
    FindFriendAdapter mFindFriendAdapter;
    /**
     * One dialog is reused by search, add and remove, and its message is reset before each show.
     */
    ProgressDialog  mProgressDlg;

    SearchView searchView;
    MenuItem mSearchMenuItem;
    /**
     * This item is visible only while the query text is non-empty, and it submits that text the
     * same way the keyboard does.
     */
    MenuItem searchConfirmItem;

    /**
     * Read once in onCreate and passed to every server call.
     */
    String apikey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addbyusername_activity);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.search_by_username));

        apikey = ImApp.getInstance().getSharedPrefValueString("api_key");
        // With no stored key the activity finishes, and the list, adapter and dialog stay null.
        // This is why onDestroy checks the dialog for null.
        if (apikey == null)
        {
            finish();
        } else {
            mListView = (ListView)findViewById(R.id.listView);
            mEmptyView = (TextView)findViewById(R.id.emptyView);
            // The empty view shows the input prompt whenever the adapter has no rows, including
            // just after a search clears them.
            mListView.setEmptyView(mEmptyView);
            mEmptyView.setText(getResources().getString(R.string.str_input_user_id_search));

            mFindFriendAdapter = new FindFriendAdapter(this);
            mListView.setAdapter(mFindFriendAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PicFriendItem item = (PicFriendItem)mFindFriendAdapter.getItem(position);
                    // The row acts as a toggle: tapping a non-friend adds them and tapping a
                    // friend removes them. Either way the row's flag changes only after the server
                    // and the contact list both succeed.
                    if (!item.isFriend)
                        AddbyUsernameActivity.this.doAddFriend(item.id);
                    else
                        AddbyUsernameActivity.this.removeFriend(item.id);
                }
            });

            mProgressDlg = new ProgressDialog(AddbyUsernameActivity.this);
            // The dialog starts non-cancelable. startFindFriendsByNameOrId makes it cancelable
            // when a search begins, and because the dialog is reused it stays cancelable for later
            // adds and removes.
            mProgressDlg.setCancelable(false);
            mProgressDlg.setCanceledOnTouchOutside(false);
            mProgressDlg.setMessage(getString(R.string.frined_find_by_id_or_name_finding_friends));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the action bar's themed context so the search view takes the action bar's styling
        // instead of the activity's.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);

        // Looks up ActionBarSherlock's inner text field so its text and hint can be recolored. It
        // is final because the confirm item's click listener reads its text later.
        final AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.white));
        searchText.setTextColor(getResources().getColor(R.color.white));

        View searchPlate = searchView.findViewById(R.id.abs__search_plate);
        // The plate lookup may find nothing, so its background is replaced only when it exists.
        if (searchPlate != null)
            searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);

        mSearchMenuItem = menu.add(R.string.action_search);
        mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);

        // COLLAPSE_ACTION_VIEW lets the item fold back to its icon. Collapsing fires
        // onMenuItemActionCollapse below.
        mSearchMenuItem.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The home view's parent is taken as the action bar's view group, which the posted
                // runnable searches for the up indicator.
                final View view = findViewById(android.R.id.home);

                if (view != null) {
                    final ViewGroup actionBarView = (ViewGroup) view.getParent();

                    if (actionBarView != null) {
                        // Replace the up indicator with the back icon while the search view is expanded
                        actionBarView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Resolves the platform's up id at run time. If no such view
                                    // is found, upView is null and getParent throws, which the
                                    // catch below logs.
                                    final int upId = getResources().getIdentifier("android:id/up", null, null);
                                    View upView = actionBarView.findViewById(upId);
                                    ViewParent vp = upView.getParent();
                                    if (vp != null)
                                    {
                                        // Moves up to the up view's grandparent, then searches
                                        // each child group of it for a view with the up id and
                                        // swaps in the back icon on every ImageView it finds.
                                        vp = vp.getParent();

                                        if (vp != null && vp instanceof ViewGroup)
                                        {
                                            ViewGroup vg = (ViewGroup) vp;

                                            int len = vg.getChildCount();

                                            for (int ind = 0; ind < len; ind++)
                                            {
                                                View v = vg.getChildAt(ind);

                                                if (v instanceof ViewGroup)
                                                {
                                                    ViewGroup vg2 = (ViewGroup) v;
                                                    View back = vg2.findViewById(upId);
                                                    if (back != null && back instanceof ImageView)
                                                    {
                                                        ((ImageView) back).setImageResource(R.drawable.action_bar_back_icon);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("SearchMenuItem Expanded", "error=" + e.toString());
                                }
                            }
                        });

                    }
                }

                // Returning true allows the expansion to go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Hides the confirm item once the query field is closed. Since every submit
                // collapses the view, the item disappears after each search.
                searchConfirmItem.setVisible(false);
                return true;
            }
        });

        searchConfirmItem = menu.add(getResources().getString(R.string.confirm));
        searchConfirmItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Submits the field's current text. The item only shows while that text is
                // non-empty, so an empty query is not sent from here.
                AddbyUsernameActivity.this.onQueryTextSubmit(searchText.getText().toString());
                return false;
            }
        });
        // ALWAYS keeps the confirm item in the bar rather than the overflow menu whenever it is
        // visible.
        searchConfirmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchConfirmItem.setIcon(R.drawable.action_bar_search_icon);
        searchConfirmItem.setVisible(false);
        // Expands the search view as soon as the menu is built, which also runs the expand
        // listener and swaps in the back icon.
        mSearchMenuItem.expandActionView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        startFindFriendsByNameOrId(query);
        // Collapses after the search has started, so the collapse listener hides the confirm item
        // as well.
        mSearchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Shows the confirm item only when there is text to submit. For example, "a" shows it and
        // clearing back to "" hides it.
        if (newText != null && newText.length() > 0)
            searchConfirmItem.setVisible(true);
        else
            searchConfirmItem.setVisible(false);

        // Returning false leaves the search view's default handling of the text change in place.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Returning true marks suggestion clicks as handled, so the search view's own action for
        // them is skipped.
        return true;
    }

    public void startFindFriendsByNameOrId(String nameorid) {
        if (this == null)
            return;

        // Nothing is shown or started once the activity is finishing, since the dialog's window
        // would be going away.
        if (isFinishing())
            return;

        // When the server is not logged in, only a toast is shown and no task is started.
        if (!mApp.isServerLogined())
        {
            GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.network_error, false);
        } else {
            try {
                mProgressDlg.setMessage(getString(R.string.frined_find_by_id_or_name_finding_friends));
                mProgressDlg.show();

                // The dialog becomes cancelable only after it is shown. Backing out of it cancels
                // the search task that is running.
                mProgressDlg.setCancelable(true);
                mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mFindTask != null && !mFindTask.isCancelled()) {
                            mFindTask.cancel(true);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any earlier search that is still running is cancelled, so only the newest task
            // reaches onPostExecute. AsyncTask calls onCancelled instead of onPostExecute for a
            // cancelled task.
            if (mFindTask != null && !mFindTask.isCancelled()) {
                mFindTask.cancel(true);
            }

            // The old rows are cleared without notifying the list. The list view redraws when
            // addItem notifies.
            mFindFriendAdapter.removeAll();
            mFindTask = new FindTask();
            // The query string becomes params[0] in doInBackground.
            mFindTask.execute(nameorid);
        }
    }

    private class FindTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            // The return value of this call is discarded. It runs on the worker thread before the
            // lookup.
            WebApiUtility.getPicFriendList(apikey, true);
            // Returns the response map that onPostExecute reads by the keys "code", "uid" and
            // "username".
            return WebApiUtility.FindByUsername(params[0]);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);

            // Checks isShowing because onDestroy may already have dismissed the dialog.
            if (mProgressDlg.isShowing())
                mProgressDlg.dismiss();

            // A null map means the call produced no response to read.
            if (result == null) {
                GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
            } else {
                String resCode = result.get("code");
                // Starts at -1 so that a missing or non-numeric code falls through to the final
                // else. For example, a code of "abc" throws during parsing, nResCode stays -1, and
                // the failure toast is shown.
                int nResCode = -1;
                try {
                    nResCode = Integer.valueOf(resCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (nResCode == -800) {
                    GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.network_error, false);
                }
                else if (nResCode == 0) {
                    PicFriendItem item = new PicFriendItem();
                    item.id = result.get("uid");
                    // The username passes through EncDecDes decrypt before it is shown in the row.
                    item.username = EncDecDes.getInstance().decrypt(result.get("username"));

                    // Linearly scans the app's friend list for the same id, skipping entries with
                    // null ids. It does not stop at the first match, so it always walks the whole
                    // list.
                    for (int i=0; i<ImApp.getInstance().mPicFriendList.size(); i++) {
                        final PicFriendItem picFriendItem = ImApp.getInstance().mPicFriendList.get(i);
                        if (picFriendItem != null && picFriendItem.id != null && item.id != null && picFriendItem.id.equals(item.id))
                            item.isFriend = true;
                    }

                    mFindFriendAdapter.addItem(item);
                    mFindFriendAdapter.notifyDataSetChanged();
                } else {
                    GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                }
            }
        }
    }

    /**
     * Sends an add request for uid. On code 0 it stores the returned user locally and in the IM
     * contact list, then marks that row as a friend.
     */
    private void doAddFriend(final String uid) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {
                // The dialog is shown only while the activity is still alive.
                if (mProgressDlg != null && !isFinishing())
                {
                    mProgressDlg.setMessage(getResources().getString(R.string.please_wait_momment));
                    mProgressDlg.show();
                }
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.AddFriend(apikey, uid);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                // The dialog is hidden rather than dismissed so it can be reused. onDestroy
                // dismisses it.
                if (mProgressDlg != null && !isFinishing())
                    mProgressDlg.hide();

                if (result == null) {
                    GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (nResCode == -800) {
                        GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.network_error, false);
                    } else if (nResCode == 0) {
                        // This local uid shadows the parameter, so from here on the uid returned
                        // by the server is used, including in updateIsFriend.
                        String uid = result.get("uid");
                        String username = result.get("username");
                        String fbid = result.get("fbid");
                        String phone = result.get("phone");

                        // The provider and account ids come from preferences, with -1 when absent.
                        // If no connection is returned, res stays 0 and the failure toast is
                        // shown.
                        long mProviderId = mPref.getLong("PicaProviderID", -1);
                        long mAccountId = mPref.getLong("PicaAccountID", -1);
                        IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
                        int res = 0;

                        if (conn != null) {
                            try {
                                IContactListManager manager = conn.getContactListManager();
                                if (manager != null)
                                {
                                    PicFriendItem item = new PicFriendItem();
                                    item.id = uid;
                                    item.username = username;
                                    item.fbid = fbid;
                                    item.phone = phone;
                                    // The IM contact is added only after the database insert
                                    // reports success. res becomes 1 only when both steps finish
                                    // without an exception.
                                    if (DatabaseUtils.insertPicFriend(item, mProviderId, mAccountId))
                                    {
                                        // The contact's address is built as uid@server_domain, the
                                        // same form that removeFriend passes to removeContact.
                                        Contact contact = new Contact(new XmppAddress(uid + "@" + GlobalConstrants.server_domain), username);
                                        manager.addContact(contact);
                                        res = 1;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (res == 0)
                            GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                        else {
                            // The row now shows as a friend, so tapping it again goes through
                            // removeFriend.
                            mFindFriendAdapter.updateIsFriend(uid, true);
                            mFindFriendAdapter.notifyDataSetChanged();
                        }
                    } else {
                        GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends a remove request for uid. On code 0 it removes the matching IM contact and clears the
     * row's friend flag.
     */
    private void removeFriend(final String uid) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {
                if (mProgressDlg != null && !isFinishing())
                {
                    mProgressDlg.setMessage(getResources().getString(R.string.please_wait_momment));
                    mProgressDlg.show();
                }
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.RemoveFriend(apikey, uid);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDlg != null && !isFinishing())
                    mProgressDlg.hide();

                if (result == null) {
                    GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (nResCode == -800) {
                        GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.network_error, false);
                    } else if (nResCode == 0) {

                        // -1 means failure and 0 means success, matching the 0 that removeContact
                        // returns when it succeeds.
                        int res = -1;
                        long mProviderId = mPref.getLong("PicaProviderID", -1);
                        IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
                        if (conn != null) {
                            try {
                                IContactListManager manager = conn.getContactListManager();
                                if (manager != null)
                                {
                                    // The flag is cleared as soon as removeContact returns 0. The
                                    // list is redrawn after the try block, at the res == 0 check.
                                    if (manager.removeContact(uid + "@" + GlobalConstrants.server_domain) == 0)
                                    {
                                        res = 0;
                                        mFindFriendAdapter.updateIsFriend(uid, false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A missing connection or manager, an exception, or a non-zero return from
                        // removeContact all leave res at -1 and show the failure toast.
                        if (res == -1)
                            GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                        if (res == 0)
                            mFindFriendAdapter.notifyDataSetChanged();
                    } else {
                        GlobalFunc.showToast(AddbyUsernameActivity.this, R.string.alert_operation_failed, false);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // No case is handled, so every click that reaches this listener is ignored.
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        int id=item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An in-memory list of search results. Each search clears it and adds at most one item.
     */
    private class FindFriendAdapter extends BaseAdapter {
        List<PicFriendItem> mData = new ArrayList<PicFriendItem>();

        public FindFriendAdapter(Context context) {
        }

        public void addItem(final PicFriendItem contact) {
            mData.add(contact);
            // Notifies by itself, so callers that add an item need no further call for the list to
            // update.
            notifyDataSetChanged();
        }

        public void removeAll() {
            // Does not notify, so the cleared rows stay on screen until the next notify.
            mData.clear();
        }

        @Override
        public int getCount() {
            // mData is set when the object is created, and these null guards return 0 or null when
            // it is not set.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        /**
         * Updates only the first item whose id matches and reports whether one was found. The
         * caller must call notifyDataSetChanged for the row to redraw.
         */
        public boolean updateIsFriend(String id, boolean isFriend) {
            boolean result = false;
            for (int i=0; i < mData.size(); i++) {
                PicFriendItem item = mData.get(i);
                if (item.id != null && id != null && item.id.equals(id))
                {
                    item.isFriend = isFriend;
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FindFriendView v;
            if (convertView != null) {
                // The cast assumes every recycled row came from find_friend_view inflated as a
                // FindFriendView.
                v = (FindFriendView)convertView;
            } else {
                v = (FindFriendView) getLayoutInflater().inflate(R.layout.find_friend_view, parent, false);
            }

            PicFriendItem item = null;
            try {
                // The position lookup is guarded. If it fails, the row is left unbound and keeps
                // whatever a recycled view last showed.
                if (mData != null && mData.size() > 0)
                    item = mData.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (item != null)
                v.bind(item.username, item.id, null, null, null, item.isFriend);

            return v;
        }
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback. Each group's
     * children are unbound before the group removes them all.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is only hidden after an add or remove, so its window is released here; a
        // search that ends later then finds it not showing and leaves it alone.
        if (mProgressDlg != null)
            mProgressDlg.dismiss();
        // If rootView is not found, findViewById yields null. The resulting NullPointerException
        // from unbindDrawables is caught and printed.
        try
        {
            unbindDrawables(findViewById(R.id.rootView));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
