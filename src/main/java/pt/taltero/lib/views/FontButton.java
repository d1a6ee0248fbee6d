/*
 * A Button whose three constructors pass their arguments unchanged to Button's, so layouts can
 * inflate it wherever a Button fits.
 */
package pt.taltero.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {

	public FontButton(Context context) {
		super(context);
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
