package jp.solvolin.manga_kit.twitter;

import android.content.Context;

import jp.solvolin.manga_kit.util.AppPreferences;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds twitter4j clients carrying the app's consumer key and secret.
 */
public class TwitterClientFactory {

	// コンシューマキー (placeholders, like the mixi client id in the e package)
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/**
	 * The OAuth callback. RequestTokenTask sends it with the request token and OAuthDialog catches
	 * it in the WebView; the two must stay equal. Same placeholder scheme as mixi's redirect URI.
	 */
	static final String CALLBACK_URL = "example-app://twitter";

	/**
	 * The class holds static factories only and is never instantiated.
	 */
	private TwitterClientFactory() {
	}

	/**
	 * A client with the consumer only, for the OAuth flow. No stored access token is set here:
	 * twitter4j refuses getOAuthRequestToken ("Access token already available.") on a client that
	 * already holds one, and the re-authentication flows start while a stale token is still stored.
	 * The same instance has to go on to AccessTokenTask, because it keeps the request token.
	 */
	public static Twitter createClient() {
		// Each call builds a new client, so a request token held by one client is never seen by
		// another.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		return new TwitterFactory(builder.build()).getInstance();
	}

	/**
	 * A client for API calls: the consumer plus the access token and secret saved by
	 * AccessTokenTask, when a token is stored.
	 */
	public static Twitter createClient(Context context) {
		Twitter twitter = createClient();
		String token = AppPreferences.getTwitterToken(context);
		String tokenSecret = AppPreferences.getTwitterTokenSecret(context);
		// 保存済みのトークンがあれば設定
		if (!token.equals("") && !tokenSecret.equals("")) {
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		}
		return twitter;
	}
}
