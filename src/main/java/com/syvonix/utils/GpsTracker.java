/*
 * Reads the last fix the device already holds, GPS first and the network provider if GPS has none,
 * once at construction; it never asks for a new fix.
 */
package com.syvonix.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GpsTracker {
	private Location mLocation;

	public GpsTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLocation == null) {
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}

	public double getLatitude() {
		// With no fix from either provider, both getters return 0.
		return (mLocation != null) ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return (mLocation != null) ? mLocation.getLongitude() : 0;
	}
}
