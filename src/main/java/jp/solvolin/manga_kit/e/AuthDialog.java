/*
 * Runs an OAuth authorization-code login inside a caller-supplied Dialog that holds a full-screen
 * WebView. open sets up the window, loads the authorization URL and shows the dialog. Page loads,
 * load errors, cancellation and the redirect to the app callback URI are forwarded to
 * AuthListener. When the callback is seen, the dialog is dismissed and the code from its query
 * string is reported.
 */
package jp.solvolin.manga_kit.e;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.util.AppPreferences;

public class AuthDialog {

	private final Dialog dialog;
	private final Context context;
	private final AuthListener listener;
	private WebView webView;
	/**
	 * The scopes are joined with spaces into a single scope parameter; with the one entry here it
	 * is sent unchanged.
	 */
	private static final String[] scopes = {
		"w_voice"
	};

	public AuthDialog(Dialog dialog, Context context, AuthListener listener) {
		this.dialog = dialog;
		this.context = context;
		this.listener = listener;
	}

	public void open() {
		showDialog();
	}
	
	/**
	 * ミクシィの認証情報を破棄します
	 */
	public void clearAuth() {
		//ユーザの情報を破棄 
		AppPreferences.clearMixiTokens(context);
	}

	private void showDialog() {
		// Featureの設定
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The window feature above has to be requested before setContentView, because Android
		// throws if a feature is requested after content has been added.
		dialog.setContentView(R.layout.mixi_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		dialog.setOnCancelListener(new CancelListener());

		// setupWebView looks up the WebView in the layout, so it has to run after setContentView.
		setupWebView();
		
		// ダイアログの表示
		dialog.show();
	}

	private void setupWebView() {
		webView = (WebView) dialog.findViewById(R.id.webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new AuthWebViewClient());
		webView.loadUrl(buildAuthUrl());
	}

	private String buildAuthUrl() {
		return Uri
				.parse("https://mixi.jp/connect_authorize.pl")
				.buildUpon()
				.appendQueryParameter("client_id", "YOUR_CLIENT_ID")
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope",
						TextUtils.join(" ", scopes)).build()
				.toString();
	}

	private class CancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			listener.onCancelled();
		}
	}

	private final class AuthWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			listener.onLoadStart();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			listener.onLoadFinish();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Reporting a finish on error as well lets a progress indicator started by onLoadStart
			// be cleared when the page fails.
			listener.onLoadFinish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any URL containing the callback marker triggers the result, but the super return
			// value still decides whether the WebView goes on to load it.
			if (url.indexOf("example-app://callback") != -1) {
				handleRedirect(view, url);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		private void handleRedirect(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String authCode = uri.getQueryParameter("code");
			dialog.dismiss();
			// A callback without a code parameter counts as failure and passes null; a code, when
			// present, is handed over in the listener's token argument.
			if (authCode == null) {
				listener.onResult(false, authCode);
			} else {
				listener.onResult(true, authCode);
			}
		}
	}

	public interface AuthListener {
		public void onResult(boolean result, String token);

		public void onCancelled();

		public void onLoadStart();

		public void onLoadFinish();
	}
}
