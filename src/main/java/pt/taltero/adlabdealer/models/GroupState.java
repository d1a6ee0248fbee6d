/*
 * Sums up, group by group, how far a set of form fields is filled in for one ad. calcValues walks
 * each group's fields and counts all fields and required fields, along with how many of each have
 * a non-empty attribute value. It also keeps the first required field left empty, so a caller can
 * point at it. The instance methods derive a missing count and a percentage from those totals.
 */
package pt.taltero.adlabdealer.models;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.taltero.lib.util.Log;

public class GroupState {
	public int total = 0;
	public int total_filled = 0;

	public int totalReq = 0;
	public int totalReq_filled = 0;

	/**
	 * First required field in the group with no value, or null when every required field is
	 * filled.
	 */
	public PAAfield first_not_filled_found;

	public GroupState( int t, int tf, int tr, int trf, PAAfield ff ) {
		this.total = t;
		this.total_filled = tf;
		this.totalReq = tr;
		this.totalReq_filled = trf;
		this.first_not_filled_found = ff;
	}

	public int missing_required_fields() {
		return totalReq - totalReq_filled;
	}

	/**
	 * Integer percentage rounded down: 2 filled out of 3 gives 66. total must be nonzero, because
	 * integer division by zero throws.
	 */
	public int percentage_filled_fields() {		
		return ( ( total_filled * 100 ) / total );
	}

	/**
	 * A field counts as filled only when the ad has an attribute under its key whose value is not
	 * ""; a missing attribute and an empty value both leave it unfilled.
	 */
	@SuppressLint("UseSparseArrays")
	public static LinkedHashMap<Integer, GroupState> calcValues( HashMap<Integer, PAAfield[]> fields_by_group, HashMap<String, Ad_attr> ad_attrs ) {

		LinkedHashMap<Integer, GroupState> ret = new LinkedHashMap<Integer, GroupState>();

		for (Map.Entry<Integer, PAAfield[]> e : fields_by_group.entrySet()) {

			int t 		= 0;
			int tf 		= 0;
			int tr 		= 0;
			int trf 	= 0;

			boolean incomplete_found = false;
			PAAfield ff = null;

			int group_id = e.getKey();

			PAAfield[] groupfields = e.getValue();
			
			for (PAAfield f : groupfields) {
				
				t++;				
				if ( f.isRequired() ) {
					tr++;
				}

				if (ad_attrs.containsKey( f.getKey() ) ) {
					Ad_attr paaf = ad_attrs.get( f.getKey() );					
					if ( !paaf.getValue().equals( "" ) ) {
						tf++;
						if ( f.isRequired() ) {
							trf++;
						}
					} else {				 
						if (!incomplete_found && f.isRequired()) {						
							incomplete_found = true;
							ff = f;
							Log.i( "found: " + ff.getLabel() );
						}
					}
				} else {					
					if ( !incomplete_found && f.isRequired() ) {						
						incomplete_found = true;
						ff = f;
						Log.i( "found2: " + ff.getLabel() );
					}
				}
				
				// Put again after each field, so the entry ends up holding the totals of the whole
				// group. A group with no fields gets no entry, and the result follows the
				// iteration order of the input map.
				ret.put(group_id, new GroupState(t, tf, tr, trf, ff));	
				
			}

		}

		return ret;

	}
}
