/*
 * Each method passes its message to android.util.Log at the matching level only while LOG is true,
 * and String.valueOf turns a null message into the text "null".
 */
package pt.taltero.lib.util;

/**
 * Logging behind a global switch. The one-argument calls log under TAG.
 */
public final class Log {

	/**
	 * Public and mutable, so any caller can set it false and silence every method here at once.
	 */
	public static boolean LOG = true;
	public static String TAG = "AdlabDealer";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (LOG)
			android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (LOG)
			android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (LOG)
			android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (LOG)
			android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (LOG)
			android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
