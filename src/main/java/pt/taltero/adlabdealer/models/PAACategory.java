package pt.taltero.adlabdealer.models;

/**
 * An entry of the place-an-ad category tree (ad type, category or make), as in the PAACategory
 * table. other_fields is a JSON array of preset field values, or "".
 */
public class PAACategory {

	private int id;
	private String label;
	private int type_id;
	private int cat_id;
	private String other_fields;
	private int parent_id;
	private boolean has_children;

	public PAACategory(int id, String label, int type_id, int cat_id, String other_fields, int parent_id, boolean has_children) {
		this.id = id;
		this.label = label;
		this.type_id = type_id;
		this.cat_id = cat_id;
		this.other_fields = other_fields;
		this.parent_id = parent_id;
		this.has_children = has_children;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getType_id() {
		return type_id;
	}

	public int getCat_id() {
		return cat_id;
	}

	public String getOther_fields() {
		return other_fields;
	}

	public int getParent_id() {
		return parent_id;
	}

	public boolean has_children() {
		return has_children;
	}

	public void setHas_children(boolean has_children) {
		this.has_children = has_children;
	}
}
