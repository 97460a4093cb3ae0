// Stand-in for the Google Maps API's UiSettings (can't be had): shows or hides the zoom buttons.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {

	private final View zoomControls;

	UiSettings(View zoomControls) {
		this.zoomControls = zoomControls;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
