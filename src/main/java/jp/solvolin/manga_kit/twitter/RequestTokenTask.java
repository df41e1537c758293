package jp.solvolin.manga_kit.twitter;

import android.content.Context;
import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Gets a request token off the UI thread and hands the authorization URL to the callback. The
 * request token stays inside the given Twitter instance, so AccessTokenTask must be given the same
 * instance.
 */
public class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
	/**
	 * onAuthUrlReady gets null on any failure, so the caller must check it before opening
	 * OAuthDialog.
	 */
	public static interface RequestTokenCallback {
		public void onRequestStart();
		public void onAuthUrlReady(String url);
	}

	private Context context;
	private Twitter twitter;
	private RequestTokenCallback callback;

	/**
	 * The callback must be non-null.
	 */
	public RequestTokenTask(Context context, Twitter twitter, RequestTokenCallback callback) {
		this.context = context;
		this.twitter = twitter;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onRequestStart();
	}

	@Override
	protected RequestToken doInBackground(Void... params) {
		// The callback URL is sent with the request so that Twitter redirects to the URL
		// OAuthDialog watches for.
		try {
			// リクエストトークンの取得
			return twitter.getOAuthRequestToken(TwitterClientFactory.CALLBACK_URL);
		}
		catch (TwitterException e) {
		}
		catch (IllegalStateException e) {
			// Thrown by twitter4j when the client already holds an access token.
		}
		// Both caught failures end here, giving null to onPostExecute.
		return null;
	}

	@Override
	protected void onPostExecute(RequestToken requestToken) {
		super.onPostExecute(requestToken);
		// A null URL means the request token could not be obtained.
		callback.onAuthUrlReady(requestToken != null ? requestToken.getAuthorizationURL() : null);
	}
}
