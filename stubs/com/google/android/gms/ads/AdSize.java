// Stand-in for AdMob's AdSize: only the BANNER constant.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
