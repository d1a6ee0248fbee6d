/*
 * Shows traffic trends for three time tabs, read from a cached "dashboard" JSON string in the
 * local SQL store. Each tab becomes a Trend that holds views, leads and phone-click series plus
 * per-point labels. Tapping a tab title makes it current (actual_t) and redraws the graph. Tapping
 * a metric panel filters which lines are drawn, and only while no column is picked. Clickable
 * strips laid over the graph pick one point and show its values and label instead of the totals.
 * The fields selected and bottom_selected carry that state between the listeners and
 * initializeLineGraph.
 */
package pt.taltero.adlabdealer.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.graph.Line;
import pt.taltero.adlabdealer.graph.LineGraph;
import pt.taltero.adlabdealer.interfaces.AndroidToFlotInterface;
import pt.taltero.adlabdealer.models.Coordinate;
import pt.taltero.adlabdealer.sqlite.RequestSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilGraph;
import pt.taltero.lib.util.Log;

public class TrendsFragment extends Fragment {

	LineGraph trendsGraph;
	Trend t1, t2, t3, actual_t;
	AndroidToFlotInterface atfi;
	/**
	 * Index of the picked graph column, or -1 when the totals are shown.
	 */
	int selected = -1;
	/**
	 * Metric filter: 1 views, 2 leads, 3 phone clicks, -1 all lines.
	 */
	int bottom_selected = -1;
	TextView tv_views, tv_leads, tv_pclicks, tv_period;
	LinearLayout tv_title;
	LinearLayout sviews, sleads, sphone;
	LinearLayout ll_selector;
	ArrayList<LinearLayout> ll_clickers;
	Resources res;
	ImageView info;
	/**
	 * Resolved colour values for the column strips, read once in initializeStuff and reused by
	 * every strip listener.
	 */
	int transparent, black_transparent;
	String title1;

	public static TrendsFragment newInstance() {
		return new TrendsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trends, container,
				false);
		initializeStuff(rootView);
		return rootView;
	}

	private void initializeStuff(View rootView) {
		// loadTrends runs before the metric TextViews are looked up, which works because it only
		// touches the tab title views. initializeLineGraph must run last, since it needs the text
		// views, ll_selector, ll_clickers and both colours. The second tab is shown first.
		res = getActivity().getResources();
		info = (ImageView) rootView.findViewById(R.id.img_info);
		info.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the parent fragment's performance_container for the explanation fragment,
				// so this fragment must sit inside a parent that has that container.
				TrendsTextFragment f = TrendsTextFragment.newInstance();
				getParentFragment()
						.getChildFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left,
								R.anim.slide_out_right)
						.replace(R.id.performance_container, f).commit();
			}
		});
		trendsGraph = (LineGraph) rootView.findViewById(R.id.line_graph);
		loadTrends(rootView);
		tv_views = (TextView) rootView.findViewById(R.id.tv_views);
		tv_leads = (TextView) rootView.findViewById(R.id.tv_leads);
		tv_pclicks = (TextView) rootView.findViewById(R.id.tv_phone_clicks);
		tv_period = (TextView) rootView.findViewById(R.id.tv_period);
		tv_title = (LinearLayout) rootView
				.findViewById(R.id.layout_time_interval);
		sviews = (LinearLayout) rootView.findViewById(R.id.layout_views);
		sviews.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The filter only changes while no column is picked; tapping the active panel
				// again clears it. Example: bottom_selected 1, tap views → -1, all three lines.
				if (selected == -1) {
					if (bottom_selected == 1)
						bottom_selected = -1;
					else
						bottom_selected = 1;

					paint_s_views();
				}
			}
		});
		sleads = (LinearLayout) rootView.findViewById(R.id.layout_leads);
		sleads.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected == -1) {
					if (bottom_selected == 2)
						bottom_selected = -1;
					else
						bottom_selected = 2;

					paint_s_views();
				}
			}
		});
		sphone = (LinearLayout) rootView
				.findViewById(R.id.layout_phone_clicks);
		sphone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected == -1) {
					if (bottom_selected == 3)
						bottom_selected = -1;
					else
						bottom_selected = 3;

					paint_s_views();
				}
			}
		});
		ll_selector = (LinearLayout) rootView.findViewById(R.id.ll_select);
		ll_clickers = new ArrayList<LinearLayout>();
		transparent = getActivity().getResources().getColor(R.color.transparent);
		black_transparent = getActivity().getResources().getColor(
				R.color.black_transparent_trends);
		actual_t = t2;
		initializeLineGraph(t2);
	}

	/**
	 * Clears all three panel backgrounds first so at most one stays highlighted, then redraws the
	 * current trend with the new filter.
	 */
	private void paint_s_views() {

		sphone.setBackgroundColor(res.getColor(R.color.transparent));
		sleads.setBackgroundColor(res.getColor(R.color.transparent));
		sviews.setBackgroundColor(res.getColor(R.color.transparent));

		if (bottom_selected == 1)
			sviews.setBackgroundColor(res
					.getColor(R.color.black_transparent_trends));
		if (bottom_selected == 2)
			sleads.setBackgroundColor(res
					.getColor(R.color.black_transparent_trends));
		if (bottom_selected == 3)
			sphone.setBackgroundColor(res
					.getColor(R.color.black_transparent_trends));
		initializeLineGraph(actual_t);
	}

	private void initializeLineGraph(Trend t) {

		// t is null when no cached JSON was found; then t1..t3 are also null, and nothing is
		// drawn. When t is set, loadTrends created all three tabs together, so deselecting each is
		// valid.
		if (t != null) {

			t1.deSelect();
			t2.deSelect();
			t3.deSelect();

			t.select();

			Line viewsLine = t.getLineViews();
			Line leadsLine = t.getLineLeads();
			Line phoneClicksLine = t.getLinePClicks();

			// Lines are rebuilt from the series on every call, so old lines must be removed first.
			trendsGraph.removeAllLines();

			// -1 means no bottom filter: show all lines
			if (bottom_selected == 1 || bottom_selected == -1) {
				trendsGraph.addLine(viewsLine);
			}
			if (bottom_selected == 2 || bottom_selected == -1) {
				trendsGraph.addLine(leadsLine);
			}
			if (bottom_selected == 3 || bottom_selected == -1) {
				trendsGraph.addLine(phoneClicksLine);
			}

			trendsGraph.setGridColor(res.getColor(R.color.black));


			trendsGraph.showHorizontalGrid(true);

			tv_views.setText(t.getTotalViews() + "");
			tv_leads.setText(t.getTotalLeads() + "");
			tv_pclicks.setText(t.getTotalPhoneClicks() + "");

			tv_period.setVisibility(View.GONE);
			tv_title.setVisibility(View.VISIBLE);

			// A redraw drops any column pick and shows totals again, since the strips are
			// recreated below.
			selected = -1;

			if (ll_selector.getChildCount() > 0) {
				ll_selector.removeAllViews();
			}

			ll_clickers.clear();

			int columns = t.views.size();

			// Example: 7 points give weightSum 6; five inner strips of weight 1 plus two halves of
			// 0.5 add up to 6, so each strip is centred on its point.
			float wsum = columns - 1;
			ll_selector.setWeightSum(wsum);

			for (int i = 0; i < columns; i++) {
				final LinearLayout ll_son = new LinearLayout(getActivity());

				// first and last columns are half width, centred on the edge points
				float weight = 1f;

				if (i == 0 || i == columns - 1)
					weight = 0.5f;

				LayoutParams LLParams = new LayoutParams(0,
						LayoutParams.MATCH_PARENT, weight);
				ll_son.setOrientation(LinearLayout.VERTICAL);
				ll_son.setLayoutParams(LLParams);

				// Final copy of the loop index for the listener below.
				final int j = i;

				ll_son.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// All strips are cleared first. Tapping the picked strip again goes back
						// to totals; any other strip becomes the pick.
						for (LinearLayout l : ll_clickers)
							l.setBackgroundColor(transparent);

						if (selected == j) {
							ll_son.setBackgroundColor(transparent);
							selected = -1;
							tv_views.setText(t.getTotalViews() + "");
							tv_leads.setText(t.getTotalLeads() + "");
							tv_pclicks.setText(t.getTotalPhoneClicks() + "");
							tv_period.setVisibility(View.GONE);
							tv_title.setVisibility(View.VISIBLE);

						} else {
							ll_son.setBackgroundColor(black_transparent);
							selected = j;

							// Index j must be valid in views, leads, phone_clicks and labels
							// alike. The strip count only comes from views.
							tv_views.setText(t.getViews(selected) + "");
							tv_leads.setText(t.getLeads(selected) + "");
							tv_pclicks
									.setText(t.getPhoneClicks(selected) + "");
							tv_period.setText(t.getLabel(selected) + "");
							tv_period.setVisibility(View.VISIBLE);
							tv_title.setVisibility(View.GONE);
						}

					}
				});

				ll_selector.addView(ll_son, i);

				ll_clickers.add(ll_son);

			}

		}
	}

	/**
	 * Reads the cached "dashboard" entry and closes the store before parsing. A null result leaves
	 * t1..t3 null.
	 */
	private void loadTrends(View rootView) {

		RequestSql rsql = new RequestSql(getActivity());
		rsql.open();
		String json = rsql.getData("dashboard");
		rsql.close();

		if (json != null) {

			t1 = new Trend();
			t1.tv = (TextView) rootView.findViewById(R.id.tv_last_month);

			t2 = new Trend();
			t2.tv = (TextView) rootView.findViewById(R.id.tv_last_week);
			t3 = new Trend();
			t3.tv = (TextView) rootView.findViewById(R.id.tv_last_24h);

			// TrendsTabs keys "1".."3" are tabs, each with a name and pipe-separated labels.
			// Trends keys "1".."3" are metrics (views, leads, phone clicks), each holding
			// values_tab_1..3. So Trends."2".values_tab_3 is the leads series of tab 3.
			try {
				JSONObject jsonobj = new JSONObject(json);

				t1.title = jsonobj.getJSONObject("TrendsTabs").getJSONObject(
						"1").getString("name");
				// setTitle needs both title and tv set, so it follows their assignment.
				t1.setTitle();
				t1.labels = Util.splitByPipe(jsonobj.getJSONObject("TrendsTabs").getJSONObject("1").getString("labels"));
				t2.title = jsonobj.getJSONObject("TrendsTabs").getJSONObject(
						"2").getString("name");
				t2.setTitle();
				t2.labels = Util.splitByPipe(jsonobj.getJSONObject("TrendsTabs").getJSONObject("2").getString("labels"));
				
				t3.title = jsonobj.getJSONObject("TrendsTabs").getJSONObject(
						"3").getString("name");
				t3.setTitle();
				t3.labels = Util.splitByPipe(jsonobj.getJSONObject("TrendsTabs")
						.getJSONObject("3").getString("labels"));

				t1.views = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("1").getString("values_tab_1"));
				t1.leads = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("2").getString("values_tab_1"));
				t1.phone_clicks = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("3").getString("values_tab_1"));
				t2.views = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("1").getString("values_tab_2"));
				t2.leads = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("2").getString("values_tab_2"));
				t2.phone_clicks = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("3").getString("values_tab_2"));
				t3.views = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("1").getString("values_tab_3"));
				t3.leads = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("2").getString("values_tab_3"));
				t3.phone_clicks = stringToCoords(jsonobj.getJSONObject("Trends")
						.getJSONObject("3").getString("values_tab_3"));

			} catch (JSONException e) {
				// After a parse error, the fields parsed so far are kept. Series not reached keep
				// their empty initial lists.
				Log.i("json_exception");
			}
		}
	}

	// Parses "a|b|c" into coordinates with x starting at 1, skipping empty parts
	private ArrayList<Coordinate> stringToCoords(String coords) {

		ArrayList<Coordinate> ret = new ArrayList<Coordinate>();
		// The pipe is escaped because split takes a regex. Example: "3||5|" splits to "3", "" and
		// "5" (trailing empties are dropped), giving (1,3) and (2,5). A non-numeric part makes
		// parseInt throw NumberFormatException.
		String[] parts = coords.split("\\|");

		int i = 1;

		for (String s : parts) {
			if (!s.equals(""))
			ret.add(new Coordinate(i++, Integer.parseInt(s)));
		}

		return ret;
	}
	

	/**
	 * One tab: its title view, labels, and three series whose totals are summed lazily.
	 */
	private class Trend {

		String title = "";
		public ArrayList<Coordinate> views = new ArrayList<Coordinate>();
		int total_views = 0;
		public ArrayList<Coordinate> leads = new ArrayList<Coordinate>();
		int total_leads = 0;
		public ArrayList<Coordinate> phone_clicks = new ArrayList<Coordinate>();
		int total_phone_clicks = 0;

		String[] labels;

		TextView tv;

		public String getLabel(int n) {
			return labels[n];
		}

		public int getViews(int n) {
			return (int) views.get(n).y;
		}

		public int getLeads(int n) {
			return (int) leads.get(n).y;
		}

		public int getPhoneClicks(int n) {
			return (int) phone_clicks.get(n).y;
		}

		/**
		 * Binds the tab's title view so a tap makes this trend current and redraws it, keeping the
		 * current metric filter.
		 */
		public void setTitle() {
			tv.setText(title);
			final Trend trend = this;
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					actual_t = trend;
					initializeLineGraph(trend);
				}
			});
		}

		int getTotalLeads() {

			// Zero doubles as "not yet computed", so a series whose sum really is 0 is summed
			// again on each call, still giving 0. Example: y values 2, 0, 5 → 7, cached.
			if (total_leads == 0) {
				int i = 0;
				for (Coordinate v : leads)
					i += v.y;
				total_leads = i;
			}

			return total_leads;
		}

		int getTotalPhoneClicks() {

			if (total_phone_clicks == 0) {
				int i = 0;
				for (Coordinate v : phone_clicks)
					i += v.y;
				total_phone_clicks = i;
			}

			return total_phone_clicks;
		}

		int getTotalViews() {

			if (total_views == 0) {
				int i = 0;
				for (Coordinate v : views)
					i += v.y;
				total_views = i;
			}

			return total_views;
		}

		public void deSelect() {
			// Selection is shown only through the text style; initializeLineGraph deselects all
			// tabs before selecting one.
			tv.setTextAppearance(getActivity(), R.style.trends_time_interval);
		}

		public void select() {
			tv.setTextAppearance(getActivity(),
					R.style.trends_time_interval_selected);
		}

		public Line getLineViews() {
			// A new coloured Line is built on each call, which matches initializeLineGraph
			// removing all lines before adding.
			Line viewsLine = UtilGraph.buildLine(views);
			viewsLine.setColor(res.getColor(R.color.trends_views));
			return viewsLine;
		}

		public Line getLineLeads() {
			Line leadsLine = UtilGraph.buildLine(leads);
			leadsLine.setColor(res.getColor(R.color.trends_leads));
			return leadsLine;
		}

		public Line getLinePClicks() {
			Line phoneClicksLine = UtilGraph.buildLine(phone_clicks);
			phoneClicksLine.setColor(res.getColor(R.color.trends_phone_clicks));
			return phoneClicksLine;
		}
	}
}
