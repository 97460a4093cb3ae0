/*
 * Lists regions and lets the user filter stores by name. Callers set the static jsStore before
 * starting it; onCreate parses it into mModelStore and shows the region names from a string array.
 * Tapping a region opens StoreLocatorList with a one-based area number and forwards the same JSON.
 * Typing text rebuilds mFilteredItems from the stores whose name starts with the text and swaps in
 * a store adapter whose taps open StoreLocatorAddress; clearing the text swaps the region adapter
 * and its click handler back in. The two adapters and the click handlers share mFilteredItems, so
 * it must be rebuilt before the store adapter is attached.
 */
package com.syvonix;

import static com.syvonix.utils.Enum.lang;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.model.ModelStore;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.LANG;
import com.syvonix.utils.GpsTracker;
import com.syvonix.utils.Parsers;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreLocatorSearch extends CoreActivity implements OnClickListener {
	
	private ListView mListStore;

	/**
	 * Shared with the launching screens, which assign it right before startActivity; this screen
	 * only reads and forwards it.
	 */
	public static JSONObject jsStore;
	private ModelStore mModelStore;
	
	private GpsTracker mGps;
	/**
	 * Subset of mModelStore for the current search text; positions in the store list index this,
	 * not mModelStore.
	 */
	private ModelStore mFilteredItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator_search);
		
		findViewById(R.id.store_search_btn_map).setOnClickListener(this);
		
		mGps = new GpsTracker(StoreLocatorSearch.this);
		
		try {
			// If parsing fails mModelStore stays null, and typing then leaves the region list in
			// place because filterByText is skipped.
			mModelStore = Parsers.parseStore(jsStore);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		mListStore = (ListView) findViewById(R.id.store_search_lv);
		mListStore.setAdapter(new RegionListAdapter());
		// Kept in a final local so the text watcher can reattach the same handler when the search
		// box is cleared.
		final OnItemClickListener regionClick = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent(StoreLocatorSearch.this, StoreLocatorList.class);
				// Rows are zero-based but the area sent is one-based: the first region row sends
				// 1, the third sends 3.
				intent.putExtra(BUNDLE_KEY.KEY_AREA.getValue(), position+1);
				StoreLocatorList.jsStore = StoreLocatorSearch.jsStore;
				startActivity(intent);
			}
		};
		mListStore.setOnItemClickListener(regionClick);
		
		EditText edtSearch;
		edtSearch = (EditText) findViewById(R.id.store_search_edt_search);
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text switches the list to store results. Clearing the text restores
				// the region list and its click handler.
				if (s.length() > 0) {
					
					if (mModelStore != null) {
						filterByText(s);
					}
				}
				else {
					mListStore.setAdapter(new RegionListAdapter());
					mListStore.setOnItemClickListener(regionClick);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void filterByText(CharSequence s) {
		// Parallel vectors: index k of every vector describes the same matching store, and they
		// are passed to ModelStore in this same field order.
		Vector<Integer> id 				= new Vector<Integer>();
		Vector<String> code 			= new Vector<String>();
		Vector<String> name_th 			= new Vector<String>();
		Vector<String> name_en 			= new Vector<String>();
		Vector<String> tel 				= new Vector<String>();
		Vector<String> address_th 		= new Vector<String>();
		Vector<String> address_en 		= new Vector<String>();
		Vector<String> province 		= new Vector<String>();
		Vector<String> postcode 		= new Vector<String>();
		Vector<Integer> area 			= new Vector<Integer>();
		Vector<Double> latitude 		= new Vector<Double>();
		Vector<Double> longitude 		= new Vector<Double>();
		Vector<String> status 			= new Vector<String>();
		Vector<JSONArray> manager 		= new Vector<JSONArray>();
		
		// Both the search text and each name are lower-cased with the default locale, so matching
		// ignores case.
		String constraint = s.toString().toLowerCase(Locale.getDefault());
		if ((constraint != null) && (constraint.toString().length() > 0)) {
			for (int i=0; i<mModelStore.getCount(); i++) {
				String name;
				
				// Only the name in the current language is searched; the other language's name
				// never matches.
				if( lang.equals(LANG.EN.getValue()) ) {
					name = mModelStore.getName_en(i);
				}
				else {
					name = mModelStore.getName_th(i);
				}
				
				// Prefix match only, on the name in the current language. For example, "ho"
				// matches "SyvoNix X" but not "X SyvoNix".
				if( name.toLowerCase(Locale.getDefault()).startsWith(constraint) ) {			
					// Every field of a matching store is copied so the filtered model can feed the
					// detail screen on its own. With names Alpha, Beta, Alps and the text "al",
					// rows 0 and 2 match and become filtered positions 0 and 1.
					id.add(mModelStore.getId(i));;
					code.add(mModelStore.getCode(i));
					name_th.add(mModelStore.getName_th(i));
					name_en.add(mModelStore.getName_en(i));
					tel.add(mModelStore.getTel(i));
					address_th.add(mModelStore.getAddress_th(i));
					address_en.add(mModelStore.getAddress_en(i));
					province.add(mModelStore.getProvince(i));
					postcode.add(mModelStore.getPostcode(i));
					area.add(mModelStore.getArea(i));
					latitude.add(mModelStore.getLatitude(i));
					longitude.add(mModelStore.getLongitude(i));
					status.add(mModelStore.getStatus(i));
					manager.add(mModelStore.getManager(i));
				}
			}
		}
		
		// A new model is built on every text change and replaces the previous one; an empty result
		// yields an empty list.
		mFilteredItems = new ModelStore(id, code, name_th, name_en, tel, address_th, address_en, province, postcode,
				area, latitude, longitude, status, manager);		
		
		mListStore.setAdapter(new StoreListAdapter());
		// position is looked up in mFilteredItems, so it matches the row shown by
		// StoreListAdapter.
		mListStore.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) 
			{
				Intent intent = new Intent(StoreLocatorSearch.this, StoreLocatorAddress.class);
				intent.putExtra(BUNDLE_KEY.KEY_STORE_ID.getValue(), mFilteredItems.getId(position));
				intent.putExtra(BUNDLE_KEY.KEY_STORE_NAME.getValue(), lang.equals(LANG.EN.getValue()) ? mFilteredItems.getName_en(position) : mFilteredItems.getName_th(position));
				intent.putExtra(BUNDLE_KEY.KEY_STORE_ADDRESS.getValue(), lang.equals(LANG.EN.getValue()) ? mFilteredItems.getAddress_en(position) : mFilteredItems.getAddress_th(position));
				intent.putExtra(BUNDLE_KEY.KEY_STORE_PHONE.getValue(), mFilteredItems.getTel(position));
				intent.putExtra(BUNDLE_KEY.KEY_STORE_FAX.getValue(), "-");
				// The device position is read when the row is tapped.
				intent.putExtra(BUNDLE_KEY.KEY_MY_LAT.getValue(),mGps.getLatitude());
				intent.putExtra(BUNDLE_KEY.KEY_MY_LNG.getValue(), mGps.getLongitude());
				intent.putExtra(BUNDLE_KEY.KEY_STORE_LAT.getValue(), mFilteredItems.getLatitude(position));
				intent.putExtra(BUNDLE_KEY.KEY_STORE_LNG.getValue(), mFilteredItems.getLongitude(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_search_btn_map:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * One row per entry of the list_region string array; the row position is what the region click
	 * turns into an area number.
	 */
	class RegionListAdapter extends BaseAdapter {
		private LayoutInflater m_inflater = null;
		/**
		 * The string array is read when the adapter is created, so a new adapter picks up the
		 * current resources.
		 */
		private String[] arrRegion = getResources().getStringArray(R.array.list_region);
		
		public RegionListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return arrRegion.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused as is; only the title text is replaced.
			if( row == null ) {
				row = m_inflater.inflate(R.layout.item_store_locator_search, null);
			}
			
			TextView txtTitle 	= (TextView) row.findViewById(R.id.item_store_locator_search_txt_title);	
			txtTitle.setText(arrRegion[position]);
			
			return row;
		}
	}
	
	/**
	 * Reads mFilteredItems on every call rather than holding a copy, so it always reflects the
	 * model assigned just before it was attached.
	 */
	class StoreListAdapter extends BaseAdapter {
		private LayoutInflater m_inflater = null;
		
		public StoreListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mFilteredItems.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if( row == null ) {
				row = m_inflater.inflate(R.layout.item_store_locator_list, null);
			}
			
			TextView txtTitle 	= (TextView) row.findViewById(R.id.item_store_locator_list_txt_title);
			// Shows the English or Thai name by the same lang test the filter uses.
			txtTitle.setText( lang.equals(LANG.EN.getValue()) ? mFilteredItems.getName_en(position) : mFilteredItems.getName_th(position));
			
			return row;
		}
	}
	
}
