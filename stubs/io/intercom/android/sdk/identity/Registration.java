// Stand-in for the Intercom SDK's Registration, which is not available: only the members the app calls; it logs what it is given.
package io.intercom.android.sdk.identity;

import android.util.Log;

import java.util.Map;

public class Registration {

	private static final String TAG = "Intercom";

	public Registration withUserId(String userId) {
		Log.i(TAG, "Registration userId " + userId);
		return this;
	}

	public Registration withEmail(String email) {
		Log.i(TAG, "Registration email " + email);
		return this;
	}

	public Registration withUserAttributes(Map<String, ?> userAttributes) {
		Log.i(TAG, "Registration attributes " + userAttributes);
		return this;
	}
}
