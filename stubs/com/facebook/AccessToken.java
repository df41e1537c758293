// Stand-in for the Facebook SDK's AccessToken: getCurrentAccessToken() is the current token (null
// when logged out), getPermissions() its granted permissions. login.LoginManager sets and clears
// the current token through setCurrentAccessToken; a test may do the same.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static AccessToken current;

	private final Set<String> permissions;

	public AccessToken(Collection<String> permissions) {
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Makes the token current; null logs out. */
	public static synchronized void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return "AccessToken" + permissions;
	}
}
