// Stand-in for the Crashlytics SDK, which is not available: only the members the app calls; it logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}

	public static void setUserName(String name) {
		Log.i(TAG, "setUserName " + name);
	}

	public static void setUserEmail(String email) {
		Log.i(TAG, "setUserEmail " + email);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "setUserIdentifier " + identifier);
	}
}
