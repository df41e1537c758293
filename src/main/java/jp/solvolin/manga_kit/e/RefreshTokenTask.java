/*
 * Uploads a JPEG image with a status text in the background, refreshing the OAuth access token and
 * retrying once if the server rejects the token. onPreExecute calls StatusCallback.onStart,
 * doInBackground runs runRequest, and onPostExecute passes the result and the invalidGrant flag to
 * onResult. The request methods communicate through fields: postImage stores the 401
 * WWW-Authenticate header that isInvalidToken checks, and refreshToken and readErrorBody store the
 * raw reply line that checkInvalidGrant parses.
 */
package jp.solvolin.manga_kit.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import util.log.Logger;
import jp.solvolin.manga_kit.util.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenTask extends AsyncTask<Void, Void, Boolean> {
	
	public static interface StatusCallback {
		public void onStart();
		public void onResult(boolean result, boolean refresh);
	}

	private final Context context;
	private final String statusText;
	/**
	 * tokenResponse holds the first line of the token endpoint's reply, whether success or error;
	 * wwwAuthenticate stays null unless a post got a 401.
	 */
	private String tokenResponse, wwwAuthenticate;
	/**
	 * Set only when a failed refresh reports invalid_grant, so the caller can tell a rejected
	 * refresh token apart from other failures.
	 */
	private boolean invalidGrant = false;
	private StatusCallback callback;
	private final String imagePath;

	@Override
	protected Boolean doInBackground(Void... params) {
		//リクエスト実行
		return runRequest(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onRequestResult(result);
	}
	
	public RefreshTokenTask(Context context, String text, String path, StatusCallback callback) {
		this.context = context;
		statusText = text;
		imagePath = path;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		callback.onStart();
	}
	
	/**
	 * At most two posts and one refresh are made: a first post and, only if it failed with an
	 * invalid_token challenge, a refresh followed by one retried post.
	 */
	protected Boolean runRequest(Void... params) {
		boolean result = false;
		if (postImage()) {
			return true;
		}
		if (isInvalidToken()) {
			if (refreshToken()) {
				result = postImage();
			} else {
				// When the refresh fails, its error body decides whether invalidGrant is set.
				checkInvalidGrant();
			}
		}
		return result;
	}

	/**
	 * Returns true only for HTTP 200; a 401 also records the WWW-Authenticate header for
	 * isInvalidToken.
	 */
	private boolean postImage() {
		boolean result = false;
		//リクエスト
		HttpURLConnection conn = null;
		try {
			URL url = new URL(statusUrl());
			conn = (HttpURLConnection) url.openConnection();
			// リクエストメソッドの設定 (デフォルト:GET)
			conn.setRequestMethod("POST");
			// Content-Typeヘッダの設定 (デフォルト:text/plain)
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// bearerHeader reads the stored access token on every call, so the retry after a
			// refresh builds its header afresh.
			conn.setRequestProperty("Authorization", bearerHeader());
			
			// The status and WWW-Authenticate header are read below, which the JVM's
			// HttpURLConnection allows only with input on (Android's does either way).
			conn.setDoInput(true);
			// ボディ (入力・出力)の設定 (デフォルト:入力)
			conn.setDoOutput(true);

			//POST接続
			conn.connect();

			//ストリームを生成
			OutputStream ops = new BufferedOutputStream(conn.getOutputStream());
			//画像読み込み
			ops.write(readImageBytes());
			
			ops.flush();
			ops.close();
		} catch (Exception e) {
			conn.disconnect();
		} finally {
			//レスポンスの処理
			try {
				// HTTPステータスコードの取得
				int statusCode = conn.getResponseCode();
				conn.disconnect();
				switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						result = true;
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
						break;
					default:
						break;
				}
			} catch (Exception e) {
				conn.disconnect();
			}
		}
		
		return result;

	}
	
	protected void onRequestResult(Boolean result) {
		callback.onResult(result.booleanValue(), invalidGrant);
	}
	
	private boolean isInvalidToken() {
		boolean result = false;
		// A header value carrying error="invalid_token" matches, for example; a 401 with another
		// error, or no 401 at all, does not.
		if (wwwAuthenticate != null && wwwAuthenticate.indexOf("invalid_token") > -1) {
			result = true;
			Logger.log(wwwAuthenticate);
		} else {
			Logger.log(wwwAuthenticate);
		}
		return result;
	}
	
	private boolean refreshToken() {
		boolean result = false;
		HttpURLConnection conn = null;
		String urlString = "https://secure.mixi-platform.com/2/token";
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			// リクエストメソッドの設定 (デフォルト:GET)
			conn.setRequestMethod("POST");
			// Content-Typeヘッダの設定 (デフォルト:text/plain)
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// ボディ (入力・出力)の設定 (デフォルト:入力)
			conn.setDoInput(true);
			conn.setDoOutput(true);

			//接続
			conn.connect();
			PrintStream ps = new PrintStream(conn.getOutputStream());
			ps.print(refreshBody());
			ps.close();

		} catch (Exception e) {
			Logger.error(e, "refreshToken");
			return result;
		} finally {
			try {
				// HTTPステータスコードの取得
				int statusCode = conn.getResponseCode();
				Logger.log(String.valueOf(statusCode));
				switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						InputStream is = conn.getInputStream();
						if (is != null) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							if (reader != null) {
								// Only the first line of the body is read and saved as the token
								// response.
								tokenResponse = reader.readLine();
								reader.close();
								if (tokenResponse != null) {
									AppPreferences.saveMixiTokens(tokenResponse, context);
									result = true;
								}
							}
							is.close();
						}
						break;
					default:
						// Any non-200 status, or an IOException while reading, leaves the first
						// line of the error body in tokenResponse for checkInvalidGrant.
						readErrorBody(conn);
						break;
				}
			} catch (IOException e) {
				readErrorBody(conn);
			}
			conn.disconnect();
		}
		
		return result;
	}
	
	private boolean readErrorBody(HttpURLConnection conn) {
		boolean result = false;
		InputStream is = conn.getErrorStream();
		if (is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			if (reader != null) {
				try {
					tokenResponse = reader.readLine();
					is.close();
					reader.close();
					result = true;
				} catch (IOException e) {

				}
			}
		}
		return result;
	}
	
	// errorがinvalid_grantかどうか判定
	private boolean checkInvalidGrant() {
		boolean result = false;
		
		if (tokenResponse != null) {
			try {
				// Because only one line was read, the JSON must sit on a single line.
				// {"error":"invalid_grant"} sets the flag, while a body without an error key makes
				// get throw, and the result stays false.
				JSONObject json = new JSONObject(tokenResponse);
				Object err = json.get("error");
				if (err.equals("invalid_grant")) {
					result = true;
					invalidGrant = result;
				}
			} catch (JSONException e) {
			
			}
		}

		return result;
	}
		
	/**
	 * イメージファイルをBitmapFactoryに読み込ませ、byte配列にして返す
	 */
	private byte[] readImageBytes() {
		//BITMAPの処理
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		//イメージを読み込む
		Logger.log(imagePath);
		// Decoding and recompressing at quality 100 turns any image BitmapFactory can read into
		// JPEG, matching the image/jpeg Content-Type.
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);

		//byte配列に変換
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
	
	private String bearerHeader() {
		return "Bearer " + AppPreferences.getMixiAccessToken(context);
	}
	
	/**
	 * mixi post status endpoint url
	 */
	private String statusUrl() {
		String url = "https://api.mixi-platform.com/2/voice/statuses/update" + "?status=";
		// The status text is form-encoded into the query string, so "hi there" is sent as
		// "hi+there".
		url += URLEncoder.encode(statusText);
		return url;
	}
	
	/**
	 * リフレッシュトークン用のbody生成
	 */
	private String refreshBody() {
		// Form body for the refresh_token grant, with the stored refresh token appended as read
		// from preferences.
		return "grant_type=refresh_token"
		+"&client_id=YOUR_CLIENT_ID"
		+"&client_secret=YOUR_CLIENT_SECRET"
		+"&refresh_token="+AppPreferences.getMixiRefreshToken(context);
		}
	}
