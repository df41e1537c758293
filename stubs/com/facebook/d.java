// Stand-in for the Facebook SDK's callback manager (scrambled name d, made by d.a_2.a()). This
// stand-in's login answers on the main looper (see login.f), so no activity result carries
// Facebook data and a(...) has nothing to deliver.
package com.facebook;

import android.content.Intent;

public class d {
	d() {
	}

	/** Returns false: the result was not a Facebook one. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static final class a_2 {
		private a_2() {
		}

		public static d a() {
			return new d();
		}
	}
}
