// Stand-in for AdMob's AdRequest: an empty request made by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
