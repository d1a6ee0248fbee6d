/*
 * Holds one selectable option of a form field: its id, data type, stored value and shown label, an
 * optional category, the type and parent ids it belongs to, and the field id it serves. Only
 * value, label and field id can change after construction. The two shorter constructors leave
 * fieldID at 0 until setFieldID is called.
 */
package pt.taltero.adlabdealer.models;

public class PaaCombo {
	int fieldID;
	
	int id;
	String data_type;
	String data_value;
	String data_label;
	String category;
	int type_id;
	int parent_id;

	/**
	 * Lists only id, type, value and label; category, type_id, parent_id and fieldID are left out.
	 */
	@Override
	public String toString(){
		return "id: "+id+" data_type "+data_type+" data_value "+data_value+" data_label: "+data_label;
	}
	
	/**
	 * Sets category to "" rather than leaving it null, so getCategory still returns a string.
	 */
	public PaaCombo( int id, String data_type, String data_value, String data_label, int type_id, int parent_id ){
		this.id = id;
		this.data_type = data_type;
		this.data_value = data_value;
		this.data_label = data_label;
		this.type_id = type_id;
		this.parent_id = parent_id;
		this.category = "";
	}
	
	public PaaCombo( int id, String data_type, String data_value, String data_label, String category, int type_id, int parent_id ){
		this.id = id;
		this.data_type = data_type;
		this.data_value = data_value;
		this.data_label = data_label;
		this.category = category;
		this.type_id = type_id;
		this.parent_id = parent_id;
	}
	
	/**
	 * Fills the shared fields through the seven-argument constructor, then sets fieldID.
	 */
	public PaaCombo( int id, String data_type, String data_value, String data_label, String category, int type_id, int parent_id, int fieldID ){
		this( id, data_type, data_value, data_label, category, type_id, parent_id );
		this.setFieldID( fieldID );		
	}
	
	public String getCategory() {
		return this.category;
	}
	
	public int getId(){
		return this.id;
	}
	
	public int get_type_id(){
		return this.type_id;
	}
	
	public int get_parent_id(){
		return this.parent_id;
	}
	
	public String getData_type(){
		return this.data_type;
	}
	
	public String getData_value(){
		return this.data_value;
	}
	
	public void setData_value( String data_value ){
		this.data_value = data_value;
	}
	
	public String getData_label(){
		return this.data_label;
	}
	
	public void setData_label( String data_label ){
		this.data_label = data_label;
	}

	public int getFieldID() {
		return fieldID;
	}

	public void setFieldID(int fieldID) {
		this.fieldID = fieldID;
	}
}
