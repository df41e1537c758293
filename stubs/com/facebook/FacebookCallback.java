// Stand-in for the Facebook SDK's FacebookCallback: onSuccess(result), onCancel() or
// onError(FacebookException).
package com.facebook;

public interface FacebookCallback<T> {
	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
