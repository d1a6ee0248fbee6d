package pt.taltero.lib.util;

import android.net.Uri;
import android.util.Patterns;

public class UtilString {

	/**
	 * Percent-encodes the unsafe characters of a whole URL and keeps its structure.
	 */
	public static String escape(String url) {
		return Uri.encode(url, ":/?&=%#@+,;~'()*!._-");
	}

	public static boolean isValidEmail(String s) {
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}
}
