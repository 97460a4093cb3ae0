// Stand-in for the Google Maps API's Marker (can't be had): a pin on the map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private String snippet;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
}
