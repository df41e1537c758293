// Stand-in for the Facebook SDK's FacebookException: only the type is used.
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
