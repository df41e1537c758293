package jp.solvolin.manga_kit.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import jp.solvolin.manga_kit.R;
import standin.StandInServer;

/** The user on the services' authorization pages, and waiting for the app's background work. */
final class StandInUser {
	private StandInUser() {
	}

	/**
	 * Polls up to 1500 times, 20 ms apart (about 30 s). Each pass idles the main looper so posted
	 * callbacks run. Fails if done is still false after the last pass.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The WebView of the newest dialog, once it has been handed a page. */
	static WebView authWebView(String urlStart) throws InterruptedException {
		// Each step is null-checked because the dialog and its WebView appear only after
		// background work. String.valueOf turns a not yet loaded null URL into "null", so
		// startsWith simply fails until a page is handed over.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null
				&& String.valueOf(shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview)).getLastLoadedUrl()).startsWith(urlStart));
		return (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
	}

	/** The user accepts on mixi's page, which redirects to the app's callback with the code. */
	static void acceptMixi() throws InterruptedException {
		WebView web = authWebView("https://mixi.jp/connect_authorize.pl");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "example-app://callback?code=" + StandInServer.mixiAuthorize());
	}

	/** The user accepts on Twitter's page, which redirects to the app's callback with the verifier. */
	static void acceptTwitter() throws InterruptedException {
		WebView web = authWebView("https://api.twitter.com/oauth/authorize");
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"example-app://twitter?oauth_token=" + token + "&oauth_verifier=" + StandInServer.twitterAuthorize(token));
	}
}
