// Stand-in for the Facebook SDK's GraphResponse: getError() is the request error, or null when the
// request succeeded.
package com.facebook;

public class GraphResponse {
	private final FacebookRequestError error;

	GraphResponse(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
