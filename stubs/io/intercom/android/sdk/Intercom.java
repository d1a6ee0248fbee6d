// Stand-in for the Intercom SDK, which is not available: only the members the app calls; it logs what it is given.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import java.util.Map;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {

	private static final String TAG = "Intercom";
	private static final Intercom client = new Intercom();

	public static void initialize(Application application, String apiKey, String appId) {
		Log.i(TAG, "initialize appId=" + appId);
	}

	public static Intercom client() {
		return client;
	}

	public void updateUser(Map<String, ?> attributes) {
		Log.i(TAG, "updateUser " + attributes);
	}

	public void registerIdentifiedUser(Registration registration) {
		Log.i(TAG, "registerIdentifiedUser");
	}

	public void reset() {
		Log.i(TAG, "reset");
	}

	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName);
	}

	public void logEvent(String eventName, Map<String, ?> metaData) {
		Log.i(TAG, "logEvent " + eventName + " " + metaData);
	}
}
