package pt.taltero.mvtracking.MVTrackingOLD;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the tracking and push registration server. Each call is queued and POSTed as a form,
 * one at a time off the calling thread, in call order. Failures are logged and dropped.
 * The device is known to the server by its push registration id (reg_id).
 */
public class MVTracking {

	private static final String TAG = "MVTracking";
	private static final String PREFS = "pt.taltero.mvtracking";
	private static final String PREF_REG_ID = "reg_id";

	private static MVTracking instance;

	private final OkHttpClient client = new OkHttpClient();
	private final ExecutorService queue = Executors.newSingleThreadExecutor();

	public static synchronized MVTracking getInstance(Context context) {
		if (instance == null)
			instance = new MVTracking();
		return instance;
	}

	/** Reports user action actionId (a screen shown or a button pressed). */
	public void track_click(Context context, String url, int actionId) {
		send(context, url, new FormBody.Builder()
				.add("action_id", Integer.toString(actionId)));
	}

	/** Reports user action actionId on the object (ad, lead) with id objectId. */
	public void track_click(Context context, String url, int actionId, int objectId) {
		send(context, url, new FormBody.Builder()
				.add("action_id", Integer.toString(actionId))
				.add("object_id", Integer.toString(objectId)));
	}

	/** Gets a push registration id for senderId, keeps it and sends it to url. */
	public void register_for_push_notifications(final Context context, final String url, final String senderId) {
		final Context app = context.getApplicationContext();
		queue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(app).register(senderId);
					prefs(app).edit().putString(PREF_REG_ID, regId).commit();
					post(url, new FormBody.Builder().add("reg_id", regId));
				} catch (Exception e) {
					Log.e(TAG, "[register_for_push_notifications] " + e.getMessage());
				}
			}
		});
	}

	/** Links this device to the user userId. */
	public void setUserId(Context context, String url, int userId) {
		send(context, url, new FormBody.Builder()
				.add("user_id", Integer.toString(userId)));
	}

	/** Stops pushes to this device and forgets its registration id. */
	public void unregister_push_notifications(final Context context, final String url) {
		final Context app = context.getApplicationContext();
		queue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String regId = prefs(app).getString(PREF_REG_ID, "");
					prefs(app).edit().remove(PREF_REG_ID).commit();
					GoogleCloudMessaging.getInstance(app).unregister();
					post(url, new FormBody.Builder().add("reg_id", regId));
				} catch (Exception e) {
					Log.e(TAG, "[unregister_push_notifications] " + e.getMessage());
				}
			}
		});
	}

	/** Queues a POST of the form plus the stored reg_id ("" before registration). */
	private void send(Context context, final String url, final FormBody.Builder form) {
		final Context app = context.getApplicationContext();
		queue.execute(new Runnable() {
			@Override
			public void run() {
				try {
					post(url, form.add("reg_id", prefs(app).getString(PREF_REG_ID, "")));
				} catch (Exception e) {
					Log.e(TAG, "[send] " + url + ": " + e.getMessage());
				}
			}
		});
	}

	private void post(String url, FormBody.Builder form) throws IOException {
		Request request = new Request.Builder().url(url).post(form.build()).build();
		try (Response response = client.newCall(request).execute()) {
			Log.i(TAG, url + " -> " + response.code());
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
