/*
 * Field-less event object whose only information is its type; it carries no payload.
 */
package pt.taltero.adlabdealer.events;

public class EventSyncInitDataFinished {

	public EventSyncInitDataFinished(){
	}
	
}
