/*
 * Base activity that runs Facebook login, logout and photo posting through the SDK's LoginManager
 * and GraphRequest. Each request records its kind in pendingActionType. A photo post is stored as
 * a PendingAction, which runs at once when the user is logged in; otherwise it is replayed from
 * the login callback once publish_actions is granted. SDK results reach that callback because
 * onActivityResult forwards them to the CallbackManager registered in onCreate.
 */
package jp.solvolin.android.lib.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses receive every login, logout and post outcome through onActionResult;
 * pendingActionType is reset to ACTION_NONE and any pending post dropped after each report.
 */
public abstract class FacebookActivity extends Activity {

    /**
     * Labels which request a reported result belongs to; ACTION_NONE means no request is in
     * flight.
     */
    public enum ActionType {
        ACTION_NONE, ACTION_LOGIN, ACTION_LOGOUT, ACTION_POST,
    }
    
    private ActionType pendingActionType = ActionType.ACTION_NONE;
    /**
     * Set only by postPhoto and kept across the login round trip so the post can resume after
     * sign-in.
     */
    private PendingAction pendingAction;
    private CallbackManager callbackManager;
    /**
     * Permissions requested at login; onCreate fills it with publish_actions, and subclasses can
     * change it before a request.
     */
    protected List<String> permissions;
    
    /**
     * doAction returns true when the action has finished or reported a failure, and false when it
     * has started another permission request and must be kept for the next callback.
     */
    private interface PendingAction {
        boolean doAction();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        permissions = new ArrayList<String>();
        permissions.add("publish_actions");

        callbackManager = CallbackManager.Factory.create();

        // Registration must happen before any login request, since the SDK delivers login results
        // only through this callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful login alone is not enough: publish_actions must be among the newly
                // granted permissions, otherwise the request is reported as failed.
                if (loginResult.getRecentlyGrantedPermissions().contains("publish_actions")) {
                    if (pendingAction == null) {
                        sendRequestResult(pendingActionType, true, null);
                    } else {
                        // Resumes the deferred post; if it returns false it stays stored so the
                        // next login callback can run it again.
                        if (pendingAction.doAction()) {
                            pendingAction = null;
                        }
                    }
                } else {
                    sendRequestResult(pendingActionType, false, null);
                }
            }

            @Override
            public void onCancel() {
                sendRequestResult(pendingActionType, false, null);
            }

            @Override
            public void onError(FacebookException e) {
                sendRequestResult(pendingActionType, false, e);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the LoginManager callback registered in onCreate would never
        // fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    protected final boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    protected final boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null) && accessToken.getPermissions().contains("publish_actions");
    }

    protected final void requestLogin() {
        timber.log.Timber.d("loginRequest");
        pendingActionType = ActionType.ACTION_LOGIN;
        // If a token already exists, ensureLogin does nothing, so no result is reported for this
        // login request.
        ensureLogin();
    }

    private void ensureLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        timber.log.Timber.d("loginInternal accessToken == %s", accessToken);
        // Only a missing token opens the login flow; a token lacking publish_actions is handled by
        // PostPhotoAction instead.
        if (accessToken == null) {
            requestPublishPermissions();
            timber.log.Timber.d("loginInternal call logInWithPublishPermissions");
        }
    }
    
    protected final void logout() {
        pendingActionType = ActionType.ACTION_LOGOUT;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        timber.log.Timber.d("logoutRequest: accessToken: %s", accessToken);
        
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
        // Logout is reported as successful even when no user was logged in.
        sendRequestResult(pendingActionType, true, null);
    }
    
    protected final void postPhoto(String message, File imageFile) {
        timber.log.Timber.d("postRequest");
        pendingActionType = ActionType.ACTION_POST;
        // Stored before the login check so that the login callback can run it once sign-in
        // completes.
        pendingAction = new PostPhotoAction(message, imageFile);
        
        boolean isLoggedIn = isLoggedIn();
        timber.log.Timber.d("post isLoggedIn=%s", isLoggedIn);
        if (!isLoggedIn) {
            ensureLogin();
        } else {
            // When already logged in the post runs now; a false return keeps it pending for a
            // permission request.
            if (pendingAction.doAction()) {
                pendingAction = null;
            }
        }
    }
    
    protected abstract void onPostStarted();
    
    protected abstract void onPostCompleted();
    
    protected abstract void onActionResult(ActionType requestAction, boolean result, Exception e);
    
    private void requestPublishPermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
    }
    
    private void sendRequestResult(ActionType requestAction, boolean result, Exception e) {
        timber.log.Timber.d(e, "sendRequestResult requestAction=%s result=%s", requestAction, result);
        onActionResult(requestAction, result, e);
        // Cleared only after the subclass has been notified, so the next request starts from a
        // clean state.
        pendingActionType = ActionType.ACTION_NONE;
        pendingAction = null;
    }
    
    private class PostPhotoAction implements PendingAction {

        private String message;
        private File photoFile;
        /**
         * Allows exactly one extra permission request; a second lack of publish_actions reports
         * failure instead of asking again.
         */
        private boolean firstPermissionRequest = true;

        public PostPhotoAction(String message, File photoFile) {
            this.message = message;
            this.photoFile = photoFile;
        }

        @Override
        public boolean doAction() {
            boolean pendingAnotherAction = false;

            boolean hasPermissionPublish = hasPublishPermission();
            timber.log.Timber.d("PostPhoto#doAction hasPermissionPublish: %s", hasPermissionPublish);
            if (hasPermissionPublish) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken == null) {
                    sendRequestResult(pendingActionType, false, null);
                    return true;
                }
                
                try {
                    // Throws FileNotFoundException if the photo file cannot be opened, which is
                    // reported as a failure below.
                    GraphRequest request = GraphRequest.newUploadPhotoRequest(accessToken, null,
                            photoFile, null, null, new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    onPostCompleted();
                                    timber.log.Timber.d("PostPhoto#onCompleted");
                                    FacebookRequestError error = response.getError();
                                    // pendingActionType is still ACTION_POST here, because the
                                    // caller cleared only pendingAction; the post counts as
                                    // successful only when the response has no error.
                                    sendRequestResult(pendingActionType, error == null, null);
                                }
                            });
                    // The caption is added as the message parameter after the upload request is
                    // built.
                    Bundle params = request.getParameters();
                    params.putString("message", message);
                    request.setParameters(params);
                    // onPostStarted fires before the async upload and onPostCompleted fires in its
                    // callback, so subclasses can bracket the upload.
                    onPostStarted();
                    request.executeAsync();
                } catch (FileNotFoundException e) {
                    timber.log.Timber.d(e);
                    sendRequestResult(pendingActionType, false, e);
                }
                
            } else {
                timber.log.Timber.d("isFirstPermissionRequest: %s", this.firstPermissionRequest);
                if (this.firstPermissionRequest) {
                    this.firstPermissionRequest = false;
                    pendingAnotherAction = true;
                    requestPublishPermissions();
                } else {
                    timber.log.Timber.d("PostPhoto#doAction permission request canceled");
                    sendRequestResult(pendingActionType, false, null);
                }
            }

            // Returns false only while a new permission request is in flight, which tells the
            // caller to keep this action.
            return !pendingAnotherAction;
        }
    }
}
