/*
 * Wraps a banner AdView for one activity. createAdView builds the view and returns it for the
 * caller to place, and loadAd requests an ad. pause, resume and destroy forward lifecycle calls.
 * Each method other than createAdView does nothing until createAdView has run.
 */
package jp.solvolin.manga_kit;

import android.app.Activity;
import android.view.View;

import util.log.Logger;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * 広告バナー
 * 
 */
public class AdBanner {
	private static final String TAG = AdBanner.class.getSimpleName();

	private Activity activity;
	private AdView adView;

	public AdBanner(Activity activity) {
		this.activity = activity;
	}

	public View createAdView() {
		Logger.debug("createAdView");
		// Each call makes a new AdView and replaces the reference to the previous one.
		adView = new AdView(activity);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		return adView;
	}

	public void loadAd() {
		Logger.debug("loadAd mAdView: %h", adView);
		if (adView != null) {
			AdRequest adRequest = new AdRequest.Builder()
					.build();

			// Load ads into Banner Ads
			adView.loadAd(adRequest);
		}
	}

	public void pause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void resume() {
		if (adView != null) {
			adView.resume();
		}
	}

	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
	}

}
