// Stand-in for the Facebook SDK's CallbackManager (made by CallbackManager.Factory.create()). This
// stand-in's login answers on the main looper (see login.LoginManager), so no activity result
// carries Facebook data and onActivityResult has nothing to deliver.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	CallbackManager() {
	}

	/** Returns false: the result was not a Facebook one. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, unlike the SDK, which returns true for its own results.
		return false;
	}

	public static final class Factory {
		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
