// Stand-in for the Google Maps API's OnMapReadyCallback (can't be had).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
