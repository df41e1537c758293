// Stand-in for the Facebook SDK's LoginResult: getRecentlyGrantedPermissions() is the set of
// permissions the login granted.
package com.facebook.login;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginResult {
	private final Set<String> granted;

	LoginResult(Set<String> granted) {
		this.granted = Collections.unmodifiableSet(new HashSet<String>(granted));
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return granted;
	}
}
