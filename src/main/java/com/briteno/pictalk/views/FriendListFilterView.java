/*
 * Shows the user's friends from the Imps contacts provider in a filterable, alphabetically
 * sectioned list, and runs per-friend actions chosen from dialogs. The host must call
 * setLoaderManager before showList. showList starts or restarts a CursorLoader whose selection
 * comes from lastFilteredString and FRIEND_STATE, and loadFriendList turns the loaded cursor into
 * FriendItem rows on a background thread before they reach MyCustomAdapter. isLoading and
 * needLoad, shared by showList and that task, fold calls made during a load into one reload
 * afterwards. Rename, block, unblock and remove first call the web API with the stored api key,
 * and change local data only when the result code is zero. doFilter narrows the rows in memory
 * through the adapter's Filter, without a new query.
 */
package com.briteno.pictalk.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.briteno.pictalk.PrefUtil.mPref;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IContactListManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.ui.ChatRoomActivity;
import com.briteno.pictalk.ui.MapActivity;
import com.briteno.pictalk.util.LogCleaner;
import com.briteno.pictalk.util.StringMatcher;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.FriendItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class FriendListFilterView extends LinearLayout {
    /**
     * Column names in the order the COLUMN_* constants below index them; for example
     * COLUMN_CONTACT_NICKNAME is 4 because "nickname" is the fifth entry.
     */
    public final static String[] CONTACT_PROJECTION = new String[]{
            "_id", // 0
            "provider", // 1
            "account", // 2
            "username", // 3
            "nickname", // 4
            "type", // 5
            "mode", // 6
            "last_message_date", // 7
            "last_unread_message", // 8
            "facebookid", //9
            "statusMessage"//10
    };

    /**
     * Each index must equal the position of its column in CONTACT_PROJECTION; inserting a column
     * there shifts every later constant.
     */
    public static final int COLUMN_CONTACT_ID = 0;
    public static final int COLUMN_CONTACT_PROVIDER = 1;
    public static final int COLUMN_CONTACT_ACCOUNT = 2;
    public static final int COLUMN_CONTACT_USERNAME = 3;
    public static final int COLUMN_CONTACT_NICKNAME = 4;
    public static final int COLUMN_CONTACT_TYPE = 5;
    public static final int COLUMN_CONTACT_PRESENCE_STATUS = 6;
    public static final int COLUMN_LAST_MESSAGE_DATE = 7;
    public static final int COLUMN_LAST_MESSAGE = 8;
    public static final int COLUMN_FACEBOOK_ID = 9;
    public static final int COLUMN_STATUS = 10;
    /**
     * Request code that pinFriend passes to startActivityForResult, so the host activity's
     * onActivityResult can tell the map result apart from others.
     */
    public static int REQUEST_MAP_ACTIVITY = 1023;

    public static int CONFIRM_BLOCK_CONTACT_SELECTED = 3;
    public static int CONFIRM_DELETE_CONTACT_SELECTED = 4;
    public static int CONFIRM_HIDE_CONTACT_SELECTED = 5;
    public static int CONFIRM_RESTORE_CONTACT = 6;
    public static int CONFIRM_UNHIDE_BLOCK_CONTACT = 7;
    /**
     * Created by the first showList call and null until then; doFilter and closeCursorIfNotNull
     * check for null, and the click handler can only fire once this adapter has been set on the
     * list.
     */
    public MyCustomAdapter mContactsAdapter = null;
    /**
     * One non-cancelable dialog shared by the four web tasks; each shows it in onPreExecute and
     * hides it in onPostExecute, skipping both while the activity is finishing.
     */
    ProgressDialog mProgressDialog;
    /**
     * Read once in the constructor and sent with every WebApiUtility call in this view.
     */
    String apiKey;
    private ListView mFilterList;
    /**
     * Stays -1 until setMode; at tap time 0 opens the friend option dialog, 3 opens the unblock
     * confirmation, and any other value ignores taps.
     */
    private int activityMode = -1;
    /**
     * Latest filter text, written by showList and doFilter and read by the loader selection,
     * closeCursorIfNotNull and the deferred reload in loadFriendList; null means the query has no
     * nickname filter.
     */
    private String lastFilteredString;
    /**
     * Appended as the "type=" value of the loader selection, so it picks which contact rows are
     * listed; a change shows up only at the next showList.
     */
    private int FRIEND_STATE = 0;
    private Activity mActivity;
    TextView mTxtEmpty;
    TextView mTxtFooter;

    private final Context mContext;
    private Resources r;

    private LoaderManager mLoaderManager;
    private int mLoaderId;
    private MyLoaderCallbacks mLoaderCallbacks;
    ImApp mApp = null;
    Cursor cursor = null;
    /**
     * isLoading is true while loadFriendList's task runs; a showList call in that window only sets
     * needLoad, and the task's onPostExecute then runs one showList with the newest
     * lastFilteredString.
     */
    boolean needLoad = false;
    boolean isLoading = false;
    /**
     * Shown when a loader is created, hidden when a load ends or a filter pass finds nothing.
     */
    View mLoadingProgressbar;

    /**
     * The context is cast to Activity and its application to ImApp, so inflating this view with
     * any other context throws ClassCastException. A null api key finishes the activity, but
     * construction still completes and inflation carries on.
     */
    public FriendListFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (Activity) context;
        mApp = (ImApp) mActivity.getApplication();
        mContext = context;
        this.r = context.getResources();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(r.getString(R.string.please_wait_momment));

        apiKey = ImApp.getInstance().getSharedPrefValueString("api_key");

        if(apiKey == null) {
        	mActivity.finish();
        }
    }

    /**
     * Read only in MyLoaderCallbacks.onCreateLoader, so a new state takes effect after the next
     * showList.
     */
    public void setFriendState(int state) {
        this.FRIEND_STATE = state;
    }

    /**
     * Re-runs onFinishInflate so the views are looked up and the click handler is set again; the
     * list setup and footer are guarded there and are not duplicated.
     */
    public void setMode(int mode) {
        this.activityMode = mode;
        onFinishInflate();
    }

    public void showFriendProfile(final FriendItem friend) {
    	
    }

    
    /**
     * Runs once after inflation and again from every setMode call. ListView setup and the footer
     * happen only on the first pass, because adding the footer twice would show two count rows;
     * the empty text, progress bar and click listener are simply looked up or replaced each time.
     */
    @Override
    public void onFinishInflate() {
        if (mFilterList == null) {
            mFilterList = (ListView) findViewById(R.id.filteredList);
            // PauseOnScrollListener with both flags true pauses image loading while the list
            // scrolls or flings.
            mFilterList.setTextFilterEnabled(true);
            mFilterList.setFastScrollEnabled(true);
            mFilterList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        }

        mTxtEmpty = (TextView) findViewById(R.id.empty);
        mLoadingProgressbar = (ProgressBar) findViewById(R.id.progressLoading);

        // The ListView position goes straight to mContactsAdapter.getItem; tapping the footer
        // gives a position equal to the row count, which getItem turns into null, so footer taps
        // do nothing.
        mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                FriendItem selectedFriend = mContactsAdapter.getItem(position);
                if (selectedFriend != null) {
                    if (activityMode == 0) {
                        try {
                            showFriendOptionDialog(selectedFriend);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (activityMode == 3) {
                        showUnblockDialog(selectedFriend);
                    }
                }
            }

        });

        // Inflated with mFilterList as parent only for layout params (attachToRoot false), then
        // added as the footer; mTxtFooter later receives the count from showContactsCount.
        if (mTxtFooter == null) {
            LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout footerView = (LinearLayout) mInflater.inflate(R.layout.friend_list_footer_view, mFilterList, false);
            mFilterList.addFooterView(footerView);

            mTxtFooter = (TextView) footerView.findViewById(R.id.txtFooter);
        }
    }

    public AbsListView getListView() {
        return mFilterList;
    }

    /**
     * mLoaderManager must already be set by setLoaderManager. The first call creates the adapter,
     * attaches it and calls initLoader; later calls use restartLoader so onCreateLoader builds a
     * fresh selection from the new filter and FRIEND_STATE. Since each finished load destroys the
     * loader, restartLoader then creates a new one.
     */
    public void showList(String filterString) {
        lastFilteredString = filterString;
        if (isLoading) {
            needLoad = true;
        } else {
            if (mContactsAdapter == null) {
                mContactsAdapter = new MyCustomAdapter();
                mFilterList.setAdapter(mContactsAdapter);

                mLoaderCallbacks = new MyLoaderCallbacks();
                mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
            } else {
                mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
            }
        }
    }

    /**
     * Filters only the rows already in the adapter, by nickname, with no new query; before the
     * first showList it just stores the string for the next load.
     */
    public void doFilter(String filterString) {
        lastFilteredString = filterString;
        if (mContactsAdapter != null) {
            mContactsAdapter.getFilter().filter(lastFilteredString);

        }
    }

    /**
     * Closes the field cursor if one is set, then re-applies the last filter to the adapter's
     * rows.
     */
    public void closeCursorIfNotNull() {
        if (cursor != null) {
            cursor.close();
        }
        if (mContactsAdapter != null) {
            mContactsAdapter.getFilter().filter(lastFilteredString);
        }
    }

    public interface ContactListListener {
        void setTitle(String string);

        void setHideBtnTxt(String string);

        void setDeleteBtnTxt(String string);

        void setBlockBtnTxt(String string);
    }

    public void setListener(ContactListListener listener) {
    }

    /**
     * The order of items must match the switch below: 0 starts a chat, 1 renames, 2 pins on the
     * map, 3 asks to block, 4 asks to remove.
     */
    private void showFriendOptionDialog(final FriendItem friendItem) throws Exception {
        final CharSequence[] items;

        items = new CharSequence[]{mContext.getString(R.string.Start_Chat),
                mContext.getString(R.string.Edit_Name),
                mContext.getString(R.string.Pin_Friend),
                mContext.getString(R.string.Block_Friend),
                mContext.getString(R.string.Remove_Friend)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.Friend_Setting));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        startChat(friendItem);
                        break;
                    case 1:
                        showEditNameDialog(friendItem);
                        break;
                    case 2:
                        pinFriend(friendItem);
                        break;
                    case 3:
                        showBlockDialog(friendItem);
                        break;
                    case 4:
                        showRemoveDialog(friendItem);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Looks up the contact row by the friend's full userName with
     * ChatListItemView.CONTACT_PROJECTION, which must include "location" or getColumnIndexOrThrow
     * throws and the outer catch ends the method. With no matching row, no connection for the
     * row's provider, or no session manager, nothing opens. An existing chat session is reused;
     * otherwise one is created before the chat screen opens.
     */
    private void startChat(FriendItem friendItem) {
        Cursor cursorChat = null;
        try {
            cursorChat = mContext.getContentResolver().query(Imps.Contacts.CONTENT_URI,
                    ChatListItemView.CONTACT_PROJECTION, "username=?", new String[]{friendItem.userName}, null);

            if (cursorChat.moveToFirst()) {
                long chatContactId = cursorChat.getLong(cursorChat.getColumnIndexOrThrow("_id"));
                String username = cursorChat.getString(cursorChat.getColumnIndexOrThrow("username"));
                String nickname = cursorChat.getString(cursorChat.getColumnIndexOrThrow("nickname"));
                long providerId = cursorChat.getLong(cursorChat.getColumnIndexOrThrow("provider"));
                String location = cursorChat.getString(cursorChat.getColumnIndexOrThrow("location"));
                cursorChat.getLong(cursorChat.getColumnIndex("type"));

                IImConnection conn = mApp.getConnection(providerId);
                if (conn != null) {
                        try {
                                IChatSessionManager manager = conn.getChatSessionManager();
                                if (manager != null) {
                                    if (manager.getChatSession(username) == null) {
                                        try {
                                            manager.createChatSession(username);
                                        } catch (Exception e) {
                                            // the chat screen is opened even if no session could be created
                                        }
                                    }
                                    showChat(chatContactId, username, providerId, nickname, location);

                                }
                        } catch (Exception e) {
                            LogCleaner.debug("GB.ImApp", "remote exception starting chat");
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including when a column lookup throws.
            if (cursorChat != null)
                cursorChat.close();
        }
    }

    /**
     * Opens ChatRoomActivity with contact id, user name, nickname, provider id and location as
     * extras; it returns false on every path.
     */
    public boolean showChat(long requestedChatId, String requestedUsername, long requestedProviderId,
                            String nickName, String location) {
        Intent i = new Intent(mActivity, ChatRoomActivity.class);

        i.putExtra("chatContactId", requestedChatId);
        i.putExtra("contactName", requestedUsername);
        i.putExtra("nickname", nickName);
        i.putExtra("providerId", requestedProviderId);
        i.putExtra("location", location);

        mActivity.startActivity(i);

        return false;
    }

    /**
     * The field is prefilled with the current nickname and the caret placed at its end, so
     * friendItem.nickName must not be null. Cancel just closes the dialog.
     */
    private void showEditNameDialog(final FriendItem friendItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(r.getString(R.string.Edit_Name));
        // -- set text view
        final EditText etNickName = new EditText(mContext);
        etNickName.setText(friendItem.nickName);
        etNickName.setSelection(friendItem.nickName.length());
        alert.setView(etNickName);

        alert.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newNickName = etNickName.getText().toString();

                setFriendNickName(friendItem, newNickName);
            }
        });

        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * Sends the change to the server first and touches local data only on success. doInBackground
     * passes the local part of the user name from Smack's parseName (for example "user1@host/res"
     * gives "user1") with the new nickname.
     */
    private void setFriendNickName(final FriendItem friendItem, final String newNickName) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {

                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.show();
                }

            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.SetFriendName(apiKey, StringUtils.parseName(friendItem.userName), newNickName);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.hide();
                }

                if(result == null) {
                    GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                } else {
                    // A missing or non-numeric "code" leaves nResCode at -1 and shows the failure
                    // toast; -800 shows the network error, any other nonzero value the failure
                    // toast, and only 0 updates local state. The three tasks below follow the same
                    // pattern.
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    }
                    catch(Exception e) {e.printStackTrace();}

                    if (nResCode == -800)
                        GlobalFunc.showToast(mActivity, R.string.network_error, false);
                    else if(nResCode != 0)
                        GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                    else {
                        // Writes the local database, then updates the in-memory row and redraws
                        // without a reload, so the row keeps its position and letter header even
                        // if the new nickname would sort elsewhere.
                        DatabaseUtils.setFriendNickName(StringUtils.parseName(friendItem.userName), newNickName);

                        friendItem.nickName = newNickName;
                        mContactsAdapter.notifyDataSetChanged();
                    }
                }

            }
        }.execute();
    }

    /**
     * Hands MapActivity the friend's stored location string and the local part of the user name;
     * the result returns to the host activity under REQUEST_MAP_ACTIVITY, not to this view.
     */
    private void pinFriend(FriendItem friendItem) {
        Intent intent = new Intent(mActivity, MapActivity.class);
        intent.putExtra("callFrom", "pinFriend");
        intent.putExtra("location", friendItem.location);
        intent.putExtra("uid", StringUtils.parseName(friendItem.userName));

        mActivity.startActivityForResult(intent, REQUEST_MAP_ACTIVITY);
    }

    /**
     * OK runs the action; Cancel has no listener and just dismisses. showBlockDialog and
     * showRemoveDialog below work the same way.
     */
    private void showUnblockDialog(final FriendItem selectedFriend) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(r.getString(R.string.Unblock_Friend));
        alert.setMessage(r.getString(R.string.confirm_unblock));

        alert.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                unblockFriend(selectedFriend);
            }
        });

        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }

    private void showBlockDialog(final FriendItem selectedFriend) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(r.getString(R.string.Block_Friend));
        alert.setMessage(r.getString(R.string.confirm_block));

        alert.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                blockFriend(selectedFriend);
            }
        });

        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * After the server accepts, the contact is also blocked on the IM contact list of the
     * connection whose provider id is stored under "PicaProviderID" (-1 when unset), then the list
     * reloads. With no connection for that id, neither the reload nor a toast happens; an
     * exception shows the failure toast.
     */
    private void blockFriend(final FriendItem selectedFriend) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {

                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.show();
                }

            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.BlockFriend(apiKey, StringUtils.parseName(selectedFriend.userName));
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.hide();
                }

                if(result == null) {
                    GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    }
                    catch(Exception e) {e.printStackTrace();}

                    if (nResCode == -800)
                        GlobalFunc.showToast(mActivity, R.string.network_error, false);
                    else if(nResCode != 0)
                        GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                    else {
                        try {
                            long mProviderId = mPref.getLong("PicaProviderID", -1L);

                            IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
                            if (conn != null) {
                                IContactListManager contactListMgr = conn.getContactListManager();
                                contactListMgr.blockContact(selectedFriend.userName);
                                // An empty string, unlike null, makes the selection "nickname LIKE
                                // '%%' And type=...", which matches every non-null nickname
                                // including blank ones, where null would use "trim(nickname) !=
                                // ''".
                                showList("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                        }
                    }

                }
            }
        }.execute();
    }

    /**
     * Mirrors blockFriend: server unblock, then unBlockContact on the IM contact list, then a
     * reload with an empty filter.
     */
    private void unblockFriend(final FriendItem selectedFriend) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {

                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.show();
                }

            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.UnblockFriend(apiKey, StringUtils.parseName(selectedFriend.userName));
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.hide();
                }

                if(result == null) {
                    GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    }
                    catch(Exception e) {e.printStackTrace();}

                    if (nResCode == -800)
                        GlobalFunc.showToast(mActivity, R.string.network_error, false);
                    else if(nResCode != 0)
                        GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                    else {
                        try {
                            long mProviderId = mPref.getLong("PicaProviderID", -1L);

                            IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
                            if (conn != null) {
                                IContactListManager contactListMgr = conn.getContactListManager();
                                contactListMgr.unBlockContact(selectedFriend.userName);
                                showList("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                        }
                    }

                }
            }
        }.execute();
    }
    private void showRemoveDialog(final FriendItem friendItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(r.getString(R.string.Remove_Friend));
        alert.setMessage(r.getString(R.string.confirm_remove));

        alert.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                removeFriend(friendItem);
            }
        });

        alert.setNegativeButton(r.getString(R.string.cancel), null);
        alert.show();
    }

    /**
     * res stays -1 unless removeContact returns 0, so a missing connection, a null manager, a
     * nonzero return or an exception all end in the failure toast; only success reloads the list.
     */
    private void removeFriend(final FriendItem selectedFriend) {
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected void onPreExecute() {

                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.show();
                }

            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                return WebApiUtility.RemoveFriend(apiKey, StringUtils.parseName(selectedFriend.userName));
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {
                if (mProgressDialog != null && !mActivity.isFinishing()) {
                    mProgressDialog.hide();
                }

                if(result == null) {
                    GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                } else {
                    String resCode = result.get("code");
                    int nResCode = -1;
                    try {
                        nResCode = Integer.valueOf(resCode);
                    }
                    catch(Exception e) {e.printStackTrace();}

                    if (nResCode == -800)
                        GlobalFunc.showToast(mActivity, R.string.network_error, false);
                    else if(nResCode != 0)
                        GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                    else {
                        int res = -1;
                        long mProviderId = mPref.getLong("PicaProviderID", -1L);

                        IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
                        if (conn != null) {
                            try {
                                IContactListManager contactListMgr = conn.getContactListManager();
                                if (contactListMgr != null) {
                                    if(contactListMgr.removeContact(selectedFriend.userName) == 0) {
                                        res = 0;
                                        showList("");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(res == -1)
                            GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);

                    }

                }
            }
        }.execute();
    }

    /**
     * Must be called before showList; the same id is used for initLoader, restartLoader and
     * destroyLoader.
     */
    public void setLoaderManager(LoaderManager loaderManager, int loaderId) {
        mLoaderManager = loaderManager;
        mLoaderId = loaderId;
    }

    /**
     * Called from getCount, so the footer text refreshes each time the list asks for its size; it
     * needs the footer created in onFinishInflate.
     */
    public void showContactsCount(int count) {
        mTxtFooter.setText(String.valueOf(count) + " " + getResources().getString(R.string.friends));
    }

    /**
     * Backs the list with two lists, feeds the nickname Filter and maps fast-scroll letters to
     * rows.
     */
    private class MyCustomAdapter extends BaseAdapter implements Filterable, SectionIndexer {

        /**
         * mData is the unfiltered base the Filter reads; mFilterData holds the rows on screen, and
         * getCount, getItem, getView and the section lookups read only mFilterData.
         */
        private List<FriendItem> mData = new ArrayList<>();
        private List<FriendItem> mFilterData = new ArrayList<>();

        private LayoutInflater mInflater;
        /**
         * Fast-scroll sections: the 26 letters, then '#' for everything else; section i is
         * character i of this string.
         */
        private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

        public MyCustomAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends to the shown list only; the caller must call notifyDataSetChanged, as
         * loadFriendList does after adding all rows.
         */
        public void addItem(FriendItem item) {
            mFilterData.add(item);
        }

        /**
         * Clears both lists; after an unfiltered pass both fields are the same list object, so one
         * clear empties both.
         */
        public void removeAllItem() {
            mData.clear();
            mFilterData.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Removes from the shown list; the base list keeps the row unless both fields are the same
         * object, so a later filter pass can bring it back.
         */
        public void removeItem(FriendItem item) throws Exception {
            mFilterData.remove(item);
            this.notifyDataSetChanged();
        }

        /**
         * Besides returning the size, it pushes a count to the footer that leaves out a "me" row
         * at position 0 and a "plus_friend" row at position 1; for [me, plus_friend, Ann, Bob] it
         * returns 4 and the footer shows 2. Only those two positions are checked.
         */
        public int getCount() {

            if (mFilterData == null) {
                return 0;
            } else {

                FriendItem item = null, secondItem = null;
                if (mFilterData.size() > 0) {
                    item = getItem(0);
                }

                if (mFilterData.size() > 1) {
                    secondItem = getItem(1);
                }

                int decCount = 0;

                if (item != null) {
                    if (item.userName.equals("me")) {
                        decCount++;
                    }
                }

                if (secondItem != null) {
                    if (secondItem.userName.equals("plus_friend")) {
                        decCount++;
                    }
                }

                showContactsCount(mFilterData.size() - decCount);

                return mFilterData.size();
            }
        }

        /**
         * Returns null instead of throwing for a position out of range, such as the footer row;
         * callers check for null.
         */
        public FriendItem getItem(int position) {

            FriendItem item = null;

            try {
                item = mFilterData.get(position);
            }
            catch(Exception e) {
                Log.e("FriendListFilterView(getItem)", "error = " + e.toString());
            }

            return item;

        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no
            // need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                // The inflated row must be a FriendView, because it is cast when bound below.
                convertView = mInflater.inflate(R.layout.friend_view, null);
            }
            // The separator under a row is hidden when the next row starts a new letter group, so
            // separator and header do not stack; for rows Ann and Bob with Bob flagged, Ann is
            // drawn without one. The flags come from loadFriendList's pass over the whole load and
            // are not recomputed by filtering.
            boolean showSep = true;

            FriendItem item = null;
            try {
                item = mFilterData.get(position);
            }
            catch(Exception e){e.printStackTrace();}
            if(item != null) {
                int listSize = mFilterData.size();

                if (listSize > position + 1) {
                    try {
                        FriendItem itemAfter = mFilterData.get(position + 1);
                        if (itemAfter != null && itemAfter.showItemHeader)
                            showSep = false;
                    }
                    catch (Exception e) {e.printStackTrace();}

                }

                ((FriendView) convertView).bind(false, false, item, showSep);
            }

            return convertView;
        }

        /**
         * Returns a new Filter on each call. An empty or null constraint yields the whole base
         * list; otherwise rows whose nickname contains the constraint, both lowercased in the
         * English locale, are kept. For example "an" keeps "Ann" and "Dylan".
         */
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults oReturn = new FilterResults();
                    // On the first pass after a load the base is empty (removeAllItem cleared it
                    // and addItem fills only the shown list), so the loaded rows are adopted as
                    // the base by reference.
                    if (mData.size() == 0) {
                        mData = mFilterData;
                    }
                    int resultCount = 0;
                    if (constraint == null || constraint.length() == 0) {

                        oReturn.count = mData.size();
                        oReturn.values = mData;
                        resultCount = mData.size();
                    } else {

                        ArrayList<FriendItem> results = new ArrayList<FriendItem>();
                        if (mData != null && mData.size() > 0) {
                            for (FriendItem ft : mData) {
                                // Compares the lowercased nickname with the lowercased constraint.
                                // The "me" row is always left out of filtered results.
                                if (!ft.userName.equals("me") && ft.nickName.toLowerCase(Locale.ENGLISH)
                                        .contains(constraint.toString().toLowerCase(Locale.ENGLISH))) {
                                    results.add(ft);
                                }
                            }
                        }

                        resultCount = results.size();
                        oReturn.values = results;
                    }

                    // performFiltering runs on the Filter's worker thread, so these view updates
                    // are posted to the list's UI thread. An empty base shows the no friends text;
                    // otherwise the no users with that name text.
                    if (resultCount == 0) {

                        mFilterList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mData.size() == 0) {
                                    mTxtEmpty.setText(mContext.getString(R.string.No_friends));
                                    mTxtEmpty.setVisibility(View.VISIBLE);
                                    mLoadingProgressbar.setVisibility(View.GONE);
                                } else {
                                    mTxtEmpty.setText(mContext.getString(R.string.no_users_with_that_name));
                                    mTxtEmpty.setVisibility(View.VISIBLE);
                                    mLoadingProgressbar.setVisibility(View.GONE);
                                }
                            }
                        });

                    } else {
                        mFilterList.post(new Runnable() {
                            @Override
                            public void run() {
                                mTxtEmpty.setVisibility(View.GONE);
                            }
                        });
                    }

                    return oReturn;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // For an empty constraint the shown list becomes the base list object itself,
                    // so both fields refer to one list until a non-empty filter replaces
                    // mFilterData.
                    ArrayList<FriendItem> values = (ArrayList<FriendItem>) results.values;

                    mFilterData = values;
                    MyCustomAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * Scans from the end while nicknames start outside A–Z and a–z, and returns the first
         * index of that trailing run; it returns 0 when the last row starts with a letter or the
         * list is empty. For Ann, Bob, 1x, #y it returns 2. An empty nickname throws inside and is
         * skipped without ending the scan.
         */
        private int firstNonAlphabetIndex() {
            int index = 0;

            for (int i = mFilterData.size() - 1; i >= 0; i--) {
                FriendItem item = mFilterData.get(i);

                try {
                    char firstLetter = item.nickName.charAt(0);
                    if (firstLetter < 'A' || (firstLetter > 'Z' && firstLetter < 'a') || firstLetter > 'z') {
                        index = i;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return index;
        }

        /**
         * For a letter section it tries that letter, then each earlier one down to A, and returns
         * the first row whose nickname's first character matches by StringMatcher.match; with no C
         * names, section C jumps to the first B row. It returns 0 if nothing matches, and '#' uses
         * firstNonAlphabetIndex. Each getCount call in the loop also refreshes the footer.
         */
        @Override
        public int getPositionForSection(int section) {
            if (!String.valueOf(mSections.charAt(section)).equals("#")) {
                for (int i = section; i >= 0; i--) {
                    for (int j = 0; j < getCount(); j++) {
                        FriendItem item = getItem(j);

                        if (item != null) {
                            try {
                                String firstNickName = String.valueOf(item.nickName.charAt(0)).toLowerCase(Locale.ENGLISH);
                                String sectionName = String.valueOf(mSections.charAt(i)).toLowerCase(Locale.ENGLISH);
                                if (StringMatcher.match(firstNickName, sectionName)) {
                                    return j;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return 0;
            } else {
                return firstNonAlphabetIndex();
            }
        }

        /**
         * Returns the letters as one-character strings in mSections order, so section indexes line
         * up with getPositionForSection.
         */
        @Override
        public Object[] getSections() {
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }

    /**
     * Builds the contact query and hands its result to loadFriendList; the loader field holds only
     * the latest CursorLoader.
     */
    class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        CursorLoader loader = null;

        /**
         * A non-null filter is escaped and quoted by appendValueToSql inside % wildcards, so "an"
         * with FRIEND_STATE 0 gives "nickname LIKE '%an%' And type=0"; a null filter gives "
         * trim(nickname) != ''  And type=0". Rows are ordered by nickname ignoring case, which
         * loadFriendList's header pass relies on.
         */
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            StringBuilder buf = new StringBuilder();

            Uri uri = Imps.Contacts.CONTENT_URI;

            if (lastFilteredString != null) {
                buf.append("nickname");
                buf.append(" LIKE ");
                android.database.DatabaseUtils.appendValueToSql(buf, "%" + lastFilteredString + "%");
            } else {
                buf.append(" trim(nickname) != '' ");
            }

            if (FRIEND_STATE == 3)
                buf.append(" And type=" + FRIEND_STATE);
            else
                buf.append(" And type=" + FRIEND_STATE);

            String orderby = "nickname" + " COLLATE NOCASE";

            loader = new CursorLoader(getContext(), uri,
                    FriendView.CONTACT_PROJECTION, buf == null ? null : buf
                    .toString(), null, orderby);

            // give us a update throttle of 1 min
            loader.setUpdateThrottle(60000L);

            // Hides the empty text and shows the spinner while the query runs.
            mTxtEmpty.setVisibility(View.GONE);
            mLoadingProgressbar.setVisibility(View.VISIBLE);

            return loader;
        }

        /**
         * Non-empty results go to loadFriendList, which destroys the loader once it has read the
         * cursor. A null or empty result destroys the loader at once, clears the adapter, ends the
         * loading state and shows the no friends text.
         */
        public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
            if (newCursor != null && newCursor.getCount() != 0) {
                loadFriendList(newCursor);
            } else {
                mLoaderManager.destroyLoader(mLoaderId);
                mContactsAdapter.removeAllItem();
                isLoading = false;
                mTxtEmpty.setText(mContext.getString(R.string.No_friends));
                mTxtEmpty.setVisibility(View.VISIBLE);
                mLoadingProgressbar.setVisibility(View.GONE);
            }
        }

        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    public interface Function<E, T> {
        T apply(E e);
    }

    /**
     * onPreExecute clears the adapter and sets isLoading. The background pass builds the rows.
     * onPostExecute adds them to the adapter on the UI thread, notifies the list and runs any
     * deferred showList.
     */
    private void loadFriendList(final Cursor newCursor) {
        new AsyncTask<Void, Void, Void>() {
            // Filled in doInBackground and read only in onPostExecute, after the background pass
            // has returned.
            final ArrayList<FriendItem> items = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isLoading = true;
                // Runs on the UI thread before the background pass, so isLoading is set before any
                // cursor read and the list stays empty while rows are built.
                mContactsAdapter.removeAllItem();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // An exception ends the cursor loop, but the rows built so far still reach the
                // adapter in onPostExecute.
                try {
                    FriendItem item;
                    while (newCursor.moveToNext()) {
                        item = new FriendItem();
                        // Reads by fixed cursor positions: 2 as user name, 3 as nickname, 4 as
                        // location; these must match the order of the loader's projection.
                        item.userName = newCursor.getString(2);
                        item.nickName = newCursor.getString(3);

                        item.location = newCursor.getString(4);

                        // A null location, or one whose parsing throws before any value is read,
                        // leaves both at 0.0, which counts as no location, so that friend is kept
                        // whatever the distance.
                        Double latitude = 0.0, longitude = 0.0;

                        if(item.location != null) {
                            try {
                                latitude = GlobalFunc.getLatitude(item.location);
                                longitude = GlobalFunc.getLongitude(item.location);
                            }
                            catch(Exception e) {e.printStackTrace();}
                        }

                        // skip friends with a known location farther than 1000 from the current location
                        if((latitude != 0.0 || longitude != 0.0)) {
                            // When the current location is unknown, every pinned friend (any
                            // stored location but 0,0) is skipped.
                            Location curLocation = ImApp.getInstance().getLastLocation();

                            if (curLocation == null || GlobalFunc.calculateLocationDistance(
                                            curLocation.getLatitude(),
                                            curLocation.getLongitude(), latitude, longitude) > GlobalConstrants.LOCK_DISTANCE)
                                continue;
                        }


                        // Decides whether this row starts a new letter group by comparing its
                        // first character with the previous kept row's; characters
                        // GlobalFunc.isEnglishChar rejects fold into '#', and a null or empty
                        // nickname is read as " ".
                        String nickName = null, preNickName = null;
                        FriendItem preItem = null;
                        // '1' remains when a previous row exists but its nickname is null; such a
                        // row gets no header.
                        char firstChar = '1';

                        boolean showItemHeader = false;

                        if (item != null) {
                            nickName = item.nickName;
                        }

                        // The previous item is the last row built in this pass.
                        int currentCount = items.size();
                        // The previous row is the last one kept, so rows skipped for distance take
                        // no part in the comparison.
                        if (currentCount > 0) {
                            preItem = items.get(currentCount - 1);
                        }

                        if (preItem != null) {
                            preNickName = preItem.nickName;
                        }

                        if (preNickName != null) {
                            if (preNickName.equals(""))
                                preNickName = " ";

                            if (nickName == null || nickName.equals(""))
                                nickName = " ";

                            char preFirstChar = preNickName.charAt(0);

                            if (!GlobalFunc.isEnglishChar(preFirstChar)) {
                                preFirstChar = '#';
                            }

                            firstChar = nickName.charAt(0);
                            if (!GlobalFunc.isEnglishChar(firstChar)) {
                                firstChar = '#';
                            }

                            // A header is set when the upper-cased first characters do not match
                            // by StringMatcher.match: "apple" after "Avocado" gets none, "Bob"
                            // after "Avocado" gets one, and "1st" after "Bob" gets one because '#'
                            // differs from 'B'.
                            if (!String.valueOf(firstChar).equals("")
                                    && !String.valueOf(preFirstChar).equals("")
                                    && !StringMatcher.match(String.valueOf(firstChar).toUpperCase(Locale.ENGLISH),
                                    String.valueOf(preFirstChar).toUpperCase(Locale.ENGLISH))) {
                                showItemHeader = true;
                            }

                        } else {
                            // The first kept row always gets a header.
                            if (currentCount == 0) {
                                if (nickName == null || nickName.equals(""))
                                    nickName = " ";

                                firstChar = nickName.charAt(0);
                                if (!GlobalFunc.isEnglishChar(firstChar)) {
                                    firstChar = '#';
                                }

                                showItemHeader = true;
                            }
                        }

                        // FriendView reads these when bound, and getView uses the next row's flag
                        // to hide a separator.
                        item.showItemHeader = showItemHeader;
                        item.firstChar = firstChar;

                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Destroying the loader releases its cursor, so this happens only here, after
                // doInBackground has finished reading it.
                mLoaderManager.destroyLoader(mLoaderId);
                // Rows go into the shown list only; the next filter pass adopts them as the base.
                for (FriendItem item : items)
                    mContactsAdapter.addItem(item);
                mContactsAdapter.notifyDataSetChanged();
                isLoading = false;
                mTxtEmpty.setVisibility(View.VISIBLE);
                mLoadingProgressbar.setVisibility(View.GONE);

                // Any number of showList calls made during the load collapse into this one reload
                // with the latest filter string.
                if (needLoad) {
                    needLoad = false;
                    showList(lastFilteredString);
                }
            }
        }.execute();
    }
}
