package com.syvonix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.utils.Enum;

/**
 * This class handles the store address page activity. Shows the details of a
 * store and lets the user call it or get driving directions to it.
 * 
 */
public class StoreLocatorAddress extends CoreActivity implements
		View.OnClickListener {
	private Bundle mBundle;

	/**
	 * Shows the name, address, phone and fax of the store passed in the
	 * intent.
	 * 
	 * @param savedInstanceState
	 *            a bundle containing the activity's previous state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator_address);

		// Every getString below expects these extras to have been set by StoreLocatorList. A
		// missing key sets null text.
		mBundle = getIntent().getExtras();

		((TextView) findViewById(R.id.store_address_txt_title))
				.setText(mBundle
						.getString(Enum.BUNDLE_KEY.KEY_STORE_NAME.getValue()));

		((TextView) findViewById(R.id.store_address_txt_address))
				.setText(mBundle
						.getString(Enum.BUNDLE_KEY.KEY_STORE_ADDRESS.getValue()));

		((TextView) findViewById(R.id.store_address_txt_tel))
				.setText(mBundle
						.getString(Enum.BUNDLE_KEY.KEY_STORE_PHONE.getValue()));

		((TextView) findViewById(R.id.store_address_txt_fax))
				.setText(mBundle
						.getString(Enum.BUNDLE_KEY.KEY_STORE_FAX.getValue()));

		// set the ClickListener to the button
		findViewById(R.id.store_address_btn_call).setOnClickListener(this);
		findViewById(R.id.store_address_btn_get_direction).setOnClickListener(
				this);
	}

	/**
	 * Handles on click process of the page. Referencing the button click based
	 * on view that has been clicked. @see android.view.View.OnClickListener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_address_btn_call:
			// ACTION_CALL dials directly with no confirmation step. The phone string is put after
			// "tel:" without any encoding.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ mBundle.getString(Enum.BUNDLE_KEY.KEY_STORE_PHONE.getValue())));
			startActivity(intent);

			// Google Analytics - START
			Tracker tracker = GoogleAnalytics.getInstance(
			        this).getTracker(getString(R.string.ga_trackingId));
			tracker.set(Fields.EVENT_CATEGORY,
			        "STORE");
			tracker.set(Fields.EVENT_ACTION, "CALL");
			// If KEY_STORE_ID was not stored as an int, getInt falls back to 0 and the label reads
			// "CALL_STORE_0".
			tracker.set(Fields.EVENT_LABEL, "CALL_STORE_"
			        + mBundle.getInt(Enum.BUNDLE_KEY.KEY_STORE_ID.getValue()));
			tracker.send(MapBuilder.createAppView().build());
			// Google Analytics - END
			break;

		case R.id.store_address_btn_get_direction:
			// Builds a driving-directions URL from the user's position to the store. Missing
			// doubles read as 0.0, which gives for example "saddr=0.0,0.0".
			Uri uri = Uri
					.parse("http://maps.google.com/maps?saddr="
							+ mBundle.getDouble(Enum.BUNDLE_KEY.KEY_MY_LAT.getValue())
							+ ","
							+ mBundle.getDouble(Enum.BUNDLE_KEY.KEY_MY_LNG.getValue())
							+ "&daddr="
							+ mBundle.getDouble(Enum.BUNDLE_KEY.KEY_STORE_LAT.getValue())
							+ ","
							+ mBundle.getDouble(Enum.BUNDLE_KEY.KEY_STORE_LNG.getValue())
							+ "&mode=driving");
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent2);

			// Google Analytics - START
			Tracker tracker2 = GoogleAnalytics.getInstance(
			        this).getTracker(getString(R.string.ga_trackingId));
			tracker2.set(Fields.EVENT_CATEGORY,
			        "STORE");
			tracker2.set(Fields.EVENT_ACTION, "GET_DIRECTION");
			tracker2.set(Fields.EVENT_LABEL, "GET_DIRECTION_STORE_"
			        + mBundle.getInt(Enum.BUNDLE_KEY.KEY_STORE_ID.getValue()));
			tracker2.send(MapBuilder.createAppView().build());
			// Google Analytics - END
			break;
		}
	}
}
