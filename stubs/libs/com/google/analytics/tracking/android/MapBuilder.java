// Stand-in for the Google Analytics v3 MapBuilder: builds the hit's parameters, which the
// Tracker stand-in then drops.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mParams = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mParams.put("&t", "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
