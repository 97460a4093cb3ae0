// Stand-in for the Google Maps API's CameraUpdate (can't be had): a new centre, or a box to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}
}
