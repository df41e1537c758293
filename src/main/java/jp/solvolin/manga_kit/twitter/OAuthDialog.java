package jp.solvolin.manga_kit.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.solvolin.manga_kit.R;

/**
 * Shows the Twitter authorization page in a WebView inside the given dialog and reports the
 * oauth_verifier from the callback URL to the listener.
 */
public class OAuthDialog {

	private final String authUrl;
	private final Dialog dialog;
	private final Context context;
	private final OAuthListener listener;
	/**
	 * This is set in setupWebView, so it stays null until show runs.
	 */
	private WebView webView;
	// Set once the callback URL is reached, so it is reported only once and later page events
	// (the aborted callback load) do not reach the listener.
	private boolean handled = false;

	/**
	 * The dialog must not have had its content set yet, because requestFeature in show has to run
	 * before setContentView.
	 */
	public OAuthDialog(String authUrl, Dialog dialog, Context context, OAuthListener listener) {
		this.authUrl = authUrl;
		this.dialog = dialog;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Call this at most once per dialog. requestFeature throws once content has been set, and the
	 * first call sets it.
	 */
	public void show() {
		// Featureの設定
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The mixi dialog layout is a plain full-size WebView, so it is shared here.
		dialog.setContentView(R.layout.mixi_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setOnCancelListener(new CancelListener());

		setupWebView();

		// ダイアログの表示
		dialog.show();
	}

	private void setupWebView() {
		webView = (WebView) dialog.findViewById(R.id.webview);

		WebSettings settings = webView.getSettings();
		// The authorization page needs JavaScript to log in.
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);

		// The client is set before loadUrl, so redirects from the first page are already seen.
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.loadUrl(authUrl);
	}

	private static boolean isCallbackUrl(String url) {
		// This is a prefix match, so the callback still matches with its query string (oauth_token
		// plus oauth_verifier or denied).
		return url != null && url.startsWith(TwitterClientFactory.CALLBACK_URL);
	}

	private class CancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			// After the callback has been handled, a cancel is not reported. The listener gets at
			// most one of onVerifierFound or onCancelled.
			if (!handled) {
				handled = true;
				// Clears a loading indicator left from a page still loading.
				listener.onLoadFinish();
				listener.onCancelled();
			}
		}
	}

	private final class OAuthWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Redirects that skip shouldOverrideUrlLoading are caught here.
			if (isCallbackUrl(url)) {
				handleCallback(view, url);
				// This returns before onLoadStart so the callback load starts no loading
				// indicator.
				return;
			}
			if (!handled) {
				listener.onLoadStart();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!handled) {
				listener.onLoadFinish();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Load errors also send onLoadFinish, so a loading indicator started in onLoadStart is
			// always cleared.
			if (!handled) {
				listener.onLoadFinish();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The callback scheme cannot be loaded, so the load is stopped here.
			if (isCallbackUrl(url)) {
				handleCallback(view, url);
				// Returning true keeps the WebView from loading the callback URL itself.
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		private void handleCallback(WebView view, String url) {
			if (handled) {
				return;
			}
			handled = true;
			// Stops the load of the callback URL, which the WebView cannot open.
			view.stopLoading();

			Uri uri = Uri.parse(url);
			// A denial comes back as "denied=..." without a verifier; it is reported as null.
			String verifier = null;
			// The verifier is read only when "denied" is absent. A callback without oauth_verifier
			// also gives null.
			if (uri.getQueryParameter("denied") == null) {
				verifier = uri.getQueryParameter("oauth_verifier");
			}
			// The page that led here may not send onPageFinished, so the loading indicator is
			// cleared first. Dismissed before the listener runs, so the listener sees the dialog
			// already closed.
			listener.onLoadFinish();
			dialog.dismiss();
			listener.onVerifierFound(verifier);
		}
	}

	/**
	 * All calls come from WebView or dialog callbacks, which run on the UI thread.
	 */
	public interface OAuthListener {
		public void onLoadStart();

		public void onLoadFinish();

		public void onCancelled();

		public void onVerifierFound(String verifier);
	}
}
