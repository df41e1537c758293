// Stand-in for the Facebook SDK's LoginManager (scrambled name f): a user who accepts every
// request. a(activity, permissions) grants what was asked (added to what the current token
// already had), makes that the current AccessToken and reports success to the callback
// registered with a(d, e), on the main looper, as the real login answers once its screen closes.
// b() logs out.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.d;
import com.facebook.e;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class f {
	private static final f instance = new f();

	private e<g> callback;

	private f() {
	}

	public static f a() {
		return instance;
	}

	/** Registers the login callback; the latest registration is the one answered. */
	public void a(d callbackManager, e<g> callback) {
		this.callback = callback;
	}

	public void a(final Activity activity, List<String> permissions) {
		final Set<String> asked = new HashSet<String>(permissions);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// An activity gone before the answer would not have received it.
				if (activity.isDestroyed()) {
					return;
				}
				Set<String> granted = new HashSet<String>(asked);
				AccessToken current = AccessToken.a();
				if (current != null) {
					granted.addAll(current.d());
				}
				AccessToken.a(new AccessToken(granted));
				if (callback != null) {
					callback.a(new g(asked));
				}
			}
		});
	}

	public void b() {
		AccessToken.a((AccessToken) null);
	}
}
