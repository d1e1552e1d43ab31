/*
 * Shows a list of pictures fetched from a web API, filtered by a time range and by one friend
 * chosen in two spinners. Choosing a spinner item or pulling the list down calls loadPictures. On
 * the UI thread it copies the spinner choices into the shared fields istime, from, end, isuser,
 * uid, created and direction. A background task then calls FindImages, decrypts names and drops
 * pictures pinned too far from the current position. On the UI thread again, the results are
 * appended to pictureData, which PicturesAdapter reads directly. Tapping a row opens
 * ImageViewActivity with that picture's photo URL.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;
import com.briteno.pictalk.app.DatabaseUtils;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.app.im.provider.Imps;
import com.briteno.pictalk.global.GlobalConstrants;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.EncDecDes;
import com.briteno.pictalk.util.WebApiUtility;
import com.briteno.pictalk.util.datamodel.FriendItem;
import com.briteno.pictalk.util.datamodel.PictureItem;
import com.briteno.pictalk.views.PictureListItemView;
import com.briteno.pictalk.views.PullAndLoadListView;
import com.briteno.pictalk.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PictureListActivity extends BaseActivity {

	PullAndLoadListView listView;

	PicturesAdapter mPicturesAdapter;

	Spinner spinnerTime;
	Spinner spinnerUser;
	List<PictureItem> pictureData = new ArrayList<PictureItem>();

	/**
	 * Seconds in one day (86400), since from and end are Unix times in seconds rather than
	 * milliseconds.
	 */
	long one_day_timestamp = (24*60*60); 

	/**
	 * istime tells FindImages whether to filter by the window from..end; all three are recomputed
	 * in onPreExecute before each request.
	 */
	boolean istime = false;
	long from = 0;
	long end = (System.currentTimeMillis() / 1000);

	/**
	 * uid holds the local part of the selected friend's user name and is only meaningful while
	 * isuser is true.
	 */
	boolean isuser = false;
	String uid = "";

	/**
	 * onPreExecute resets created and direction to "0" for each of the five handled time
	 * positions, so this starting value is replaced before any request made from those positions.
	 */
	String created = String.valueOf(System.currentTimeMillis() / 1000);
	String direction = "0";

	/**
	 * Entries line up with spinnerUser entries shifted by one, because spinner position 0 is the
	 * "All" entry; position 3 maps to friendList.get(2).
	 */
	List<FriendItem> friendList = new ArrayList<FriendItem>();

	ProgressDialog mProgressDialog;
	/**
	 * Set when a load starts and cleared in onPostExecute; while true, further loadPictures calls
	 * return at once, so a spinner change made during a load does not trigger a second request.
	 */
	boolean isLoadingPictures = false;

	String apikey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		actionbar.setTitle(this.getString(R.string.Picture));

		// Without an API key the activity closes before any layout or listener is set up, so
		// nothing below runs.
		apikey = ImApp.getInstance().getSharedPrefValueString("api_key");
		if(apikey==null) {
			finish();
			return;
		}

		setContentView(R.layout.picturelist_activity);

		spinnerTime = (Spinner) findViewById(R.id.spinnerTime);
		spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				loadPictures();
			}
		});

		spinnerUser = (Spinner) findViewById(R.id.spinnerUser);
		// The spinner's entries and friendList are filled before the listener is attached, so
		// friendList is ready for any later selection.
		addItemsOnSpinnerUser();

		spinnerUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				loadPictures();
			}
		});

		listView = (PullAndLoadListView) findViewById(R.id.listView);
		mPicturesAdapter = new PicturesAdapter(this);

		listView.setAdapter(mPicturesAdapter);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh() {
				loadPictures();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				PictureItem pictureItem = mPicturesAdapter.getItem(position);
				// Rows without a photo URL ignore taps.
				if(pictureItem != null && pictureItem.photoUrl!=null) {

					Intent nextIntent = new Intent(PictureListActivity.this, ImageViewActivity.class);
		    		nextIntent.putExtra("filePath", pictureItem.photoUrl );
		    		startActivity(nextIntent);
				}
			}

		});

		// Raises the spinner bar above the list in drawing order so the list does not cover it.
		findViewById(R.id.topLayout).bringToFront();

		mProgressDialog = new ProgressDialog(this);
		// The user cannot dismiss the dialog; only onPostExecute hides it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(this.getString(R.string.please_wait_momment));

	}

	@Override
	protected void onDestroy() {
		// The dialog is only hidden after a load, so its window is released here.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch(id){
		// Up/home just closes this screen.
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the map screen, passing "pictureList" as the callFrom extra.
	 */
	private void showMapActivity() {

		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("callFrom", "pictureList");
		startActivity(intent);

	}

	private void addItemsOnSpinnerUser() {

		List<String> SpinnerArray = new ArrayList<String>();

		SpinnerArray.add(this.getString(R.string.All));

		Cursor c = null;

		try {

			// Reads contacts of type '0'; the loop reads the username, nickname and location
			// columns by index 1, 2 and 3.
			c = this.getContentResolver().query(
					Imps.Contacts.CONTENT_URI,
					new String[] {"_id", "username", "nickname", "location" },
					"type='0'", null, null);

			com.briteno.pictalk.util.datamodel.FriendItem item;
			while (c.moveToNext()) {
				item = new FriendItem();
				item.userName = c.getString(1);
				item.nickName = c.getString(2);

				item.location = c.getString(3);
				// Both stay 0.0 when there is no location or parsing fails, and 0,0 counts as "no
				// location", so such a friend is kept without a distance check.
				Double flat = 0.0;
				Double flng = 0.0;

				if(item.location != null) {
					try {
						flat = GlobalFunc.getLatitude(item.location);
						flng = GlobalFunc.getLongitude(item.location);

					} catch(Exception e ) {
						e.printStackTrace();
					}
				}

				// Skip friends with a known location farther than 1000 from the current position
				if(flat != 0 || flng != 0) {

					Location lastLocation = ImApp.getInstance().getLastLocation();
					// A friend with a known location is dropped when the device has no last
					// position, or when the distance is above LOCK_DISTANCE.
					if(lastLocation != null) {
						Double dist = GlobalFunc.calculateLocationDistance(lastLocation.getLatitude(),lastLocation.getLongitude(), flat, flng);
						if(dist > GlobalConstrants.LOCK_DISTANCE) {
							continue;
						}
					} else {
						continue;
					} 
				}

				friendList.add(item);

				SpinnerArray.add(item.nickName);
			}

		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			if (c != null) {

				c.close();
				c = null;
			}
		}

		// Entries are "All" followed by nicknames in friendList order, which keeps the
		// index-minus-one mapping valid.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SpinnerArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerUser.setAdapter(adapter);
	}

	private void loadPictures() {

		if(isLoadingPictures)
			return;

		isLoadingPictures = true;

		new AsyncTask<Void, Void, Boolean>() {
			// filled in the background, handed to the adapter on the UI thread
			final ArrayList<PictureItem> items = new ArrayList<PictureItem>();

			@Override
			protected void onPreExecute() {

				if(mProgressDialog != null && !isFinishing()) {
					mProgressDialog.show();
				}

				// Positions select the window: 0 means no time filter (from equals end), and 1 to
				// 4 mean the past 1, 7, 31 or 365 days. For example, with end = 1,000,000 position
				// 2 gives from = 1,000,000 − 7 × 86400 = 395,200.
				switch(spinnerTime.getSelectedItemPosition()) {

				case 0:

					istime = false;
					end = (System.currentTimeMillis() / 1000);
					from = end;
					created = "0";
					direction = "0";

					break;

				case 1:

					istime = true;
					end = (System.currentTimeMillis() / 1000);
					from = end - one_day_timestamp;
					created = "0";
					direction = "0";

					break;

				case 2:

					istime = true;
					end = (System.currentTimeMillis() / 1000);
					from = end - (one_day_timestamp * 7);
					created = "0";
					direction = "0";

					break;

				case 3:

					istime = true;
					end = (System.currentTimeMillis() / 1000);
					from = end - (one_day_timestamp * 31);
					created = "0";
					direction = "0";

					break;


				case 4:

					istime = true;
					istime = true;
					end = (System.currentTimeMillis() / 1000);
					from = end - (one_day_timestamp * 365);
					created = "0";
					direction = "0";

					break;
				}

				int index = spinnerUser.getSelectedItemPosition();
				if(index == 0) {

					isuser = false;
				} else {

					isuser = true;

					FriendItem item = null;
					try {
						// If the lookup fails, item stays null and uid becomes "", while isuser is
						// still true.
						item = friendList.get(index-1);
					} catch(Exception e) {
						e.printStackTrace();
					}

					if(item != null)
						uid = StringUtils.parseName(item.userName);
					else
						uid = "";
				}

				// The list is emptied before the request, so it shows nothing while loading and
				// stays empty if the request fails.
				pictureData.clear();
				mPicturesAdapter.notifyDataSetChanged();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				// The request uses the shared fields set in onPreExecute just before it; the
				// background thread reads them without changing them.
				HashMap<String, String> result = WebApiUtility.FindImages(apikey, istime, String.valueOf(from), String.valueOf(end), isuser, uid, false, "", "", "1000", created, direction, "20");

				if(result == null) {

					return false;
				}

				String code = result.get("code");

				// A code that is missing or not a number stays -1. Any value other than 0,
				// including -800, is treated as failure and shows the failure toast.
				int nCode = -1;
				try {
					nCode = Integer.valueOf(code);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(nCode == -800)
				{
					return false;
				}

				if(nCode != 0)
					return false;

				String list = result.get("list");

				JSONArray array = null;
				try {
					array = new JSONArray(list);

				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}

				// Each field is read in its own try block, so a missing field only leaves that
				// value null, or 0 for lat and lng. An object is kept only when both uid and
				// username are present.
				if(array != null) {

					for(int i =0; i <array.length(); i++) {

						JSONObject jsonobject = null;
						try {
							jsonobject = array.getJSONObject(i);

						} catch(Exception e) {
							e.printStackTrace();
						}

						if(jsonobject != null)
						{	
							String uid = null;
							try { 
								uid = jsonobject.getString("uid"); 
							} catch(Exception e) { 
								e.printStackTrace();
							}

							String username = null;
							try { 
								username = jsonobject.getString("username"); 
							} catch(Exception e) { 
								e.printStackTrace();
							}


							double lat = 0;
							try { 
								lat = Double.valueOf(jsonobject.getString("lat")); 
							} catch(Exception e) { 
								e.printStackTrace();
							}

							double lng = 0;
							try { 
								lng = Double.valueOf(jsonobject.getString("lng")); 

							} catch(Exception e) { 
								e.printStackTrace();
							}

							String lname = null;
							try { 
								lname = jsonobject.getString("lname"); 
							} catch(Exception e) { 
								e.printStackTrace();
							}

							String photourl = null;
							try { 
								photourl = jsonobject.getString("photourl"); 
							} catch(Exception e) { 
								e.printStackTrace();
							}


							String created = null;
							try { 
								created = jsonobject.getString("created"); 
							} catch(Exception e) { 
								e.printStackTrace();
							}

							String distance = null;
							try { 
								distance = jsonobject.getString("distance"); 

							} catch(Exception e) { 
								e.printStackTrace();
							}

							if(uid != null && username != null) {

								PictureItem item = new PictureItem();

								item.uid = uid;
								if(username != null)
									item.username = EncDecDes.getInstance().decrypt(username);
								item.lat = lat;
								item.lng = lng;
								
								if(lname != null)
									item.lname = EncDecDes.getInstance().decrypt(lname);
								
								item.photoUrl = photourl;

								item.created = created;
								item.distance = distance;
								
								// Looks up the locally stored pin location for the picture's owner
								// under the address uid@server_domain. The same distance rule as
								// in addItemsOnSpinnerUser then applies: the picture is dropped
								// when the owner has a location and it is too far away, or when
								// there is no current position.
								String remoteAddress = item.uid +"@"+GlobalConstrants.server_domain;
								
								String location = DatabaseUtils.getPinLocation(remoteAddress);
								Double flat = 0.0;
								Double flng = 0.0;

								if(location != null) {
									try {
										flat = GlobalFunc.getLatitude(location);
										flng = GlobalFunc.getLongitude(location);

									} catch(Exception e ) {
										e.printStackTrace();
									}
								}

								if(flat != 0 || flng != 0) {

									Location lastLocation = ImApp.getInstance().getLastLocation();
									if(lastLocation != null) {

										Double dist = GlobalFunc.calculateLocationDistance(lastLocation.getLatitude(),lastLocation.getLongitude(), flat, flng);
										if(dist > GlobalConstrants.LOCK_DISTANCE) {
											continue;
										}
									} else {
										continue;
									} 
								}
								
								// Results go into the task's own list, and pictureData is touched
								// only in onPostExecute on the UI thread.
								items.add(item);

							}
						}

					}
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// The flag is cleared before the result is checked, so a failed load does not
				// block the next one.
				isLoadingPictures = false;
				if(mProgressDialog != null && !isFinishing()) {
					mProgressDialog.hide();
				}

				if(result == null || !result) {
					GlobalFunc.showToast(PictureListActivity.this, R.string.alert_operation_failed, false);
				} else {
					for(PictureItem item : items)
						mPicturesAdapter.addItem(item);
					mPicturesAdapter.notifyDataSetChanged();
				}
				// Both the refresh and the load-more indicators are reset after success and after
				// failure alike.
				listView.onRefreshComplete();
				listView.onLoadMoreComplete();
			}

		}.execute();
	}

	/**
	 * Unless cancelled, calls loadPictures, waits one second, then refreshes the adapter and ends
	 * the pull-to-refresh indicator on the UI thread; cancelling also ends the indicator.
	 */
	private class PullToRefreshDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// Do not refresh photo list if process is canceled!
			if (!isCancelled()) {
				loadPictures();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			mPicturesAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			listView.onRefreshComplete();
		}

	}

	/**
	 * Does the same as PullToRefreshDataTask but ends the load-more indicator instead of the
	 * refresh one.
	 */
	private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Do not refresh photo list if process is canceled!
			if (!isCancelled()) {
				loadPictures();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {

				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			mPicturesAdapter.notifyDataSetChanged();
			listView.onLoadMoreComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {

			listView.onLoadMoreComplete();
		}

	}

	/**
	 * Reads the activity's pictureData directly and ignores the context it is given. addItem
	 * appends without notifying, so callers must call notifyDataSetChanged afterwards, as
	 * onPostExecute does.
	 */
	private class PicturesAdapter extends BaseAdapter {

		public PicturesAdapter(Context context) {

		}

		@Override
		public int getCount() {

			return pictureData.size();
		}
		
		@Override
		public PictureItem getItem(int position) {

			return pictureData.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The ID is just the position, so IDs change whenever the list is cleared and
			// reloaded.
			return position;
		}

		public void addItem(PictureItem it) {

			pictureData.add(it);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PictureListItemView itemView;
			if (convertView != null) {
				// Reuse casts the recycled view, which relies on every row being inflated from
				// picture_list_item.
				itemView = (PictureListItemView) convertView;
			} else {

				itemView = (PictureListItemView) getLayoutInflater().inflate(R.layout.picture_list_item, parent, false);
			}

			PictureItem pictureItem = null;
			try {
				// When pictureData is empty, or the position is out of range, the exception is
				// caught and the row is returned without being bound, keeping whatever content a
				// recycled view already held.
				if(pictureData != null && pictureData.size() > 0) {

					pictureItem = pictureData.get(position);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(pictureItem != null)
				itemView.bind(pictureItem);

			return itemView;
		}

	}

}
