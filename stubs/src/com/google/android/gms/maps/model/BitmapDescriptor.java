// Stand-in for the Google Maps API's BitmapDescriptor (can't be had): the drawable a pin shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
