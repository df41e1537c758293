package jp.solvolin.manga_kit.twitter;

import android.content.Context;
import android.os.AsyncTask;

import jp.solvolin.manga_kit.util.AppPreferences;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Trades the verifier for an access token off the UI thread and saves token and secret through
 * AppPreferences. The Twitter instance must be the one RequestTokenTask used, since it holds the
 * request token.
 */
public class AccessTokenTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Both methods run on the UI thread. onStart runs before the request, and onResult reports
	 * whether the token was saved.
	 */
	public static interface AccessTokenCallback {
		public void onStart();
		public void onResult(boolean result);
	}

	private Context context;
	private Twitter twitter;
	private String verifier;
	private AccessTokenCallback callback;

	/**
	 * The callback must be non-null.
	 */
	public AccessTokenTask(Context context, Twitter twitter, String verifier, AccessTokenCallback callback) {
		this.context = context;
		this.twitter = twitter;
		this.verifier = verifier;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Every caught failure leaves this false, and the callback still runs.
		boolean result = false;
		try {
			// アクセストークンの取得
			AccessToken accessToken = twitter.getOAuthAccessToken(verifier);
			// トークンの保存
			AppPreferences.setTwitterToken(accessToken.getToken(), context);
			// The secret is saved after the token. createClient(Context) uses the token only when
			// both values are non-empty.
			AppPreferences.setTwitterTokenSecret(accessToken.getTokenSecret(), context);
			result = true;
		}
		catch (TwitterException e) {
		}
		catch (IllegalStateException e) {
			// Thrown by twitter4j when the client holds no request token.
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		callback.onResult(result.booleanValue());
	}
}
