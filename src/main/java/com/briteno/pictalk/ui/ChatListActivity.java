/*
 * Shows the user's chat contacts in a ChatListFilterView fed by a loader, and opens chats from it.
 * Tapping the empty-list text or the plus menu item starts ChooseFriendsActivity to begin a new
 * one-to-one chat. Choosing a row calls back into startChat. That creates an IM chat session for
 * the contact if needed, then opens ChatRoomActivity with the row's contact id, username,
 * nickname, provider and location.
 */
package com.briteno.pictalk.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.im.IChatSessionManager;
import com.briteno.pictalk.app.im.IImConnection;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.dialog.MainProgress;
import com.briteno.pictalk.util.LogCleaner;
import com.briteno.pictalk.views.ChatListFilterView;

import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class ChatListActivity extends BaseActivity implements ChatListFilterView.ContactListListener {
	ChatListFilterView mFilterView = null;
	public HashMap<String, String> lockedUsers = new HashMap<String, String>();
	ContentResolver cr;
	Resources r;
	
	Bitmap bmProfile = null;
	
	MainProgress progressDlg;
	
	/**
	 * Loader id given to the filter view. It must not clash with other loaders run by this
	 * activity's loader manager.
	 */
	private static final int CHAT_LIST_LOADER_ID = 4445;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list_activity);
        
        cr = getContentResolver();
        r = getResources();
        progressDlg = new MainProgress(this);
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.title_chat));
        
        mFilterView = (ChatListFilterView) findViewById(R.id.chatFilterView);
        mFilterView.setListener( this );
        mFilterView.setLoaderManager(getSupportLoaderManager(), CHAT_LIST_LOADER_ID);
       
        TextView empty = (TextView) mFilterView.findViewById(R.id.empty);
        // The same text view is set as the list's empty view below, so it is visible and clickable
        // only when there are no chats.
        empty.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 startOneChat();	
			}});
        
        AbsListView list = (AbsListView) mFilterView.findViewById(R.id.filteredList);
        list.setEmptyView(empty);
        
        showChatRoomList();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		    case android.R.id.home:
		    	// The home button closes this screen. The item is still passed to the superclass.
		    	finish();
		    	break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.chatlist_menu, menu);
		
		MenuItem plusMenu = menu.findItem(R.id.action_plus_option);
		plusMenu.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				 startOneChat();				
				// Returning false leaves the click unconsumed, so the normal menu handling still
				// runs afterwards.
				return false;
			}});
		
		CharSequence menuTitle = plusMenu.getTitle();
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		// Colours the whole plus item title white by putting one span across its full length.
		styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, menuTitle.length(), 0);
		plusMenu.setTitle(styledMenuTitle);
		return super.onCreateOptionsMenu(menu);
	}
	
	 @Override
	 public void startChat(Cursor c)
	 {
		 this.myStartChat(c);
	 }
	
	private void showChatRoomList() {
		
        Uri contactsUri = Imps.Contacts.CONTENT_URI_CHAT_CONTACTS;

        Uri.Builder builder = contactsUri.buildUpon();
       
        // Loads every chat contact from the provider without a filter.
        mFilterView.doFilter(builder.build(), null);
	}
	
	public void refreshChatRoomList()
	{
		// Reruns the list query with an empty filter string, which shows all rows again.
		mFilterView.doFilter("");
		
	}
	
	private void startOneChat()
	{
		Intent intent = new Intent(this, ChooseFriendsActivity.class);
		intent.putExtra("call_from", ChooseFriendsActivity.CALL_FROM_ONE_CHAT);
		startActivity(intent);
	}
	 
	private void myStartChat(Cursor c)
	{
		  // Returns quietly on a null cursor, or one that has moved past its last row.
		  if (c == null)
	            return;

		  if (c.isAfterLast())
	            return;
		  
	      long chatContactId = c.getLong(c.getColumnIndexOrThrow("_id"));
	      String username = c.getString(c.getColumnIndexOrThrow("username"));
	      String nickName = c.getString(c.getColumnIndexOrThrow("nickname"));
	      long providerId = c.getLong(c.getColumnIndexOrThrow("provider"));
	      String location = c.getString(c.getColumnIndexOrThrow("location"));
	      
	      c.getLong(c.getColumnIndex("type"));

	      IImConnection conn = mApp.getConnection(providerId);
	      // With no connection for the row's provider, or no session manager, nothing is opened
	      // and only a debug line may be logged.
	      if (conn != null) {
	          try {
	              IChatSessionManager manager = conn.getChatSessionManager();
	              if (manager != null) {

	                  // Create the chat session if it does not exist yet
	                  if (manager.getChatSession(username) == null) {
	                      try {
	                          manager.createChatSession(username);
	                      } catch (Exception ex) {
	                      }
	                  }

	                  // The chat screen is opened only on this path, after the session manager was
	                  // found.
	                  showChat(chatContactId, username, providerId, nickName, location);
	                  return ;
	              }
	          } catch (Exception e) {
	              // Remote errors while reaching the session manager are logged, and no chat is
	              // opened.
	              LogCleaner.debug("GB.ImApp", "remote exception starting chat");
	          }
	      } else {
	          LogCleaner.debug("GB.ImApp", "could not start chat as connection was null");
	      }
	      
	      return;
	}
	
    /**
     * Puts the row data into the extras that ChatRoomActivity reads. It always returns false.
     */
    public boolean showChat(long requestedChatId, String requestedUsername, long requestedProviderId, String nickName, String location) {

    	Intent i = new Intent(this, ChatRoomActivity.class);
        i.putExtra("chatContactId", requestedChatId);
        i.putExtra("contactName", requestedUsername);
        i.putExtra("nickname", nickName);
        i.putExtra("providerId", requestedProviderId);
        i.putExtra("location", location);
        startActivity(i);

        return false;
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 

    }
	
	
}
