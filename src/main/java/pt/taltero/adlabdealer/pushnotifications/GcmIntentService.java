/*
 * Turns incoming cloud messages into lead notifications. onHandleIntent reads the message type
 * and, when the bundle is not empty, passes it to handleMessage; it then releases the wake lock
 * held by GcmBroadcastReceiver. sendNotification is reached only by regular messages whose
 * "message" payload starts with "new_lead". It starts a SyncUserLeadsRunnable thread with the
 * stored cookie and posts a notification that opens StartActivity on that ad and lead. The payload
 * is a string of fields split on "%%%%": the first field is the type and the third is the text
 * shown.
 */
package pt.taltero.adlabdealer.pushnotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.StartActivity;
import pt.taltero.adlabdealer.sync.SyncUserLeadsRunnable;
import pt.taltero.lib.util.Log;

public class GcmIntentService extends IntentService {

	/**
	 * Every notification uses this same id, so a newer lead notification replaces the one still
	 * shown instead of adding another.
	 */
	public static int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			handleMessage(messageType, extras);
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void handleMessage(String messageType, Bundle extras) {

		/**
		 * Filter messages based on message type. Send errors and deleted
		 * messages are ignored; only regular messages are handled.
		 */
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			// ignored
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			// ignored
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) {
			String message = extras.getString("message", "");
			// For example, "new_lead%%%%0%%%%New lead" splits into three fields: "new_lead"
			// matches here and getMsg returns "New lead". Messages of any other type are dropped
			// without a log.
			if (getMsgType(message).equals("new_lead")) {

				try {
					String msg = getMsg(message);
					// If ad_id or lead_id is missing, parseInt gets null, which also throws
					// NumberFormatException, so the catch below logs it and no notification is
					// shown.
					int adId = Integer.parseInt(extras.getString("ad_id"));
					int leadId = Integer.parseInt(extras.getString("lead_id"));

					sendNotification(msg, adId, leadId);
					Log.i("Received: " + extras.toString());
				} catch (NumberFormatException ex) {
					Log.e(TAG, "[handleMessage] " + ex.getMessage());
					Crashlytics.logException(ex);
				}
			}
		}
	}

	private void sendNotification(String msg, int adId, int leadId) {

		SharedPreferences prefs = getSharedPreferences(
				"pt.taltero.adlabdealer", Context.MODE_PRIVATE);
		String user_cookie = prefs.getString("pt.taltero.adlabdealer.cookie",
				"");
		// The lead sync runs on its own thread, so the notification is posted without waiting for
		// it; the cookie is "" when none is stored.
		Thread sync_user_leads = new Thread(new SyncUserLeadsRunnable(this,
				user_cookie));
		sync_user_leads.start();

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(this, StartActivity.class);

		i.putExtra("redirect_to_screen", "lead_ad");
		i.putExtra("redirect_to_value", adId);
		i.putExtra("redirect_to_value_2", leadId);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so tapping opens the latest ad and lead ids.
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.notify)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setContentText(msg);

		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private String getMsgType(String s) {
		// split takes a regex, but % has no special meaning in one, so the four percent signs
		// match literally.
		String[] arr = s.split("%%%%");
		// A string made only of separators, such as "%%%%", splits into an empty array, so this
		// branch can return "".
		if (arr.length > 0)
			return arr[0];
		else
			return "";
	}

	private boolean isDebug(String s) {
		String[] arr = s.split("%%%%");
		if (arr.length > 1)
			return (Integer.parseInt(arr[1]) == 1);
		else
			return true;
	}

	/**
	 * With fewer than three fields, e.g. "new_lead%%%%0", the text is "" and the notification
	 * shows no body.
	 */
	private String getMsg(String s) {
		String[] arr = s.split("%%%%");
		if (arr.length > 2)
			return arr[2];
		else
			return "";
	}

}
