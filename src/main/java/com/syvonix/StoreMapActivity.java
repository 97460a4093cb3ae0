/*
 * Map screen with home and list buttons. onCreate requests the map asynchronously; onMapReady
 * keeps it, adds one titled marker at latitude -34, longitude 151 and moves the camera straight
 * there without animation. The list button shows a timeout toast while jsStore is null, otherwise
 * passes it to StoreLocatorSearch through that class's static field and opens it.
 */
package com.syvonix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvonix.utils.GpsTracker;

import org.json.JSONObject;

public class StoreMapActivity extends FragmentActivity implements OnMapReadyCallback, OnClickListener {

	private GoogleMap mGmap;
	private GpsTracker mGps;

	private JSONObject jsStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_map);
		
		findViewById(R.id.store_btn_home).setOnClickListener(this);
		findViewById(R.id.store_btn_list).setOnClickListener(this);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.stores_map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Called by the map fragment once the map is available.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGmap = googleMap;
		LatLng sydney = new LatLng(-34, 151);
		googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
	    googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_btn_home:
			finish();
			break;
			
		case R.id.store_btn_list:
			// A null jsStore is reported with the same timeout message used when a store request
			// fails.
			if (jsStore == null) {
				Toast.makeText(this, R.string.alert_connection_timeout, Toast.LENGTH_LONG).show();
			}
			else {
				Intent intent = new Intent(StoreMapActivity.this, StoreLocatorSearch.class);
				// Set before startActivity because StoreLocatorSearch parses this field in its
				// onCreate.
				StoreLocatorSearch.jsStore = jsStore;
				startActivity(intent);
			}
			break;
			
		default:
			break;
		}
	}

}
