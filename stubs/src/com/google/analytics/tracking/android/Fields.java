// Stand-in for Google Analytics v3's Fields (can't be had): the parameter keys the app sets.
package com.google.analytics.tracking.android;

public class Fields {
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
}
