/*
 * Shows stores as pins on a map and opens a store's details when its pin is tapped. onCreate wires
 * the two buttons, creates the GpsTracker and asks for the map asynchronously; onMapReady keeps
 * the map, installs the marker listener, then posts loadingStore. loadingStore fetches the store
 * JSON, parses it into mModelStore, adds one pin per store with its row index as the snippet, and
 * fitting the camera to all pins. The marker listener maps a pin back to its row to build the
 * detail intent, and the list button hands the raw JSON to StoreLocatorSearch through its static
 * field.
 */
package com.syvonix;

import static com.syvonix.utils.Enum.lang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvonix.model.ModelStore;
import com.syvonix.utils.Enum.BUNDLE_KEY;
import com.syvonix.utils.Enum.LANG;
import com.syvonix.utils.Enum.URLS;
import com.syvonix.utils.GpsTracker;
import com.syvonix.utils.Parsers;
import com.syvonix.utils.Utils;

import java.util.Vector;

import org.json.JSONObject;

public class StoreLocatorMap extends FragmentActivity implements OnMapReadyCallback, OnClickListener {

	private GoogleMap mGmap;
	private GpsTracker mGps;

	/**
	 * Pins in the order they were added, so pin k holds row k of mModelStore; fixZoom reads their
	 * positions from here.
	 */
	private Vector<Marker> vMarker;
	private int reloadCount;
	
	/**
	 * Raw response kept only so the list button can forward it; it stays null until a load
	 * succeeds.
	 */
	private JSONObject jsStore;
	private ModelStore mModelStore;
	
	@Override
	public void onMapReady(GoogleMap googleMap) {		
		mGmap = googleMap;
		mGmap.getUiSettings().setZoomControlsEnabled(false);
		// Pins exist only after a successful load, so mModelStore is already set whenever this
		// listener can fire.
		mGmap.setOnMarkerClickListener(new OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker) {
				try {
					// the snippet holds the store index in mModelStore
					String strPos = marker.getSnippet();
					if (strPos != null) {

						// The snippet was written as ""+i when the pin was added, so this yields
						// the row index, e.g. "3" gives row 3; a parse or lookup failure is caught
						// below and the click does nothing.
						int i = Integer.parseInt(marker.getSnippet());								
						Intent intent = new Intent(StoreLocatorMap.this, StoreLocatorAddress.class);
						intent.putExtra(BUNDLE_KEY.KEY_STORE_ID.getValue(), mModelStore.getId(i));
						// lang selects the English fields when it equals the EN value; any other
						// value uses the Thai name and address.
						intent.putExtra(BUNDLE_KEY.KEY_STORE_NAME.getValue(), lang.equals(LANG.EN.getValue()) ? mModelStore.getName_en(i) : mModelStore.getName_th(i));
						intent.putExtra(BUNDLE_KEY.KEY_STORE_ADDRESS.getValue(), lang.equals(LANG.EN.getValue()) ? mModelStore.getAddress_en(i) : mModelStore.getAddress_th(i));
						intent.putExtra(BUNDLE_KEY.KEY_STORE_PHONE.getValue(), mModelStore.getTel(i));
						intent.putExtra(BUNDLE_KEY.KEY_STORE_FAX.getValue(), "-");
						// The device position is read at tap time, not when the pins were loaded.
						intent.putExtra(BUNDLE_KEY.KEY_MY_LAT.getValue(), mGps.getLatitude());
						intent.putExtra(BUNDLE_KEY.KEY_MY_LNG.getValue(), mGps.getLongitude());
						intent.putExtra(BUNDLE_KEY.KEY_STORE_LAT.getValue(), mModelStore.getLatitude(i));
						intent.putExtra(BUNDLE_KEY.KEY_STORE_LNG.getValue(), mModelStore.getLongitude(i));
						startActivity(intent);	
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false lets the map's default marker behaviour run as well as opening
				// the detail screen.
				return false;
			}
		});
		
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {		
			@Override
			public void run() {
				loadingStore();
			}
		};
		
		// Posting defers loadingStore until after onMapReady returns; it must run after mGmap is
		// set because the response handler adds pins to it.
		handler.post(runnable);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator_map);
		
		findViewById(R.id.store_btn_home).setOnClickListener(this);
		findViewById(R.id.store_btn_list).setOnClickListener(this);
		
		mGps = new GpsTracker(StoreLocatorMap.this);
		
		vMarker = new Vector<Marker>();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.stores_map);
		mapFragment.getMapAsync(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
    	Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));	
    	tracker.set("&cd", "STORE_SCREEN");
    	tracker.send(MapBuilder.createAppView().build());
	}

	private void loadingStore() {
		Utils.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading_data));
		
		AQuery aq = new AQuery(this);
		// The store URL is formatted with the arguments 1 and 200, so at most the rows that one
		// request returns become pins.
		aq.ajax(String.format(URLS.URL_STORE.getValue(), 1, 200), JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null body is treated as a failed request and shown as a timeout toast; the
				// progress dialog is dismissed on both paths.
				if (json != null) {
					jsStore = json;
					mModelStore = Parsers.parseStore(json);
					
					for (int i=0; i<mModelStore.getCount(); i++) {
						LatLng pos = new LatLng(mModelStore.getLatitude(i), mModelStore.getLongitude(i));
						Marker marker = mGmap.addMarker(new MarkerOptions().position(pos)
				    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin)));
						marker.setSnippet(""+i);
						vMarker.add(marker);
					}
					
					// fix position
					fixZoom();
				}
				else {
					Toast.makeText(StoreLocatorMap.this, getString(R.string.alert_connection_timeout), Toast.LENGTH_SHORT).show();
				}
				
				Utils.dismissProgressDialog();
				
				super.callback(url, json, status);
			}
		});
	}
	
	/**
	 * Fits the camera to every pin with 50 px padding; for two pins the camera zooms to the
	 * smallest box holding both. An empty list is skipped because LatLngBounds.Builder.build
	 * throws when no point was included.
	 */
	private void fixZoom() {
		try {
			if (vMarker.size() == 0) {
				// do nothing	
			}
			else {
				LatLngBounds.Builder bc = new LatLngBounds.Builder();
				 for (int o=0; o<vMarker.size(); o++) {
					 bc.include(vMarker.get(o).getPosition());
					 Log.d(" Marker# "+String.valueOf(o), 
							 String.valueOf(vMarker.get(o).getPosition().latitude) +" : "+String.valueOf(vMarker.get(o).getPosition().longitude));
				 }
				 
				 this.mGmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_btn_home:
			finish();
			break;
			
		case R.id.store_btn_list:
			// Until the store request succeeds the list button does nothing.
			if (jsStore != null) {
				Intent intent = new Intent(StoreLocatorMap.this, StoreLocatorSearch.class);
				// The static field must be set before startActivity, since StoreLocatorSearch
				// parses it in onCreate.
				StoreLocatorSearch.jsStore = jsStore;
				startActivity(intent);
			}
			break;
			
		default:
			break;
		}
	}
	
}
