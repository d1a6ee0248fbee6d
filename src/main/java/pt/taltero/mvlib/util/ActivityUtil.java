package pt.taltero.mvlib.util;

import android.app.Activity;
import android.content.Intent;

public class ActivityUtil {

	/**
	 * Starts target as the only activity of a new task, so Back cannot return to the old ones.
	 */
	public static void startActivityAndClearBackStack(Activity from, Class<?> target) {
		Intent i = new Intent(from, target);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		from.startActivity(i);
	}
}
