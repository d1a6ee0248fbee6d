package pt.taltero.adlabdealer.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages and hands them, extras included, to GcmIntentService under a wake
 * lock, which the service releases when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, new Intent(context, GcmIntentService.class).putExtras(intent));
	}
}
