// Stand-in for Google Cloud Messaging (play-services-gcm), which is not available: only the members the app calls.
// The registration id is made up locally (a UUID kept per app until unregister()); deliver() plays the push service's part.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String TAG = "GoogleCloudMessaging";
	private static final String PREF_REG_ID = "registration_id";

	private static GoogleCloudMessaging instance;

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		String regId = prefs.getString(PREF_REG_ID, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_REG_ID, regId).commit();
		}
		Log.i(TAG, "register " + Arrays.toString(senderIds) + " -> " + regId);
		return regId;
	}

	public synchronized void unregister() throws IOException {
		Log.i(TAG, "unregister " + prefs.getString(PREF_REG_ID, null));
		prefs.edit().remove(PREF_REG_ID).commit();
	}

	/**
	 * The push service sending data to the registration id to: as the platform does, an ordered RECEIVE broadcast with the
	 * data as extras to the app's receiver; nothing when to is not this app's current registration id.
	 */
	public static void deliver(Context context, String to, Bundle data) {
		if (!to.equals(getInstance(context).prefs.getString(PREF_REG_ID, null))) {
			Log.i(TAG, "deliver to " + to + ": not registered");
			return;
		}
		Log.i(TAG, "deliver " + data);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.setPackage(context.getPackageName()).putExtras(data);
		context.sendOrderedBroadcast(intent, null);
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
