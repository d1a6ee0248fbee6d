package pt.taltero.lib.util;

import android.content.Context;

public class UtilViews {

	/**
	 * @param dimenResId a dimension resource, e.g. one given in dp
	 * @return that dimension in pixels
	 */
	public static int getPxFromDp(Context context, int dimenResId) {
		return context.getResources().getDimensionPixelSize(dimenResId);
	}
}
