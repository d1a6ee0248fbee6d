package pt.taltero.lib.interfaces;

/**
 * A fragment told when it is back on top of the back stack.
 */
public interface ResumableFragment {

	void onResumeFragment();
}
