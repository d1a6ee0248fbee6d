package pt.taltero.lib.util.views;

import android.view.View;

/**
 * Finds views under one root view.
 */
public class ViewInitializer {

	private final View root;

	public ViewInitializer(View root) {
		this.root = root;
	}

	public View get(int id) {
		return root == null ? null : root.findViewById(id);
	}
}
