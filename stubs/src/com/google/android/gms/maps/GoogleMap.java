// Stand-in for the Google Maps API's GoogleMap (can't be had): draws no tiles; each marker is a
// tappable pin (icon and title) placed by its latitude/longitude around the camera's centre.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final FrameLayout view;
	private final FrameLayout pins;
	private final UiSettings uiSettings;
	private OnMarkerClickListener markerClickListener;
	private double centerLat, centerLng, degreesPerPixel = 0.001;
	private LatLngBounds fitBounds;
	private int fitPadding;

	GoogleMap(Context context) {
		pins = new FrameLayout(context) {
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				layoutPins(right - left, bottom - top);
			}
		};
		ZoomControls zoom = new ZoomControls(context);
		zoom.setOnZoomInClickListener(v -> zoomBy(0.5));
		zoom.setOnZoomOutClickListener(v -> zoomBy(2));
		view = new FrameLayout(context);
		view.setBackgroundColor(0xFFE8E4D8);
		view.addView(pins, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.addView(zoom, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		uiSettings = new UiSettings(zoom);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		TextView pin = new TextView(pins.getContext());
		// The title is always drawn under the pin here; on the real map it shows only in the info
		// window after a tap.
		pin.setText(options.getTitle());
		pin.setTextColor(Color.BLACK);
		pin.setGravity(Gravity.CENTER);
		if (options.getIcon() != null) {
			pin.setCompoundDrawablesWithIntrinsicBounds(0, options.getIcon().resId, 0, 0);
		} else {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(Color.RED);
			int size = (int) (16 * pins.getResources().getDisplayMetrics().density);
			dot.setIntrinsicWidth(size);
			dot.setIntrinsicHeight(size);
			pin.setCompoundDrawablesWithIntrinsicBounds(null, dot, null, null);
		}
		pin.setTag(marker);
		pin.setOnClickListener(v -> {
			// as on the real map, a click the listener does not consume centres the marker
			if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
				moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			}
		});
		pins.addView(pin, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		// A bounds update is held until the next layout here, whereas the real map throws if a
		// bounds update with padding comes before the map has a size.
		fitBounds = update.bounds;
		fitPadding = update.padding;
		if (update.target != null) {
			centerLat = update.target.latitude;
			centerLng = update.target.longitude;
		}
		pins.requestLayout();
	}

	public void animateCamera(CameraUpdate update) {
		// This jumps at once; the real map animates the move.
		moveCamera(update);
	}

	private void zoomBy(double factor) {
		fitBounds = null;
		degreesPerPixel *= factor;
		pins.requestLayout();
	}

	// A bounds update is fitted once the view's size is known; each pin's tip marks its point.
	private void layoutPins(int w, int h) {
		if (fitBounds != null) {
			LatLng sw = fitBounds.southwest, ne = fitBounds.northeast;
			centerLat = (sw.latitude + ne.latitude) / 2;
			centerLng = (sw.longitude + ne.longitude) / 2;
			double d = Math.max((ne.latitude - sw.latitude) / Math.max(1, h - 2 * fitPadding),
					(ne.longitude - sw.longitude) / Math.max(1, w - 2 * fitPadding));
			if (d > 0) {
				degreesPerPixel = d;
			}
		}
		for (int i = 0; i < pins.getChildCount(); i++) {
			View pin = pins.getChildAt(i);
			LatLng p = ((Marker) pin.getTag()).getPosition();
			// Pins are placed linearly in degrees around the centre, not by the Mercator
			// projection the real map uses.
			int x = (int) (w / 2 + (p.longitude - centerLng) / degreesPerPixel);
			int y = (int) (h / 2 - (p.latitude - centerLat) / degreesPerPixel);
			int pw = pin.getMeasuredWidth();
			int top = y - ((TextView) pin).getCompoundPaddingTop(); // the icon above the point, the title below it
			pin.layout(x - pw / 2, top, x - pw / 2 + pw, top + pin.getMeasuredHeight());
		}
	}
}
