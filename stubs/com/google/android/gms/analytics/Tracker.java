// Stand-in for Google Analytics' Tracker: sends nothing; every hit given to send() is kept, as a
// copy, in a list that getHits() returns.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		hits.add(Collections.unmodifiableMap(new HashMap<String, String>(hit)));
	}

	/** The hits sent so far, oldest first (a snapshot). */
	public List<Map<String, String>> getHits() {
		synchronized (hits) {
			return new ArrayList<Map<String, String>>(hits);
		}
	}

	/** The "ga_trackingId" read from the tracker XML, or null. */
	public String getTrackingId() {
		return trackingId;
	}
}
