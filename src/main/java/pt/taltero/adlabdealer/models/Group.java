/*
 * Holds one named group with a server id, a local id, a title exposed as its label, and a text.
 */
package pt.taltero.adlabdealer.models;

public class Group {

	private int id;
	private int internal_id;
	private String title;
	private String text;

	public Group( int id, String title, String text, int internal_id ) {
		this.id = id;
		this.internal_id = internal_id;
		this.title = title;
		this.text = text;
	}

	public int getId() {
		return id;
	}
	
	public int getInternal_id() {
		return internal_id;
	}

	/**
	 * Label and title are the same field.
	 */
	public String getLabel() {
		return title;
	}

	public void setLabel(String label) {
		this.title = label;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
