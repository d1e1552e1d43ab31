/*
 * Shows a list of countries, each with a flag, a name and a dialing code, and returns the tapped
 * entry to the calling activity. onCreate parses every entry of the country_code string array into
 * a CountryItem, gives the list to MyAdapter and installs a click listener. On a tap, the listener
 * puts the code, name, flag resource id and language code into a result intent and finishes. The
 * optional "need_what" extra is read before the adapter draws any row and decides whether rows
 * show the code column.
 */
package com.briteno.pictalk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briteno.pictalk.R;

import java.util.ArrayList;
import java.util.List;

public class CountryListActivity extends BaseActivity {
	/**
	 * Built while the activity object is constructed, with an empty list; onCreate replaces its
	 * data before the ListView gets it.
	 */
	MyAdapter adapter = new MyAdapter(this);
	/**
	 * One parsed row. flag holds a drawable resource id, and langCode is the same text that names
	 * that drawable.
	 */
	private class CountryItem {
		public String countryName;
		public String code;
		public int flag;
		public String langCode;
	}
	/**
	 * Null when the extra is absent. Only the exact value "country" changes behaviour: the code
	 * column is hidden in getView.
	 */
	String strNeedWhat;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countrycodeflag);
		
		Intent intent = getIntent();
		if (intent != null) {
			strNeedWhat = intent.getStringExtra("need_what");
		}
		
		////////// Set Title////////////
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.title_region));

		// Each entry has the form "Name(code)?lang"
		String[] strCode = getResources().getStringArray(R.array.country_code);
		int len = strCode.length;
		List<CountryItem> list = new ArrayList<CountryItem>();

		// For an entry "Abc(+12)?xy", '(' is at 3 and ')' at 7, so nClosePos becomes 8. That yields
		// name "Abc", code "+12", and language "xy" from index 9 on, skipping the single character
		// after ')'.
		for(int i = 0 ; i < len ; i++) {
			int nPos = strCode[i].indexOf("(");
			int nClosePos = strCode[i].indexOf(")");

			// nClosePos now points one past ')'. The code substring ends at nClosePos - 1, and the
			// language part starts at nClosePos + 1.
			nClosePos += 1;
			// An entry without '(' gives nPos = -1, so substring(0, -1) throws and the catch drops
			// that entry. The list keeps only the entries that parsed.
			try {
				CountryItem i_item = new CountryItem();

				i_item.countryName = strCode[i].substring(0, nPos);
				i_item.code = strCode[i].substring(nPos + 1, nClosePos - 1);
				// getIdentifier returns 0 when no drawable named "flag_" plus the language part
				// exists.
				i_item.flag = getResources().getIdentifier("flag_" + strCode[i].substring(nClosePos + 1, strCode[i].length()),
						"drawable", getPackageName());
				i_item.langCode = strCode[i].substring(nClosePos + 1, strCode[i].length());

				list.add(i_item);
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
		adapter.setItems(list);
		ListView listView = (ListView)findViewById(R.id.listview);

		listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line_color)));
		listView.setDividerHeight(1);

		//OnclickListener  set
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position maps straight into the adapter's list, so the item is the
						// same CountryItem that was drawn in that row.
						CountryItem i_item = (CountryItem)adapter.getItem(position);
						Intent intent = new Intent();
						String strcode	 =	i_item.code;
						// Keeps the code from its first '+' on. For example, " +12" becomes "+12",
						// and "+12" stays as is.
						int nPlushPos	=	strcode.indexOf('+',0);
						strcode			=	strcode.substring(nPlushPos);
						intent.putExtra("country_code", strcode);
						intent.putExtra("region", i_item.countryName);
						// The drawable id is sent as a decimal string, so the receiver must parse
						// it back to an int.
						intent.putExtra("flag_id", String.valueOf(i_item.flag));
						intent.putExtra("lang_code", i_item.langCode);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		switch (itemId) {
		// Finishing here sets no result, so the caller receives RESULT_CANCELED and no country
		// extras.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MyAdapter extends BaseAdapter {
		List<CountryItem> mData;

		public MyAdapter(Context context) {
			mData = new ArrayList<CountryItem>();
		}

		/**
		 * Stores the caller's list itself, not a copy. Later changes to that list show up only
		 * after the ListView redraws.
		 */
		public void setItems(List<CountryItem> list) {
			mData = list;
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			// Recycled rows already carry a ViewHolder tag, so only freshly inflated rows pay for
			// findViewById.
			if (convertView != null) {
				v = convertView;
			} else {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.listview_flagcode, parent, false);
			}

			ViewHolder holder = (ViewHolder)v.getTag();
			// The holder is built once per inflated row view. Visibility and typeface choices are
			// therefore fixed when the row is first created and are not redone on reuse.
			if(holder == null) {
				holder = new ViewHolder();
				holder.mImgFlag = (ImageView)v.findViewById(R.id.flag);
				holder.mTxtCountryName = (TextView)v.findViewById(R.id.country);
				holder.mTxtCountryCode = (TextView)v.findViewById(R.id.code);
				
				if(strNeedWhat != null && strNeedWhat.equals("country")) {
					
					holder.mTxtCountryCode.setVisibility(View.GONE);
					mApp.setMyTypeFace(holder.mTxtCountryName);
					mApp.setMyTypeFace(holder.mTxtCountryCode);
				} else {
					mApp.setMyTypeFace(holder.mTxtCountryName);
				}
				v.setTag(holder);
			}

			// Every row is refilled from its CountryItem, so a recycled view never shows the
			// previous item's flag or text.
			CountryItem i_item = (CountryItem)getItem(position);
			holder.mImgFlag.setImageDrawable(getResources().getDrawable(i_item.flag));
			holder.mTxtCountryName.setText(i_item.countryName);
			holder.mTxtCountryCode.setText(i_item.code);
			return v;
		}

		class ViewHolder {
			ImageView	mImgFlag;
			TextView	mTxtCountryName;
			TextView	mTxtCountryCode;
		}
	}
}
