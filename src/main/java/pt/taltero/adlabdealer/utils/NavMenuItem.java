package pt.taltero.adlabdealer.utils;

/**
 * A navigation drawer entry: the section ID that MainActivity switches on, and its label.
 */
public class NavMenuItem {

	private int id;
	private String title;

	public NavMenuItem(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
