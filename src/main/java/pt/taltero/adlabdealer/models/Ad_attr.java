package pt.taltero.adlabdealer.models;

/**
 * One key/value attribute of an ad (a PAA field), as in the AdAttr table. name holds the field
 * label, friendly_value the text shown for the value.
 */
public class Ad_attr {

	private int id;
	private int ad_id;
	private String key;
	private String name;
	private String value;
	private String friendly_value;

	public Ad_attr(int id, int ad_id, String key, String name, String value, String friendly_value) {
		this.id = id;
		this.ad_id = ad_id;
		this.key = key;
		this.name = name;
		this.value = value;
		this.friendly_value = friendly_value;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFriendly_value() {
		return friendly_value;
	}

	public void setFriendly_value(String friendly_value) {
		this.friendly_value = friendly_value;
	}
}
