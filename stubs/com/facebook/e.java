// Stand-in for the Facebook SDK's callback interface (scrambled name e): a(result) on success,
// a() on cancel, a(FacebookException) on error.
package com.facebook;

public interface e<T> {
	void a(T result);

	void a();

	void a(FacebookException error);
}
