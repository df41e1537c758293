package jp.solvolin.manga_kit.twitter;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Tweets the text with the image off the UI thread, using the stored access token.
 */
public class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {
	public static interface ImageUploadCallback {
		public void onUploadStart();
		public void onUploadComplete(boolean result, boolean isAuthenticationError);
	}

	/**
	 * HTTP 401 Unauthorized. Any other status is reported as a plain failure, not as an auth
	 * error.
	 */
	private static final int STATUS_UNAUTHORIZED = 401;

	private Context context;
	private String imagePath;
	private String text;
	private ImageUploadCallback callback;
	/**
	 * This is written on the background thread and read in onPostExecute, which AsyncTask runs
	 * only after doInBackground has returned.
	 */
	private boolean authError = false;

	/**
	 * The callback must be non-null.
	 */
	public ImageUploadTask(Context context, String imagePath, String text, ImageUploadCallback callback) {
		this.context = context;
		this.imagePath = imagePath;
		this.text = text;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onUploadStart();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		try {
			// The client is built from the token stored when the upload runs, not when the task
			// was created.
			Twitter twitter = TwitterClientFactory.createClient(context);
			// 画像付きで投稿
			StatusUpdate status = new StatusUpdate(text).media(new File(imagePath));
			twitter.updateStatus(status);
			result = true;
		}
		catch (TwitterException e) {
			// 401 means the stored token is no longer valid.
			authError = e.getStatusCode() == STATUS_UNAUTHORIZED;
		}
		catch (IllegalStateException e) {
			// Thrown by twitter4j when no access token is stored.
			authError = true;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		callback.onUploadComplete(result.booleanValue(), authError);
	}
}
