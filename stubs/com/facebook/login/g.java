// Stand-in for the Facebook SDK's LoginResult (scrambled name g): a() is the set of permissions
// the login granted.
package com.facebook.login;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class g {
	private final Set<String> granted;

	g(Set<String> granted) {
		this.granted = Collections.unmodifiableSet(new HashSet<String>(granted));
	}

	public Set<String> a() {
		return granted;
	}
}
