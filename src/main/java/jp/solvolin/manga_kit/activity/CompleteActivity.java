/*
 * Shows the edited image after saving and lets the user share it, either by posting to mixi,
 * Twitter and Facebook with one post button, or by handing the file to LINE, Instagram or any app
 * that accepts it. Three switches pick the services, and their choices and tokens persist through
 * AppPreferences. A post runs as a chain: postToMixi, then postToFacebook, then postToTwitter,
 * each skipping ahead when its service is not set to post, or moving on from an async callback.
 * Failures stop at retry or re-auth dialogs whose buttons resume the chain, and a shared flag
 * decides whether the success dialog appears.
 */
package jp.solvolin.manga_kit.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.solvolin.android.lib.facebook.FacebookActivity;
import jp.solvolin.android.lib.util.BitmapUtils;
import jp.solvolin.android.lib.view.CustomImageButton;
import jp.solvolin.manga_kit.AnalyticsTracker;
import jp.solvolin.manga_kit.R;
import jp.solvolin.manga_kit.CampaignView;
import jp.solvolin.manga_kit.e.AuthDialog;
import jp.solvolin.manga_kit.e.AuthDialog.AuthListener;
import jp.solvolin.manga_kit.e.RefreshTokenTask;
import jp.solvolin.manga_kit.e.RefreshTokenTask.StatusCallback;
import jp.solvolin.manga_kit.e.TokenRequestTask;
import jp.solvolin.manga_kit.e.TokenRequestTask.TokenCallback;
import jp.solvolin.manga_kit.util.AppPreferences;
import jp.solvolin.manga_kit.twitter.AccessTokenTask;
import jp.solvolin.manga_kit.twitter.AccessTokenTask.AccessTokenCallback;
import jp.solvolin.manga_kit.twitter.ImageUploadTask;
import jp.solvolin.manga_kit.twitter.ImageUploadTask.ImageUploadCallback;
import jp.solvolin.manga_kit.twitter.OAuthDialog;
import jp.solvolin.manga_kit.twitter.OAuthDialog.OAuthListener;
import jp.solvolin.manga_kit.twitter.RequestTokenTask;
import jp.solvolin.manga_kit.twitter.RequestTokenTask.RequestTokenCallback;
import jp.solvolin.manga_kit.twitter.TwitterClientFactory;

import twitter4j.Twitter;

/**
 * 投稿完了画面のActivity.
 */
public class CompleteActivity extends FacebookActivity {
	
	/**
	 * Only setPostEnabled changes this button; it is dimmed to alpha 100 and disabled while no
	 * service is set to post.
	 */
	private CustomImageButton postButton;
    private EditText messageEditText;
    private Switch mixiToggle;
    private Switch twitterToggle;
    private Switch facebookToggle;
    private Button lineButton;
    private Button instagramButton;
    private Button moreAppsButton;
    private ImageView thumbnailImage;
    /**
     * Path of the edited image, taken from the "edit_image_path" intent extra; the thumbnail,
     * every upload, all three share intents and the campaign banner read it.
     */
    private String imagePath;
    /**
     * Text captured when the post button is pressed and reused by every step of the chain,
     * including the mixi and Twitter retries, so edits made after pressing post do not reach those
     * steps.
     */
    private String message;
    /**
     * These two flags are filled by detectInstalledApps and read by setupLineButton and
     * setupInstagramButton, which is why onCreate calls the detection first.
     */
    private boolean line_installed = false;
    private boolean instagram_installed = false;
    /**
     * Becomes true once any service in the current chain posts successfully; the Twitter step,
     * which ends the chain, reads it to decide on dialog 8 and then clears it.
     */
    private boolean sns_post_succeeded = false;
    /**
     * Built in setupCampaignBanner during onCreate; onResume, onPause and onDestroy call it
     * without a null check, so it must exist before the first onResume.
     */
    private CampaignView campaignBanner;
    
	/**
	 * onCreate処理です.
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.complete_activity);
	    
	    Intent intent = getIntent();
        // The rest of the screen assumes this extra is present, since the bitmap loading and every
        // share path use the path directly.
        imagePath = intent.getStringExtra("edit_image_path");
        
        // The image is scaled to fit a square of maxSize on each side before rounding.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.complete_image_size);
        Bitmap tempBitmap = BitmapUtils.loadScaledBitmap(this, imagePath, maxSize, maxSize);
        // Rounds the corners with radius 5.0f and adds a grey border using the frame size
        // dimension; the result is what the thumbnail shows.
        Bitmap bitmap = BitmapUtils.roundBitmap(tempBitmap,
        		getResources().getDimensionPixelSize(R.dimen.complete_editor_frame_size), 5.0f,
        		getResources().getColor(R.color.border_color_grey));
        // Recycling tempBitmap right after rounding relies on roundBitmap having drawn into a
        // separate bitmap, since only bitmap is shown afterwards.
        tempBitmap.recycle();
        
        postButton = (CustomImageButton) findViewById(R.id.header_post);
        messageEditText = (EditText) findViewById(R.id.post_message_edittext);
        mixiToggle = (Switch) findViewById(R.id.mixi_login_togglebtn);
    	twitterToggle = (Switch) findViewById(R.id.twitter_login_tooglebtn);
    	facebookToggle = (Switch) findViewById(R.id.facebook_login_togglebtn);
        lineButton = (Button) findViewById(R.id.line_app_icon);
        instagramButton = (Button) findViewById(R.id.instagram_app_icon);
        moreAppsButton = (Button) findViewById(R.id.more_apps_icon);
        thumbnailImage = (ImageView) findViewById(R.id.thumbnail_image);
        
        thumbnailImage.setImageBitmap(bitmap);
        
        // The Twitter and mixi listeners are attached before ensureLogin, but its
        // setTwitterChecked and setMixiChecked calls swap them out while changing the switch, so
        // restoring a saved choice never starts an auth flow.
        twitterToggle.setOnCheckedChangeListener(new TwitterToggleListener());
        mixiToggle.setOnCheckedChangeListener(new MixiToggleListener());
        postButton.setOnClickListener(new PostClickListener());
        
        // Restores the switches and the post button from saved state before the user can interact.
        ensureLogin();
        
        // setFacebookChecked already attaches a listener when ensureLogin turns Facebook on; this
        // line covers the case where it stayed off.
        facebookToggle.setOnCheckedChangeListener(new FacebookToggleListener());
        
        // Must run before the two setup calls below, which read the installed flags this fills.
        detectInstalledApps();
        
        setupLineButton();
        setupInstagramButton ();
        
        moreAppsButton.setOnClickListener(new ShareClickListener());
        // Runs last so the banner receives the final imagePath and the display size.
        setupCampaignBanner();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		// Tracking is started here and stopped in onStop, so it spans exactly the visible period
		// of the activity.
		AnalyticsTracker.startTrack(this);
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		AnalyticsTracker.stopTrack(this);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// The banner runs only while the activity is in the foreground; onPause stops it again.
		campaignBanner.start();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		campaignBanner.stop();
	}
	
	/**
	 * Async callbacks from the auth and upload tasks check this flag and return at once when it is
	 * set, so no dialog, toast or switch of a destroyed activity is touched.
	 */
	private boolean destroyed = false;
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Set after super.onDestroy, before releasing the banner; any task finishing later sees
		// it.
		destroyed = true;
		campaignBanner.release();
	}
	
	/**
	 * Restores the saved switches: a service counts as on only when it has both a credential and a
	 * persisted post state. Example: mixi token empty with state true leaves mixi off; a non-empty
	 * Twitter token with state true turns Twitter on and enables posting. The button ends enabled
	 * when at least one service qualifies.
	 */
	private void ensureLogin() {
        
        // Starts disabled so the case where no service qualifies needs no extra branch.
        setPostEnabled(false);
        
        String mixiToken = AppPreferences.getMixiAccessToken(getApplicationContext());
        
        if (!mixiToken.equals("") && AppPreferences.getMixiPostState(getApplicationContext())) {
            
        	setMixiChecked(true);
        	setPostEnabled(true);
        }
        
        String twitterToken = AppPreferences.getTwitterToken(getApplicationContext());
        
        if (!twitterToken.equals("") && AppPreferences.getTwitterPostState(getApplicationContext())) {
            
        	setTwitterChecked(true);
        	setPostEnabled(true);
        }
        
        // Facebook uses the login state of FacebookActivity instead of a stored token.
        if (isLoggedIn() && AppPreferences.getFacebookPostState(getApplicationContext())) {
            
        	setFacebookChecked(true);
        	setPostEnabled(true);
        }
    }
	
	private void setPostEnabled(boolean enabled) {
	    
	    // 255 is fully opaque and 100 dims the button to show it cannot be pressed.
	    postButton.setAlpha((enabled) ? 255 : 100);
	    postButton.setEnabled(enabled);
	}
	
	private void setMixiChecked(boolean checked) {
	    
	    // The listener is removed first because setChecked fires onCheckedChanged, which would
	    // persist a state or open an auth dialog; a fresh listener is attached after the change.
	    mixiToggle.setOnCheckedChangeListener(null);
	    mixiToggle.setChecked(checked);
	    mixiToggle.requestLayout();
	    mixiToggle.setOnCheckedChangeListener(new MixiToggleListener());
	}
	
	private void setTwitterChecked(boolean checked) {
	    
	    // Same guarded change as setMixiChecked, for the Twitter switch.
	    twitterToggle.setOnCheckedChangeListener(null);
	    twitterToggle.setChecked(checked);
	    twitterToggle.requestLayout();
	    twitterToggle.setOnCheckedChangeListener(new TwitterToggleListener());
	}
	
	/**
	 * Reads the persisted post states, not the switches, so callers must store their own change
	 * first, as the off branches of the toggle listeners do. It only ever disables; enabling is
	 * done by the callers themselves.
	 */
	private void disablePostIfAllOff() {
	    
	    if (!AppPreferences.getMixiPostState(getApplicationContext()) &&
	    		!AppPreferences.getTwitterPostState(getApplicationContext()) &&
	    		!AppPreferences.getFacebookPostState(getApplicationContext())) {
	        
	        setPostEnabled(false);
	    }
	}
	
	private void setFacebookChecked(boolean checked) {
	    
	    // Same guarded change as setMixiChecked, for the Facebook switch.
	    facebookToggle.setOnCheckedChangeListener(null);
	    facebookToggle.setChecked(checked);
	    facebookToggle.requestLayout();
	    facebookToggle.setOnCheckedChangeListener(new FacebookToggleListener());
	}
	
	
	
	/**
	 * Turning the switch on with a saved token just persists the state; without one it runs the
	 * auth dialog and then a token exchange. Turning it off persists false and may disable
	 * posting.
	 */
	private class MixiToggleListener implements CompoundButton.OnCheckedChangeListener {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
            // The dialog and its callbacks are built on every change, but open is called only in
            // the no-token branch below.
            AuthDialog authDialog = new AuthDialog(new Dialog(CompleteActivity.this), 
                    getApplicationContext(), new AuthListener() {
                
                // One spinner per dialog instance; onLoadStart dismisses the previous one before
                // creating a new one, so repeated page loads inside the auth dialog do not stack
                // spinners.
                ProgressDialog progressDialog;
                
                @Override
                public void onLoadStart() {
                    
                    if (progressDialog != null) {
                        
                        progressDialog.dismiss();
                    }
                    
                    progressDialog = new ProgressDialog(CompleteActivity.this);
                    progressDialog.setMessage(CompleteActivity.this.getString(R.string.mixi_oauth_indicator_character));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
                
                @Override
                public void onCancelled() {
                    
                    // Cancelling the dialog reverts the switch without triggering the listener
                    // again.
                    setMixiChecked(false);
                }
                
                @Override
                public void onLoadFinish() {
                    
                    if (progressDialog != null) {
                        
                        progressDialog.dismiss();
                    }
                }
                
                @Override
                public void onResult(boolean result, String authCode) {
                    
                    if (destroyed) {
                        
                        return;
                    }
                    
                    // The spinner from the last page load is dismissed before the token exchange
                    // starts.
                    if (progressDialog != null) {
                        
                        progressDialog.dismiss();
                    }
                    
                    if (result) {
                        
                        // Exchanges authCode for tokens in the background; its callback receives
                        // whether the exchange worked and an account name.
                        TokenRequestTask tokenTask = new TokenRequestTask(getApplicationContext(),
                                new TokenCallback() {
                            
                            @Override
                            public void onStart() {
                            }
                            
                            @Override
                            public void onResult(boolean result, String accountName) {
                                
                                if (destroyed) {
                                    
                                    return;
                                }
                                
                                // Stored before the branch, so a failed exchange persists false
                                // and a later ensureLogin leaves mixi off.
                                AppPreferences.setMixiPostState(result, getApplicationContext());
                                
                                if (result) {
                                    
                                    // The account name from the exchange is what gets saved
                                    // through saveMixiTokens.
                                    AppPreferences.saveMixiTokens(accountName, getApplicationContext());
                                    AppPreferences.setMixiPostState(result, getApplicationContext());
                                    Toast.makeText(getApplicationContext(), 
                                            getString(R.string.mixi_authentication_success), Toast.LENGTH_LONG).show();
                                    setPostEnabled(true);
                                    
                                } else {
                                    
                                    // A failed exchange reverts the switch so it matches the
                                    // stored false state.
                                    setMixiChecked(false);
                                    Toast.makeText(getApplicationContext(), 
                                            getString(R.string.mixi_authentication_faile), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        
                        tokenTask.execute(authCode);
                        
                    } else {
                        
                        // An unsuccessful auth result also reverts the switch and reports the
                        // failure, and no token exchange is attempted.
                        setMixiChecked(false);
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.mixi_authentication_faile), Toast.LENGTH_LONG).show();
                    }
                }
            });
            
            if (isChecked) {
                
                // A non-empty token means auth was done before, so the switch only needs its state
                // persisted.
                if (!AppPreferences.getMixiAccessToken(getApplicationContext()).equals("")) {
                    
                    setMixiChecked(true);
                    AppPreferences.setMixiPostState(true, getApplicationContext());
                    setPostEnabled(true);
                    
                } else {
                    
                    authDialog.open();
                }
                
            } else {
                
                // Turning off persists false first so disablePostIfAllOff sees the new value.
                AppPreferences.setMixiPostState(false, getApplicationContext());
                disablePostIfAllOff();
            }
        }
    }
    
    /**
     * Twitter uses a two-step flow: RequestTokenTask yields an auth URL shown in OAuthDialog,
     * whose verifier then feeds AccessTokenTask. Each failure on the way reverts the switch and
     * shows a toast.
     */
    private class TwitterToggleListener implements CompoundButton.OnCheckedChangeListener {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
            // One client per switch change; the same instance goes to RequestTokenTask and later
            // to AccessTokenTask, so both steps use the client that started the flow.
            final Twitter twitterClient = TwitterClientFactory.createClient();
            // A single spinner is reused across the request, page loads and the access token step,
            // shown and dismissed several times.
            final ProgressDialog progressDialog = new ProgressDialog(CompleteActivity.this);
            
            RequestTokenTask requestTask = new RequestTokenTask(getApplicationContext(), 
                    twitterClient, new RequestTokenCallback() {
                
                @Override
                public void onRequestStart() {
                    
                    progressDialog.setMessage(CompleteActivity.this.getString(R.string.twitter_oauth_indicator_character));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
                
                @Override
                public void onAuthUrlReady(String authUrl) {
                    
                    if (destroyed) {
                        
                        return;
                    }
                    
                    // The request spinner is dismissed before either opening the web dialog or
                    // reporting failure.
                    if (progressDialog != null) {

                        progressDialog.dismiss();
                    }
                    
                    // A null URL is treated as a failed request: the switch is reverted and
                    // nothing else is opened.
                    if (authUrl != null) {
                        
                        OAuthDialog oauthDialog = new OAuthDialog(authUrl, new Dialog(CompleteActivity.this), 
                                getApplicationContext(), new OAuthListener() {
                            
                            @Override
                            public void onLoadStart() {
                                
                                if (progressDialog != null) {
                                    
                                    // The shared spinner is shown again while a page loads in the
                                    // dialog; onLoadFinish hides it.
                                    progressDialog.show();
                                }
                            }
                            
                            @Override
                            public void onCancelled() {
                                
                                setTwitterChecked(false);
                            }
                            
                            @Override
                            public void onVerifierFound(String verifier) {
                                
                                // A null verifier means no usable authorization came back, which
                                // is treated as failure.
                                if (verifier != null) {
                                    
                                    // Finishes the flow with the verifier and the same client as
                                    // the request step.
                                    AccessTokenTask accessTask = new AccessTokenTask(getApplicationContext(), 
                                            twitterClient, verifier, new AccessTokenCallback() {
                                        
                                        @Override
                                        public void onStart() {
                                            
                                            if (progressDialog != null) {

                                                progressDialog.show();
                                            }
                                        }
                                        
                                        @Override
                                        public void onResult(boolean result) {
                                            
                                            if (destroyed) {
                                                
                                                return;
                                            }
                                            
                                            if (progressDialog != null) {

                                                progressDialog.dismiss();
                                            }
                                            
                                            // Only success enables posting; the switch was already
                                            // on from the user's tap.
                                            if (result) {
                                                
                                                setPostEnabled(true);
                                                Toast.makeText(getApplicationContext(), 
                                                        getString(R.string.twitter_authentication_success), Toast.LENGTH_LONG).show();
                                                
                                            } else {
                                                
                                                setTwitterChecked(false);
                                                Toast.makeText(getApplicationContext(), 
                                                        getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                                            }
                                            
                                            // Persisted after both branches, so success stores
                                            // true and failure stores false.
                                            AppPreferences.setTwitterPostState(result, getApplicationContext());
                                        }
                                    });
                                    
                                    accessTask.execute();
                                    
                                } else {
                                    
                                    setTwitterChecked(false);
                                    Toast.makeText(getApplicationContext(), 
                                            getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                                }
                            }
                            
                            @Override
                            public void onLoadFinish() {
                                
                                if (progressDialog != null) {

                                    progressDialog.dismiss();
                                }
                            }
                        });
                        
                        oauthDialog.show();
                    } else {
                        
                        setTwitterChecked(false);
                        Toast.makeText(getApplicationContext(), 
                                getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                    }
                }
            });
            
            // Same decision as the mixi switch: a saved token skips the whole OAuth flow.
            if (isChecked) {
                
                if (!AppPreferences.getTwitterToken(getApplicationContext()).equals("")) {
                    
                    setTwitterChecked(true);
                    AppPreferences.setTwitterPostState(true, getApplicationContext());
                    setPostEnabled(true);
                    
                } else {
                    
                    // Starts the request step; all further steps are driven by the callbacks
                    // above.
                    requestTask.execute();
                }
                
            } else {
                
                // Persisted before disablePostIfAllOff reads it.
                AppPreferences.setTwitterPostState(false, getApplicationContext());
                disablePostIfAllOff();
            }
        }
    }
    
    /**
     * Facebook login state comes from FacebookActivity. requestLogin reports back through
     * onActionResult with ACTION_LOGIN, which persists the state or unchecks the switch.
     */
    private class FacebookToggleListener implements CompoundButton.OnCheckedChangeListener {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
            if (isChecked) {
                
                if (isLoggedIn()) {
                    
                    AppPreferences.setFacebookPostState(true, getApplicationContext());
                    setPostEnabled(true);
                    
                } else {
                    
                    requestLogin();
                }
                
            } else {
                
                AppPreferences.setFacebookPostState(false, getApplicationContext());
                disablePostIfAllOff();
            }
        }
    }
    
    /**
     * Captures the text once and starts the chain at mixi; later steps use this captured message.
     */
    private class PostClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            
            message = messageEditText.getText().toString();
            postToMixi();
        }
    }
    
    /**
     * First step of the chain. When mixi is set to post, RefreshTokenTask posts message and image
     * and the chain continues from its callback; otherwise it moves straight to Facebook. Retry
     * dialog 3 calls this again.
     */
    private void postToMixi() {
        
        if (AppPreferences.getMixiPostState(getApplicationContext())) {
            
        	RefreshTokenTask refreshTask = new RefreshTokenTask(this, message, imagePath, 
                    new StatusCallback() {
                
                // Created with the callback object, so each call of postToMixi gets its own
                // spinner.
                ProgressDialog progressDialog = new ProgressDialog(CompleteActivity.this);
                
                @Override
                public void onStart() {
                    
                    if (progressDialog != null) {
                        
                        progressDialog.setMessage(CompleteActivity.this.getString(R.string.mixi_post_indicator_character));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }
                }
                
                @Override
                public void onResult(boolean result, boolean authFailed) {
                    
                    if (destroyed) {
                        
                        return;
                    }
                    
                    if (progressDialog != null) {
                        
                        progressDialog.dismiss();
                    }
                    
                    if (result) {
                        
                        // Records the success so dialog 8 can appear when the chain ends, then
                        // continues to Facebook.
                        sns_post_succeeded = true;
                    	AnalyticsTracker.trackPostMixi(getApplicationContext());
                        postToFacebook();
                        
                    } else {
                        
                        if (authFailed) {
                            
                            // An authentication failure clears the saved tokens and state, so the
                            // next attempt must authorize again; dialog 4 offers that re-auth.
                            AppPreferences.clearMixiTokens(getApplicationContext());
                            AppPreferences.setMixiPostState(false, getApplicationContext());
                            showDialog(4);
                            
                        } else {
                            
                            //投稿失敗時のダイアログを表示
                            showDialog(3);
                        }
                    }
                }
            });
        	
        	// The chain continues only from onResult; nothing runs after this call.
        	refreshTask.execute();
        	
        } else {
            
            // mixi not set to post: skip to the next step with no dialog.
            postToFacebook();
        }
    }
    
    /**
     * Second step. When logged in and set to post, postPhoto from FacebookActivity uploads the
     * image and its outcome arrives in onActionResult, which continues to Twitter or shows dialog
     * 1; otherwise it skips to Twitter.
     */
    private void postToFacebook() {
        
        if (isLoggedIn() && AppPreferences.getFacebookPostState(getApplicationContext())) {
            
            postPhoto(message, new File(imagePath));
            
        } else {
            
            postToTwitter();
        }
    }
    
    /**
     * Last step. Posts only with a non-empty token and the post state on; otherwise it ends the
     * chain, showing dialog 8 only if an earlier step succeeded.
     */
    private void postToTwitter() {
        
        String twitterToken = AppPreferences.getTwitterToken(getApplicationContext());
        
        if (!twitterToken.equals("") && AppPreferences.getTwitterPostState(getApplicationContext())) {
        	
        	ImageUploadTask imageUploadTask = new ImageUploadTask(getApplicationContext(), 
                    imagePath, message, new ImageUploadCallback() {
                
            	// Created in onUploadStart; the null check in onUploadComplete covers a completion
            	// without a start call.
            	ProgressDialog progressDialog;
                @Override
                public void onUploadStart() {
                    progressDialog = new ProgressDialog(CompleteActivity.this);
                    progressDialog.setMessage(CompleteActivity.this.getString(R.string.twitter_post_indicator_character));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
                
                @Override
                public void onUploadComplete(boolean result, boolean authFailed) {
                    
                    if (destroyed) {
                        
                        return;
                    }
                    
                    if (progressDialog != null) {
                        
                        progressDialog.dismiss();
                    }
                    
                    if (result) {
                        
                        // Any success here ends the chain on the success dialog, whatever happened
                        // earlier, and the flag is cleared for the next post.
                        sns_post_succeeded = true;
                        
                        if (sns_post_succeeded) {
                        	
                            showDialog(8);
                        }
                        
                        sns_post_succeeded = false;
                        AnalyticsTracker.trackPostTwitter(getApplicationContext());
                        
                    } else {
                        
                        // Dialogs 5 and 6 have no step after Twitter. Declining either one ends
                        // the chain without a success dialog, and the next post starts clean.
                        sns_post_succeeded = false;
                        // An auth failure offers re-auth through dialog 6, any other failure
                        // offers a plain retry through dialog 5.
                        if (authFailed) {
                            
                            showDialog(6);
                            
                        } else {
                            
                            showDialog(5);
                        }
                    }
                }
            });
        	
        	imageUploadTask.execute();
        } else {
            
            // Example: mixi posted, Facebook was off and the Twitter token is empty, so this
            // branch shows dialog 8 once and clears the flag; had every step failed or been
            // skipped, nothing is shown.
            if (sns_post_succeeded) {
                
                showDialog(8);
                sns_post_succeeded = false;
            }
        }
    }
    
    /**
     * Re-auth path reached from dialog 4. Unlike the switch flow it resumes the chain: success
     * retries postToMixi, which now finds the state on; failure moves on to postToFacebook;
     * cancelling does nothing, so no later step runs.
     */
    private void startMixiOAuth() {
        
        AuthDialog authDialog = new AuthDialog(new Dialog(this), 
                getApplicationContext(), new AuthListener() {
            
            ProgressDialog progressDialog;
            
            @Override
            public void onLoadStart() {
                
                if (progressDialog != null) {
                    
                    progressDialog.dismiss();
                }
                
                progressDialog = new ProgressDialog(CompleteActivity.this);
                progressDialog.setMessage(CompleteActivity.this.getString(R.string.mixi_oauth_indicator_character));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            
            @Override
            public void onCancelled() {
                //処理なし
            }
            
            @Override
            public void onLoadFinish() {
                
                if (progressDialog != null) {
                    
                    progressDialog.dismiss();
                }
            }
            
            @Override
            public void onResult(boolean result, String authCode) {
                
                if (destroyed) {
                    
                    return;
                }
                
                if (progressDialog != null) {
                    
                    progressDialog.dismiss();
                }
                
                if (result) {
                    
                    TokenRequestTask tokenTask = new TokenRequestTask(getApplicationContext(),
                            new TokenCallback() {
                        
                        @Override
                        public void onStart() {
                        }
                        
                        @Override
                        public void onResult(boolean result, String accountName) {
                            
                            if (destroyed) {
                                
                                return;
                            }
                            
                            // The switch follows the outcome, since the tokens were cleared before
                            // this flow started.
                            setMixiChecked(result);
                            AppPreferences.setMixiPostState(result, getApplicationContext());
                            
                            if (result) {
                                
                                AppPreferences.saveMixiTokens(accountName, getApplicationContext());
                                Toast.makeText(getApplicationContext(), 
                                        getString(R.string.mixi_authentication_success), Toast.LENGTH_LONG).show();
                                // Retries the mixi post with the new tokens, still using the
                                // captured message.
                                postToMixi();
                                
                            } else {
                                
                                Toast.makeText(getApplicationContext(), 
                                        getString(R.string.mixi_authentication_faile), Toast.LENGTH_LONG).show();
                                // A failed exchange skips mixi and continues the chain with
                                // Facebook.
                                postToFacebook();
                            }
                        }
                    });
                    
                    tokenTask.execute(authCode);
                    
                } else {
                    
                    Toast.makeText(getApplicationContext(), 
                            getString(R.string.mixi_authentication_faile), Toast.LENGTH_LONG).show();
                    // An unsuccessful auth result also continues with Facebook after the toast.
                    postToFacebook();
                }
            }
        });
        
        authDialog.open();
    }
    
    /**
     * Re-auth path reached from dialog 6. It mirrors the switch flow, but success calls
     * postToTwitter again; failures only show a toast and cancelling does nothing, so the chain
     * ends there.
     */
    private void startTwitterOAuth() {
        
        final Twitter twitterClient = TwitterClientFactory.createClient();
        
        final RequestTokenTask requestTask = new RequestTokenTask(getApplicationContext(), 
                twitterClient, new RequestTokenCallback() {
            
            // One spinner for this flow, reused by the request, page loads and the access token
            // step.
            ProgressDialog progressDialog = new ProgressDialog(CompleteActivity.this);
            
            @Override
            public void onRequestStart() {
                
                progressDialog.setMessage(CompleteActivity.this.getString(R.string.twitter_oauth_indicator_character));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
            
            @Override
            public void onAuthUrlReady(String authUrl) {
                
                if (progressDialog != null) {
                    
                    progressDialog.dismiss();
                }
                
                if (authUrl != null) {
                    
                    OAuthDialog oauthDialog = new OAuthDialog(authUrl, new Dialog(CompleteActivity.this), 
                            CompleteActivity.this.getApplicationContext(), new OAuthListener() {
                        
                        @Override
                        public void onLoadStart() {
                            
                            if (progressDialog != null) {
                                
                                progressDialog.show();
                            }
                        }
                        
                        @Override
                        public void onCancelled() {
                            //処理なし
                        }
                        
                        @Override
                        public void onVerifierFound(String verifier) {
                            
                            if (verifier != null) {
                                
                                AccessTokenTask accessTask = new AccessTokenTask(CompleteActivity.this.getApplicationContext(), 
                                        twitterClient, verifier, new AccessTokenCallback() {
                                    
                                    @Override
                                    public void onStart() {
                                        
                                        if (progressDialog != null) {

                                            progressDialog.show();
                                        }
                                    }
                                    
                                    @Override
                                    public void onResult(boolean result) {
                                        
                                        if (destroyed) {
                                            
                                            return;
                                        }
                                        
                                        if (progressDialog != null) {

                                            progressDialog.dismiss();
                                        }
                                        
                                        // The switch and the stored state follow the outcome of
                                        // the access token step.
                                        setTwitterChecked(result);
                                        AppPreferences.setTwitterPostState(result, getApplicationContext());
                                        
                                        if (result) {
                                            
                                            Toast.makeText(getApplicationContext(), 
                                                    getString(R.string.twitter_authentication_success), Toast.LENGTH_LONG).show();
                                            // Retries the upload now that a token is saved.
                                            postToTwitter();
                                            
                                        } else {
                                            
                                            Toast.makeText(getApplicationContext(), 
                                                    getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                
                                accessTask.execute();
                                
                            } else {
                                
                                Toast.makeText(getApplicationContext(), 
                                        getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                            }
                        }
                        
                        @Override
                        public void onLoadFinish() {
                            
                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }
                        }
                    });
                    
                    oauthDialog.show();
                    
                } else {
                    
                    Toast.makeText(getApplicationContext(), 
                            getString(R.string.twitter_authentication_faile), Toast.LENGTH_LONG).show();
                }
            }
        });
        
        requestTask.execute();
    }
    
    /**
     * Queries every launcher activity and flags LINE or Instagram when a package name starts with
     * the matching prefix. Flags are only ever set to true, so a package with several launcher
     * entries simply sets its flag again.
     */
    private void detectInstalledApps() {
        
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherList = pm.queryIntentActivities(intent, 0);
        
        // A null list leaves both flags false, so both share buttons end up disabled.
        if (launcherList != null) {
            for (ResolveInfo info: launcherList) {
                String packageName = info.activityInfo.packageName;
                if (packageName.startsWith("jp.naver.line.android")) {
                    line_installed = true;
                } else if (packageName.startsWith("com.instagram.android")) {
                    instagram_installed = true;
                }
            }
        }
    }
    
    /**
     * The listener is attached in every case, but the button is disabled and greyed when LINE was
     * not found among the launcher apps.
     */
    private void setupLineButton() {
    	
    	lineButton.setOnClickListener(new LineShareListener());
        lineButton.setEnabled(line_installed);
        
        if (line_installed) {
        	
        	lineButton.setTextColor(Color.BLACK);
        } else {
        	
        	lineButton.setTextColor(Color.GRAY);
        }
    }
    
    /**
     * Same pattern as setupLineButton, keyed on instagram_installed.
     */
    private void setupInstagramButton() {
    	
    	instagramButton.setOnClickListener(new InstagramShareListener());
        instagramButton.setEnabled(instagram_installed);
        
        if (instagram_installed) {
        	
        	instagramButton.setTextColor(Color.BLACK);
        } else {
        	
        	instagramButton.setTextColor(Color.GRAY);
        }
    }
    
	/**
	 * Returns the default display size in pixels, used only for the banner width.
	 */
	private Point getDisplaySize() {
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        return size;
    }
    
    private void setupCampaignBanner() {
        
        TextView campaignTextView = (TextView) findViewById(R.id.textView_complete_campaign);
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        Point size = getDisplaySize();
        int imgPadding = getResources().getDimensionPixelSize(R.dimen.complete_horizontal_margin);
        // The banner spans the display minus the horizontal margin on both sides; for example 1080
        // px with a 32 px margin gives 1080 - 64 = 1016 px.
        int adSpaceWidth = size.x - imgPadding * 2;
        campaignBanner = new CampaignView(this, bannerLayout, campaignTextView, adSpaceWidth, imagePath);
    }
    
    private class LineShareListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("line://msg/image/" + imagePath));
            AnalyticsTracker.trackPostLine(getApplicationContext());
            startActivity(intent);
        }
    }
    
    /**
     * Sends the image file to Instagram only, since setPackage limits the ACTION_SEND target to
     * that package.
     */
    private class InstagramShareListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.instagram.android");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
                    + imagePath));
            intent.setType("image/*");
            AnalyticsTracker.trackPostInstagram(getApplicationContext());
            startActivity(intent);
        }
    }
    
    /**
     * Sends the image to any app that handles ACTION_SEND for image/png; no package is set, so the
     * system decides which app opens.
     */
    private class ShareClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
            intent.setType("image/png");
            AnalyticsTracker.trackPostOther(getApplicationContext());
            startActivity(intent);
        }
    }
	/*
	 * Facebook
	 */
	@Override
    protected void onActionResult(ActionType actionType, boolean succeeded, Exception exception) {

        // Called by FacebookActivity for both posts and logins; a post result continues or pauses
        // the chain, a login result updates the switch and button.
        if (actionType == ActionType.ACTION_POST) {

            // Success records the flag and continues with Twitter, the last step.
            if (succeeded) {
                sns_post_succeeded = true;
                AnalyticsTracker.trackPostFacebook(getApplicationContext());
                postToTwitter();
            } else {
                // リトライ確認ダイアログ
                showDialog(1);
            }

        } else if (actionType == ActionType.ACTION_LOGIN) {

            // Login succeeded after the switch was turned on, so the state is persisted and
            // posting enabled.
            if (succeeded) {
                AppPreferences.setFacebookPostState(true,
                        getApplicationContext());
                setPostEnabled(true);
            } else {
                // Failed login reverts the switch without triggering its listener.
                setFacebookChecked(false);
            }
        }
    }

    /**
     * The Activity calls this the first time each id is passed to showDialog and keeps the result,
     * so each dialog is built once per activity instance. Ids: 1 Facebook retry, 2 Facebook
     * spinner, 3 mixi retry, 4 mixi re-auth, 5 Twitter retry, 6 Twitter re-auth, 7 leave
     * confirmation, 8 success.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Stays null for every id but 2, so the builder result is used for all others.
        Dialog dialog = null;

        if (id == 1) {

            builder.setMessage(R.string.facebook_re_send_dialog_message);
            builder.setPositiveButton(
                    R.string.facebook_re_send_positive_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {

                            // The retry reads the current text from the edit field, not the
                            // captured message.
                            postPhoto(
                                    messageEditText.getText()
                                            .toString(), new File(
                                            imagePath));
                        }
                    });
            builder.setNegativeButton(
                    R.string.facebook_re_send_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {

                            dialog.dismiss();
                            // Declining the Facebook retry continues the chain with Twitter.
                            postToTwitter();
                        }
                    });

        } else if (id == 2) {

            // A spinner the user cannot cancel, shown and dismissed by onPostStarted and
            // onPostCompleted.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog
                    .setMessage(getString(R.string.facebook_post_indicator_character));
            progressDialog.setCancelable(false);
            dialog = progressDialog;

        } else if (id == 3) {

            builder.setMessage(R.string.mixi_re_post_dialog_message);
            builder.setPositiveButton(R.string.mixi_re_post_postivie_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retrying re-enters the chain at mixi with the same captured message.
                            postToMixi();
                        }
                    });
            builder.setNegativeButton(R.string.mixi_re_post_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Declining the mixi retry skips to Facebook so the remaining services
                            // still post.
                            postToFacebook();
                        }
                    });
        } else if (id == 4) {

            builder.setMessage(R.string.mixi_post_again_authentication);
            builder.setPositiveButton(R.string.mixi_re_post_postivie_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Re-auth resumes the chain from startMixiOAuth callbacks.
                            startMixiOAuth();
                        }
                    });
            builder.setNegativeButton(R.string.mixi_re_post_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Declining re-auth skips mixi; its tokens were already cleared, so it
                            // stays off.
                            postToFacebook();
                        }
                    });
        } else if (id == 5) {

            builder.setMessage(R.string.twitter_re_post_dialog_message);
            builder.setPositiveButton(
                    R.string.twitter_re_post_positive_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Retrying starts a new upload; its result runs the same completion
                            // logic again.
                            postToTwitter();
                        }
                    });
            builder.setNegativeButton(
                    R.string.twitter_re_post_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
        } else if (id == 6) {

            builder.setMessage(R.string.twitter_post_again_authentication);
            builder.setPositiveButton(
                    R.string.twitter_re_post_positive_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Re-auth resumes posting from the startTwitterOAuth callbacks.
                            startTwitterOAuth();
                        }
                    });
            builder.setNegativeButton(
                    R.string.twitter_re_post_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
        } else if (id == 7) {

            builder.setMessage(R.string.back_top_confirm_message);
            builder.setPositiveButton(
                    R.string.back_top_confirm_meesage_positive_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            // Confirming leaves this screen by finishing the activity.
                            finish();
                        }
                    });
            builder.setNegativeButton(
                    R.string.back_top_confirm_meesage_negative_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
        } else if (id == 8) {

            // The end-of-chain success message, shown from postToTwitter when at least one service
            // posted.
            builder.setMessage(R.string.sns_post_success);
            builder.setPositiveButton(R.string.sns_post_close_btn,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
        }

        if (dialog == null) {

            // Every id without its own dialog falls through to the builder; an unknown id yields
            // an empty alert.
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    protected void onPostStarted() {

        // Hook from FacebookActivity when a photo post begins; shows the spinner dialog 2.
        showDialog(2);
    }

    @Override
    protected void onPostCompleted() {

        // Hook when the photo post ends; hides the spinner before onActionResult continues the
        // chain.
        dismissDialog(2);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the key-down of the back key opens the leave confirmation, so one press shows it
        // once.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

            showDialog(7);
        }
        // The event is still passed on to the default handling after the dialog is shown.
        return super.dispatchKeyEvent(event);
    }
}
