/*
 * Event object carrying one int position, set by the constructor and read back through
 * getPosition.
 */
package pt.taltero.adlabdealer.events;

public class EventTopAdChange {
	
	int position;
	
	public EventTopAdChange(int pos){
		position = pos;
	}
	
	public int getPosition(){
		return position;
	}

}
