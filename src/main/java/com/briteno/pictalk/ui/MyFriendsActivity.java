/*
 * Shows the user's friend list through a FriendListFilterView and lets the action-bar search
 * narrow it. onCreate points the filter view at the support LoaderManager under
 * FRIEND_LIST_LOADER_ID, attaches an empty-result layout, and loads the full list with an empty
 * query. Text typed or submitted in the SearchView goes straight to doFilter, and collapsing the
 * search clears the filter again with "". A plus menu item opens AddFriendsActivity, and an OK
 * result for FriendListFilterView.REQUEST_MAP_ACTIVITY reloads the list.
 */
package com.briteno.pictalk.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DebugConfig;
import com.briteno.pictalk.views.FriendListFilterView;

public class MyFriendsActivity extends BaseActivity implements FriendListFilterView.ContactListListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener{

	/**
	 * Id under which the filter view's loader is registered with this activity's support
	 * LoaderManager.
	 */
	static int FRIEND_LIST_LOADER_ID	= 4470;
		
	TextView tvEmpty;
	MenuItem mSearchMenuItem;	
	LoaderManager loaderManager;
	
	Resources r;
	FriendListFilterView mFilterView = null;	
	SearchView searchView;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfriends_activity);		
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(getString(R.string.My_Friends));
		
		r = getResources();
		
		
		/* ListView filter */
		mFilterView = (FriendListFilterView) findViewById(R.id.contactFilterView);
		mFilterView.setMode(0);
		// This activity receives the ContactListListener callbacks; the text-setter ones further
		// down are all no-ops.
		mFilterView.setListener(this);
		mFilterView.setLoaderManager(getSupportLoaderManager(), FRIEND_LIST_LOADER_ID);
				
		TextView txtEmpty = (TextView) findViewById(R.id.empty);
		txtEmpty.setText(r.getString(R.string.search_no_result));
		
		View emptyLayout = (View)findViewById(R.id.emptyLayout);
		// tvEmpty is taken from inside emptyLayout, the view the list falls back to when it has no
		// rows.
		tvEmpty = (TextView) emptyLayout.findViewById(R.id.empty);
		
		AbsListView listView = (AbsListView) mFilterView.findViewById(R.id.filteredList); 
		// With emptyLayout as the empty view, AbsListView hides the list and shows the layout
		// whenever the adapter has no items, for example when a filter matches no friend.
		listView.setEmptyView(emptyLayout);
		
		// An empty query loads the unfiltered list on first display.
		mFilterView.showList("");		
	} 


	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {	
		
		/* Add Search Menu with ActionBarSherlock */
		searchView = new SearchView(actionbar.getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		
		// search text select & hint color
		AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		searchText.setTextColor(getResources().getColor(R.color.white));
		
		final View searchPlate = searchView.findViewById(R.id.abs__search_plate);
		if (searchPlate!=null) {
			searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
		}
		
		mSearchMenuItem = menu.add(R.string.action_search);		
		mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		mSearchMenuItem.setActionView(searchView);
		// COLLAPSE_ACTION_VIEW makes the icon expand into the search field on tap and collapse
		// back later, which fires the expand and collapse callbacks below.
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// The home view's parent is the action bar view that holds the up arrow.
				View v =  findViewById(android.R.id.home);
				if ( v != null ) {
			       final ViewGroup actionBarView = (ViewGroup) v.getParent();
			       if ( actionBarView != null ) {
						// Posted, so the icon swap runs later on the UI thread, after this expand
						// callback has returned.
						actionBarView.post(new Runnable() {
							@Override
							public void run() {
								try {
									// Resolves the platform's up-arrow id at run time; any failure
									// along the lookup chain below, such as a view that is not
									// there, is caught and only logged.
									int upId = getResources().getIdentifier("android:id/up", null, null);
									// This view has a FrameLayout as its parent.
									View upView = actionBarView.findViewById(upId);
									ViewParent frameLayout = upView.getParent();
									// The HomeView is the grandparent.
									if (frameLayout != null) {
										ViewParent homeView = frameLayout.getParent();
										if (homeView != null && homeView instanceof ViewGroup) {
											// Replace the Up arrow image inside each child container of the HomeView.
											ViewGroup containerView = (ViewGroup) homeView;
											int containerLength = containerView.getChildCount();
											// Every child container is searched for the up view,
											// so each up-arrow instance gets the back icon.
											for (int i = 0; i < containerLength; i++) {
												View child = containerView.getChildAt(i);
												if (child instanceof ViewGroup) {
													ViewGroup upContainerView = (ViewGroup) child;
													View imageView = upContainerView.findViewById(upId);
													if (imageView != null && imageView instanceof ImageView) {
														((ImageView)imageView).setImageResource(R.drawable.action_bar_back_icon);
													}
												}
											}
										}
									}
								} catch (Exception e) {
									DebugConfig.error("SearchMenuItem Expanded", "error="+e.toString());
								}
							}
						});
			       }			
				}			
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (mFilterView!=null) {
					// Resets the filter to the full list when the search field closes.
					mFilterView.doFilter("");
				} 
				return true;
			}
		});
		
		// plus menu
		getSupportMenuInflater().inflate(R.menu.myfriends_menu, menu);		
		
		/* make menu item text color white */
		MenuItem menuItem = menu.findItem(R.id.action_plus_option);
		
		/* OnClick Listener */
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showAddFriendsActivity();
				// Returning false leaves the click unconsumed, so it still passes through the
				// normal menu dispatch after the add-friends screen is started.
				return false;
			}
		});
		
		CharSequence menuTitle = menuItem.getTitle();
		@SuppressWarnings("deprecation")
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		// Spans the whole title in white so the text of the plus item is colored on the bar.
		styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, menuTitle.length(), 0);		
		menuItem.setTitle(styledMenuTitle);
		
		return super.onCreateOptionsMenu(menu);		
	}
		
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
			case android.R.id.home:
			{
				// The home/up button closes this screen; the event still reaches super afterwards.
				finish();
				
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}		
	
	
	private void showAddFriendsActivity() {
		Intent intent = new Intent(this, AddFriendsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The ContactListListener callbacks for title and button text are ignored on this screen.
	 */
	@Override
	public void setTitle(String aTxt) {
	}

	@Override
	public void setDeleteBtnTxt(String aTxt) {
	}

	@Override
	public void setBlockBtnTxt(String aTxt) {
	}

	@Override
	public void setHideBtnTxt(String aTxt) {
	}

	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the map activity returns OK, the list is reloaded with an empty query.
		if (requestCode == FriendListFilterView.REQUEST_MAP_ACTIVITY && resultCode == RESULT_OK) {
			mFilterView.showList("");
		}
	 }	 
	 

	@Override
	public boolean onSuggestionSelect(int position) {
		// Returning false leaves suggestion handling to SearchView's default behavior.
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submit and change both filter with the given text, so the list follows every keystroke;
		// false lets SearchView apply its default handling too.
		if (mFilterView != null) {
 			mFilterView.doFilter(query);	
		}
		
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (mFilterView != null) {
 			mFilterView.doFilter(newText);	 				
		}
		
		return false;
	}
	 
	 
}
