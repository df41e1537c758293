// Stand-in for the Facebook SDK's GraphResponse (scrambled name i): a() is the request error, or
// null when the request succeeded.
package com.facebook;

public class i {
	private final FacebookRequestError error;

	i(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError a() {
		return error;
	}
}
