/*
 * Shows the number of ads and how they split across three levels, as a pie chart and percentages,
 * from the JSON stored locally under "dashboard" in RequestSql. initializeStuff wires the info
 * icon, then loadData fills the four fields and initializePieGraph draws from them. Loading
 * therefore has to come first.
 */
package pt.taltero.adlabdealer.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.graph.PieGraph;
import pt.taltero.adlabdealer.graph.PieSlice;
import pt.taltero.adlabdealer.sqlite.RequestSql;
import pt.taltero.adlabdealer.utils.UtilGraph;
import pt.taltero.lib.util.UtilViews;

public class PerformanceFragment extends Fragment {
	
	private static final String TAG = "PerformanceFragment - ";
	
	/**
	 * Filled by loadData. They stay 0 when nothing is stored, which gives an empty chart, "0" ads
	 * and 0.0% labels.
	 */
	int nads=0;
	float good= 0;
	float medium = 0;
	float poor= 0;
	
	ImageView info;

	public static PerformanceFragment newInstance(){
		return new PerformanceFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_performance,
				container, false);

		initializeStuff(rootView);
		return rootView;
	}
	
	/** Initialization */
	private void initializeStuff(View rootView){
		
		info = (ImageView) rootView.findViewById(R.id.img_info);      
		info.setOnClickListener(new View.OnClickListener() {      
			@Override      
			public void onClick(View v) { 
				PerformanceTextFragment f = PerformanceTextFragment.newInstance();
				// Replaces this panel with the explanation text inside the parent fragment's
				// container. This fragment must therefore be nested in a parent that holds
				// performance_container.
				getParentFragment().getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).replace(R.id.performance_container, f).commit();

			}      
		});
	
		loadData();
		initializePieGraph(rootView);

	}
	
	private void initializePieGraph(View rootView){
		
    	Resources res = getActivity().getResources();

    	PieGraph pg = (PieGraph) rootView.findViewById(R.id.pie_graph);
		int thickness = UtilViews.getPxFromDp(getActivity().getApplicationContext(), R.dimen.performancePieGraphThickness);
		pg.setThickness(thickness);
        	
    	PieSlice goodSlice = new PieSlice();
        goodSlice.setColor(res.getColor(R.color.performance_good));
        UtilGraph.setValue(goodSlice, good);
        
        // Slices with a value of zero are left out of the graph, while their labels below still
        // show 0.0%.
        if(good!=0)
        pg.addSlice(goodSlice);
       

        PieSlice mediumSlice = new PieSlice();
        mediumSlice.setColor(res.getColor(R.color.performance_medium));
        UtilGraph.setValue(mediumSlice, medium);
        
        if(medium!=0)
        pg.addSlice(mediumSlice);
      
        PieSlice poorSlice = new PieSlice();
        poorSlice.setColor(res.getColor(R.color.performance_poor));
        UtilGraph.setValue(poorSlice, poor);

        if(poor!=0)
        pg.addSlice(poorSlice);

        TextView tv = (TextView) rootView.findViewById(R.id.tv_number_of_ads);
        tv.setText(nads+"");
        
        TextView tv_good = (TextView) rootView.findViewById(R.id.tv_good);
        // Uses one decimal place in the default locale, so 33.333 shows as "33.3%" (some locales
        // show "33,3%").
        tv_good.setText(String.format("%.1f", good) +"%");
        
        TextView tv_medium = (TextView) rootView.findViewById(R.id.tv_medium);
        tv_medium.setText(String.format("%.1f", medium) +"%");

        TextView tv_poor = (TextView) rootView.findViewById(R.id.tv_poor_clicks);
        tv_poor.setText(String.format("%.1f", poor) +"%");

		
	}
	
	
	private void loadData(){

	    RequestSql rsql = new RequestSql(getActivity());
	    rsql.open();
	    String json = rsql.getData("dashboard"); 
	    rsql.close();
	    
	    if(json != null){

	    	JSONObject jsonobj;
			try {
				jsonobj = new JSONObject(json);
				
				// A JSONException stops parsing where it happens and keeps what was already read.
				// If "Performance" is missing, nads is set but all three shares stay 0.
				nads = jsonobj.getJSONObject("Dashboard").getInt("user_ads");

				// Performance entries "1", "2" and "3" hold the poor, medium and good shares as
				// strings, which are parsed to floats.
				poor =  Float.parseFloat(jsonobj.getJSONObject("Performance").getJSONObject("1").getString("perc"));
				medium =  Float.parseFloat(jsonobj.getJSONObject("Performance").getJSONObject("2").getString("perc"));
				good =  Float.parseFloat(jsonobj.getJSONObject("Performance").getJSONObject("3").getString("perc"));

			} catch (JSONException e) {

			}
	    
	    }

	}
}
