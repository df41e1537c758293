// Stand-in for the Facebook SDK's FacebookRequestError: the error a GraphRequest response carries
// when a post could not be made; toString gives the reason.
package com.facebook;

public final class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
