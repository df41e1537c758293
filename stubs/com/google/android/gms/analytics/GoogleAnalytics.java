// Stand-in for Google Analytics' GoogleAnalytics: sends nothing. It hands out Trackers that keep
// their hits in memory and records the activities reported as started and stopped.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {
	/** Simple class names of the activities given to reportActivityStart, in order. */
	public static final List<String> startedActivities = Collections.synchronizedList(new ArrayList<String>());
	/** Simple class names of the activities given to reportActivityStop, in order. */
	public static final List<String> stoppedActivities = Collections.synchronizedList(new ArrayList<String>());

	private static GoogleAnalytics instance;

	private final Context context;
	private boolean flag;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/** One instance per application context (a new Application, as in each test, gets a new one). */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new GoogleAnalytics(application);
		}
		return instance;
	}

	/** The app calls this with false; the value is kept and changes nothing here. */
	public void a(boolean value) {
		flag = value;
	}

	/**
	 * Reads the tracking id from the tracker XML (a string resource named "ga_trackingId"); a
	 * missing or unreadable resource leaves it null.
	 */
	public Tracker newTracker(int xmlResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(xmlResId);
			try {
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
							&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
						trackingId = parser.nextText().trim();
						break;
					}
				}
			} finally {
				parser.close();
			}
		} catch (Exception e) {
			// No usable tracker settings: the tracker still records hits.
		}
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		startedActivities.add(activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		stoppedActivities.add(activity.getClass().getSimpleName());
	}
}
