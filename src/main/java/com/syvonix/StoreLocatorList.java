package com.syvonix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.model.ModelStore;
import com.syvonix.utils.Enum;
import com.syvonix.utils.GpsTracker;
import com.syvonix.utils.Parsers;

import org.json.JSONObject;

/**
 * This class handles the store locator page activity. Enabling user to see the
 * list of stores in the chosen area.
 * 
 */
public class StoreLocatorList extends CoreActivity implements View.OnClickListener {

	/**
	 * Static store data read by Parsers.parseStore. It must be set before this activity starts, or
	 * parsing has no input.
	 */
	public static JSONObject jsStore;

	private ModelStore mFilteredItems;

	/**
	 * Lists the stores of the area passed in the intent and opens the address
	 * page of the chosen store.
	 * 
	 * @param savedInstanceState
	 *            a bundle containing the activity's previous state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator_list);

		// set the ClickListener to the button
		findViewById(R.id.store_list_btn_map).setOnClickListener(this);

		// The position is taken when a row is tapped, not here. Its values are whatever the
		// tracker reports at that moment.
		GpsTracker mGps = new GpsTracker(this);

		Bundle bundle = getIntent().getExtras();

		try {
			int areaCode = bundle
					.getInt(Enum.BUNDLE_KEY.KEY_AREA.getValue());

			mFilteredItems = Parsers.parseStore(jsStore, areaCode);

			// With no stores parsed, onCreate returns early. No adapter or item listener is set,
			// so the list stays empty.
			if (mFilteredItems == null) {
				return;
			}
		} catch (Exception e) {
			// If parsing throws, the list stays empty, as with no stores.
			e.printStackTrace();
			return;
		}

		ListView mListStore = (ListView) findViewById(R.id.store_list_lv);

		mListStore.setAdapter(new StoreListAdapter());
		mListStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent intent = new Intent(StoreLocatorList.this,
						StoreLocatorAddress.class);

				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_ID.getValue(), mFilteredItems.getId(position));
				// Name and address follow the app language. Any language other than English falls
				// back to the Thai fields.
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_NAME.getValue(),
						Enum.lang.equals(Enum.LANG.EN
								.getValue()) ? mFilteredItems
								.getName_en(position) : mFilteredItems
								.getName_th(position));
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_ADDRESS.getValue(), Enum.lang
						.equals(Enum.LANG.EN.getValue()) ? mFilteredItems
						.getAddress_en(position) : mFilteredItems
						.getAddress_th(position));
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_PHONE.getValue(), mFilteredItems
						.getTel(position));
				// Fax is always shown as "-". This screen passes no fax number.
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_FAX.getValue(), "-");
				intent.putExtra(Enum.BUNDLE_KEY.KEY_MY_LAT.getValue(), mGps.getLatitude());
				intent.putExtra(Enum.BUNDLE_KEY.KEY_MY_LNG.getValue(), mGps.getLongitude());
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_LAT.getValue(),
						mFilteredItems.getLatitude(position));
				intent.putExtra(Enum.BUNDLE_KEY.KEY_STORE_LNG.getValue(),
						mFilteredItems.getLongitude(position));
				startActivity(intent);

			}
		});
	}

	/**
	 * Handles on click process of the page. Referencing the button click based
	 * on view that has been clicked. @see android.view.View.OnClickListener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_list_btn_map:
			// The map button closes this list. That assumes the map screen is the one below it on
			// the back stack.
			finish();
			break;
		}
	}

	class StoreListAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;

		public StoreListAdapter() {
			m_inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mFilteredItems.getCount();
		}

		@Override
		public Object getItem(int location) {
			return null;
		}

		@Override
		public long getItemId(int id) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only the title changes per row, so a recycled view needs nothing reset.
			if (convertView == null)
				convertView = m_inflater.inflate(
						R.layout.item_store_locator_list,
						null);

			((TextView) convertView
					.findViewById(R.id.item_store_locator_list_txt_title))
					.setText(Enum.lang.equals(Enum.LANG.EN.getValue()) ? mFilteredItems
							.getName_en(position) : mFilteredItems
							.getName_th(position));

			return convertView;
		}
	}

}
