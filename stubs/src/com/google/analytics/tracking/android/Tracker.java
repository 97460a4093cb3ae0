// Stand-in for Google Analytics v3's Tracker (can't be had): values set stay on the tracker and go
// with every hit; hits are kept in memory and logged, never sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> params = new HashMap<String, String>();

	Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		params.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(params);
		all.putAll(hit);
		hits.add(all);
		Log.i("GAV3", "hit " + all);
	}
}
