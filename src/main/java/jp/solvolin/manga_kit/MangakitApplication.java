/*
 * Application subclass that holds public manager fields, which start null, and one analytics
 * Tracker. The OpenCV native library loads when the class is initialized. onCreate builds the
 * tracker and initializes the Facebook SDK.
 */
package jp.solvolin.manga_kit;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MangakitApplication extends Application {
	public ShopDataManager shopDataManager = null;
	public StampDownloader stampDownloader = null;
	public FeedManager feedManager = null;
	public PreinstallInstaller preinstallInstaller = null;
	public CampaignManager campaignManager = null;
	/**
	 * Null until onCreate has run, so getTracker returns null before then.
	 */
	private Tracker tracker = null;

	static {
		// The library loads once per process, when this class is first initialized.
		System.loadLibrary("opencv_java3");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = createTracker();
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	public Tracker getTracker() {
		return tracker;
	}

	public Tracker createTracker() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.a(false);
		// The tracker's settings come from the R.xml.tracker resource.
		return analytics.newTracker(R.xml.tracker);
	}
}
