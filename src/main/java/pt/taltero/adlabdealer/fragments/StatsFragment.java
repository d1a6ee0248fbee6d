/*
 * Lists statistics from the JSON stored under "dashboard" in RequestSql, one inflated row per
 * entry of its "Stats" array. Each row has a label, a change text and an up, equal or down icon.
 * intializeStuff must run before setStuff, because addStat uses the inflater and container it
 * stores. The info icon swaps in an explanation inside the parent fragment. The more-stats text
 * opens ListAdsStatsFragment in the activity's content frame and adds it to the back stack.
 */
package pt.taltero.adlabdealer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Stat;
import pt.taltero.adlabdealer.sqlite.RequestSql;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.views.ViewInitializer;

public class StatsFragment extends Fragment {

	/**
	 * Taken from the activity in intializeStuff and used to inflate every row.
	 */
	LayoutInflater mInflater;
	LinearLayout layoutStats;
	ImageView info;

	public static StatsFragment newInstance() {

		return new StatsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_stats, container,
				false);

		intializeStuff(rootView);
		setStuff();

		return rootView;
	}
	
	/** Initialization */
	private void intializeStuff(View rootView){
		mInflater = getActivity().getLayoutInflater();
	
		info = (ImageView) rootView.findViewById(R.id.img_info);      
		info.setOnClickListener(new View.OnClickListener() {      
			@Override      
			public void onClick(View v) { 
				StatsTextFragment f = StatsTextFragment.newInstance();
				// Needs a parent fragment whose child manager hosts performance_container; this
				// panel is replaced there.
				getParentFragment().getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.performance_container, f).commit();

			}      
		});

		layoutStats = (LinearLayout) rootView.findViewById(R.id.layout_stats_frame);
		
		TextView more_stats = (TextView) rootView.findViewById(R.id.tv_more_stats);
		more_stats.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ListAdsStatsFragment f = ListAdsStatsFragment.newInstance();
				UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame, "ListManageSyncFragment");
				
			}
		});

	}
	
	private void setStuff(){
		ArrayList<Stat> stats = getStats();
		// A null list means nothing is stored, so no rows are added.
		if(stats != null) addStats(stats);
	}
	
	private ArrayList<Stat> getStats(){
		
	    RequestSql rsql = new RequestSql(getActivity());
	    rsql.open();
	    String json = rsql.getData("dashboard"); 
	    rsql.close();
	    
	    Log.i("json: " + json);
	    ArrayList<Stat> stats;
	    // Null json gives null. A parse failure keeps the stats read before the failing entry, so
	    // a bad third entry still shows the first two rows.
	    if(json == null){
	
	    	stats = null;
	    	
	    } else {
	    	stats = new ArrayList<Stat>();
	    	try {
				JSONArray jsonarr = new JSONObject(json).getJSONArray("Stats");
				for(int i = 0; i < jsonarr.length(); i++){
					
					JSONObject json_stat = jsonarr.getJSONObject(i);
					
					int istat = json_stat.getInt("value");
					String sstat = json_stat.getString("name");
					
					// var is read as a string first so that "-" can be caught; it shows as blank
					// text with the equal icon. Other values go through getInt, which accepts
					// numeric strings, and a non-numeric one throws and ends the loop.
					String rstatStr= json_stat.getString("var");
					int rstat=0;
					if(rstatStr.equals("-")){
						rstatStr="";
					}
					else{
						rstat=json_stat.getInt("var");
					}
					int result=0;
					// The sign of var picks the icon. Value 12, name "views" and var "5" give
					// label "12 views", text "5" and RESULT_UP; var 0 gives RESULT_EQUAL.
					if(rstat>0){
						result=Stat.RESULT_UP;
					}else if(rstat<0){
						result=Stat.RESULT_DOWN;						
					}else{
						result=Stat.RESULT_EQUAL;
					}
					Stat stat = new Stat(istat+" " + sstat, ""+rstatStr, result);
					
					stats.add(stat);
				}
				
			} catch (JSONException e) {
				Log.i("exception on parse, json: " + json);
			}
	    }
	    
		return stats;
	}
	
	private void addStats(ArrayList<Stat> stats){
		for(int i = 0 ; i  < stats.size() ; i++){
			addStat(stats.get(i));
		}
	}
	
	private void addStat(Stat stat){
		// Rows are inflated without a parent and then added in array order below any earlier rows.
		View statView = mInflater.inflate(R.layout.row_stats, null);
		
		setStat(statView,stat);
		layoutStats.addView(statView);
	}
	
	private void setStat(View statView, Stat stat){
        
        ViewInitializer vInit = new ViewInitializer(statView);
        
        TextView tvLabel = (TextView) vInit.get(R.id.tv_label);
        TextView tvPercent = (TextView) vInit.get(R.id.tv_percent);
        ImageView ivResult = (ImageView) vInit.get(R.id.iv_result);
        
        tvLabel.setText(stat.getLabel());
        tvPercent.setText(stat.getPercent());
        
        int dashDrawableId = 0;
        // result: 0 = down, 1 = equal, 2 = up
        switch(stat.getResult()){
        case Stat.RESULT_DOWN:
        	dashDrawableId = R.drawable.dash_down;
        	break;
        case Stat.RESULT_EQUAL:
        	dashDrawableId = R.drawable.dash_equal;
        	break;
        case Stat.RESULT_UP:
        	dashDrawableId = R.drawable.dash_up;
        	break;
        }
        // A result that matches no case leaves the id at 0, and the image is left unchanged.
        if(dashDrawableId != 0)
        	ivResult.setImageDrawable(getActivity().getResources().getDrawable(dashDrawableId));
	}
}
