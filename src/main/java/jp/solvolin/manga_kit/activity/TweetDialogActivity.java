/*
 * Posts an image with user-edited text to Twitter and signs the user in first when needed.
 * onCreate reads the image path, preset text and campaign identifier from the intent, shows a
 * rounded thumbnail and a live character count, and wires the post button to postTweet. postTweet
 * uploads when a stored token is non-empty, and otherwise shows the sign-in prompt.
 * authenticateTwitter chains a request-token task, an OAuth web dialog and an access-token task,
 * then calls postTweet again on success. The finished flag, set in onDestroy, keeps late async
 * callbacks from touching the UI.
 */
package jp.solvolin.manga_kit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.solvolin.android.lib.util.BitmapUtils;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.twitter.AccessTokenTask;
import jp.solvolin.manga_kit.twitter.ImageUploadTask;
import jp.solvolin.manga_kit.twitter.OAuthDialog;
import jp.solvolin.manga_kit.twitter.RequestTokenTask;
import jp.solvolin.manga_kit.twitter.TwitterClientFactory;
import jp.solvolin.manga_kit.util.AppPreferences;

import twitter4j.Twitter;

public class TweetDialogActivity extends Activity {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_RE_POST = 1;

	private static final int DIALOG_RE_AUTHENTICATE = 2;

	private static final int DIALOG_AUTHENTICATE = 3;

	/**
	 * Required; onCreate finishes the activity when the intent lacks it.
	 */
	private String imagePath;

	/**
	 * Optional preset text taken from the "place_folder" extra.
	 */
	private String tweetText;

	/**
	 * Campaign identifier; when it is null, markOpened and markPosted skip analytics.
	 */
	private String identifier;

	private EditText tweetEditor;

	private CustomImageButton postButton;

	private TextView textCount;

	/**
	 * Set in onDestroy; upload and access-token callbacks check it before showing dialogs, toasts
	 * or calling finish.
	 */
	private boolean finished = false;

	private TextWatcher textWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The counter only reports the length, for example "12/140" for 12 characters, and
			// does not stop text longer than 140.
			int length = s.length();
			textCount.setText(String.valueOf(length) + "/140");
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tweet_dialog_activity);

		Intent intent = getIntent();
		if(intent == null) {
			finish();
			return;
		}

		imagePath = intent.getStringExtra("image_path");
		if(imagePath == null) {
			finish();
			return;
		}

		tweetText = intent.getStringExtra("place_folder");
		identifier = intent.getStringExtra("identifier");

		markOpened(identifier);

		int tweetImageSize = getResources().getDimensionPixelSize(R.dimen.tweet_dialog_image_size);
		// The image is scaled to a square of tweet_dialog_image_size, then rounded with a 5f
		// radius and a grey border; the scaled source is recycled right after, so the ImageView
		// holds only the bitmap that roundBitmap returned.
		Bitmap tweetBitmap = BitmapUtils.loadScaledBitmap(this, imagePath, tweetImageSize, tweetImageSize);
		Bitmap roundTweetBitmap = BitmapUtils.roundBitmap(tweetBitmap,
			getResources().getDimensionPixelSize(R.dimen.complete_editor_frame_size),
			5f, getResources().getColor(R.color.border_color_grey));
		tweetBitmap.recycle();
		((ImageView)findViewById(R.id.imageView_tweet_image)).setImageBitmap(roundTweetBitmap);

		textCount = (TextView)findViewById(R.id.textView_tweet_text_count);
		tweetEditor = (EditText)findViewById(R.id.editText_tweet_editor);
		// The watcher is attached before setText, so preset text updates the counter through
		// onTextChanged; with no preset text the counter is set to 0/140 by hand.
		tweetEditor.addTextChangedListener(textWatcher);
		if(tweetText != null) {
			tweetEditor.setText(tweetText);
		}
		else {
			textCount.setText("0/140");
		}

		postButton = (CustomImageButton)findViewById(R.id.imageButton_tweet_header_post);
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	        	postTweet();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	private void postTweet() {

		// An empty stored token counts as not signed in, which leads to the authenticate prompt
		// instead of an upload.
		if(!(AppPreferences.getTwitterToken(getApplicationContext()).equals(""))) {

			ImageUploadTask uploadTask = new ImageUploadTask(getApplicationContext(),
					imagePath, tweetEditor.getText().toString(),
						new ImageUploadTask.ImageUploadCallback() {

				// Created in onUploadStart; the null check in onUploadComplete covers a completion
				// that arrives without a start.
				private ProgressDialog progressDialog;

				@Override
				public void onUploadStart() {
					progressDialog = new ProgressDialog(TweetDialogActivity.this);
					progressDialog.setMessage(getString(R.string.twitter_post_indicator_character));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}

				@Override
				public void onUploadComplete(boolean result, boolean isAuthenticationError) {
					if(!finished) {
						if(progressDialog != null) {
							progressDialog.dismiss();
						}
						if(result) {
							markPosted(identifier);
							Toast.makeText(getApplicationContext(),
								getString(R.string.twitter_upload_success), Toast.LENGTH_LONG).show();
							finish();
						}
						else {
							Toast.makeText(getApplicationContext(),
								getString(R.string.twitter_upload_failure), Toast.LENGTH_LONG).show();
							// An authentication error offers a fresh sign-in; any other failure
							// offers a retry of the same upload.
							if(isAuthenticationError) {
							    showDialog(DIALOG_RE_AUTHENTICATE);
							}
							else {
								showDialog(DIALOG_RE_POST);
							}
						}
					}
				}
			});

			uploadTask.execute();
		}
		else {
			showDialog(DIALOG_AUTHENTICATE);
		}

	}

	private void authenticateTwitter() {

		// This one client instance goes to both the request-token task and the access-token task.
		final Twitter twitter = TwitterClientFactory.createClient();

		RequestTokenTask requestTokenTask = new RequestTokenTask(
			getApplicationContext(), twitter, new RequestTokenTask.RequestTokenCallback() {

			// One progress dialog serves all three stages: the token request, the page load and
			// the access-token exchange.
			private ProgressDialog progressDialog = new ProgressDialog(TweetDialogActivity.this);

			@Override
			public void onRequestStart() {
				progressDialog.setMessage(getString(R.string.twitter_oauth_indicator_character));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			@Override
			public void onAuthUrlReady(String authUrl) {

				if(progressDialog != null) {
					progressDialog.dismiss();
				}

				// A null URL means the request-token step failed, so the activity reports failure
				// and closes.
				if(authUrl != null) {
					OAuthDialog oAuthDialog = new OAuthDialog(authUrl, new Dialog(TweetDialogActivity.this),
						getApplicationContext(), new OAuthDialog.OAuthListener() {

						@Override
						public void onLoadStart() {

							if(progressDialog != null) {
								progressDialog.show();
							}
						}

						@Override
						public void onCancelled() {

						}

						@Override
						public void onVerifierFound(String verifier) {

							// A null verifier ends the flow with a failure toast and closes the
							// activity.
							if(verifier != null) {
								AccessTokenTask accessTask = new AccessTokenTask(TweetDialogActivity.this.getApplicationContext(),
									twitter, verifier, new AccessTokenTask.AccessTokenCallback() {

									@Override
									public void onStart() {

										if(progressDialog != null) {
											progressDialog.show();
										}
									}

									@Override
									public void onResult(boolean result) {

										if(!finished) {
											if(progressDialog != null) {
												progressDialog.dismiss();
											}
											// The post state is stored whether the result is true
											// or false.
											AppPreferences.setTwitterPostState(result, TweetDialogActivity.this.getApplicationContext());
											if(result) {
												Toast.makeText(getApplicationContext(),
													getString(R.string.twitter_authentication_success), Toast.LENGTH_LONG).show();
												// On success postTweet runs again and reads the
												// token from AppPreferences once more.
												postTweet();
											} else {
												Toast.makeText(getApplicationContext(),
													getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
												finish();
											}
										}
									}

								});

								accessTask.execute();
							}
							else {
								Toast.makeText(getApplicationContext(),
									getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
								finish();
							}
						}

						@Override
						public void onLoadFinish() {

							if(progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
					oAuthDialog.show();
				}
				else {
					Toast.makeText(getApplicationContext(),
						getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});

		requestTokenTask.execute();
	}

	/**
	 * Each of the three ids gets a message and two buttons. The negative button always dismisses
	 * the dialog and finishes the activity. The re-post positive button retries the upload, and
	 * both sign-in dialogs start authenticateTwitter. An unknown id yields an empty dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(id == DIALOG_RE_POST) {
			builder.setMessage(R.string.twitter_re_post_dialog_message);
			builder.setPositiveButton(R.string.twitter_re_post_positive_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					postTweet();
				}
			});
			builder.setNegativeButton(R.string.twitter_re_post_negative_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		}
		else if(id == DIALOG_RE_AUTHENTICATE) {
			builder.setMessage(R.string.twitter_post_again_authentication);
			builder.setPositiveButton(R.string.twitter_re_post_positive_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					authenticateTwitter();
				}
			});
			builder.setNegativeButton(R.string.twitter_re_post_negative_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		}
		else if(id == DIALOG_AUTHENTICATE) {
			builder.setMessage(R.string.twitter_post_authentication);
			builder.setPositiveButton(R.string.twitter_re_post_positive_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					authenticateTwitter();
				}
			});
			builder.setNegativeButton(R.string.twitter_re_post_negative_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
		}

		return builder.create();
	}

	/**
	 * Analytics is recorded only when the intent carried an identifier.
	 */
	private void markOpened(String identifier) {
		if(identifier != null) {
			AnalyticsTracker.trackCampaignView(this, identifier);
		}
	}

	private void markPosted(String identifier) {
		if(identifier != null) {
			AnalyticsTracker.trackCampaignPost(this, identifier);
		}
	}

}
