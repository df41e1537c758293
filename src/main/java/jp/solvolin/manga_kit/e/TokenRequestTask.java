/*
 * Exchanges an OAuth authorization code for a token on a background thread. execute must be given
 * the code as its first argument. requestToken posts the code in a form body to the token endpoint
 * and keeps the first line of a 200 reply in token. deliverResult then hands the outcome and that
 * raw line to TokenCallback on the UI thread.
 */
package jp.solvolin.manga_kit.e;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import util.log.Logger;

public class TokenRequestTask extends AsyncTask<String, Void, Boolean> {
	public static interface TokenCallback {
		public void onStart();
		public void onResult(boolean result, String accessToken);
	}
	
	/**
	 * Stays null when the request fails, so onResult then receives false and null.
	 */
	private String token;
	private Context context;
	private TokenCallback callback;

	@Override
	protected Boolean doInBackground(String... params) {
		return requestToken(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	public TokenRequestTask(Context context, TokenCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onStart();
	}
	
	protected Boolean requestToken(String... params) {
		// Executing with no arguments throws ArrayIndexOutOfBoundsException here.
		String authCode = params[0];
		boolean result = false;
		// Mixiのトークン取得URI
		String urlString = "https://secure.mixi-platform.com/2/token";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// リクエストメソッドの設定 (デフォルト:GET)
			urlConnection.setRequestMethod("POST");
			// Content-Typeヘッダの設定 (デフォルト:text/plain)
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// ボディ (入力・出力)の設定 (デフォルト:入力)
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			//接続
			urlConnection.connect();
			PrintStream ps = new PrintStream(urlConnection.getOutputStream());
			ps.print(buildRequestBody(authCode));
			ps.close();

			// HTTPステータスコードの取得
			int statusCode = urlConnection.getResponseCode();
			// Any status other than 200 leaves result false and token unset, and the error stream
			// is not read.
			if (HttpURLConnection.HTTP_OK == statusCode) {
				// ボディの取得
				BufferedReader reader;
				InputStream is = urlConnection.getInputStream();
				if (is != null) {
					reader = new BufferedReader(new InputStreamReader(is));
					if (reader != null) {
						// The whole first line of the body is kept rather than a parsed field, and
						// the callback parameter named accessToken receives this raw text.
						token = reader.readLine();
						reader.close();
						result = true;
					}
					is.close();
				}
			}
		}
		catch (MalformedURLException e) {
			Logger.error(e, "requestToken");
		}
		catch (IOException e) {
			Logger.error(e, "requestToken");
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	protected void deliverResult(Boolean result) {
		super.onPostExecute(result);
		callback.onResult(result.booleanValue(), token);
	}
	
	private String buildRequestBody(String code) {
		// The code is appended as given, and the redirect URI is the same callback that AuthDialog
		// watches for to pick up that code.
		return "grant_type=authorization_code"
		+"&client_id=YOUR_CLIENT_ID"
		+"&client_secret=YOUR_CLIENT_SECRET"
		+"&code="+code
		+"&redirect_uri=example-app://callback";	
		}

}
