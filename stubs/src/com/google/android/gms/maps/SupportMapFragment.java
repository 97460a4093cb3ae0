// Stand-in for the Google Maps API's SupportMapFragment (can't be had): a support Fragment whose
// view is the map drawn by the GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap(inflater.getContext());
		return map.view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		// The map is null if this runs before onCreateView. The Maps API's fragment waits for its
		// map.
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
