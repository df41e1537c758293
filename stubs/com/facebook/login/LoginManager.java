// Stand-in for the Facebook SDK's LoginManager: a user who accepts every request.
// logInWithPublishPermissions(activity, permissions) grants what was asked (added to what the
// current token already had), makes that the current AccessToken and reports success to the
// callback registered with registerCallback, on the main looper, as the real login answers once
// its screen closes. logOut() logs out.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	/** Registers the login callback; the latest registration is the one answered. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithPublishPermissions(final Activity activity, List<String> permissions) {
		final Set<String> asked = new HashSet<String>(permissions);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// An activity gone before the answer would not have received it.
				if (activity.isDestroyed()) {
					return;
				}
				Set<String> granted = new HashSet<String>(asked);
				AccessToken current = AccessToken.getCurrentAccessToken();
				if (current != null) {
					granted.addAll(current.getPermissions());
				}
				AccessToken.setCurrentAccessToken(new AccessToken(granted));
				if (callback != null) {
					callback.onSuccess(new LoginResult(asked));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
