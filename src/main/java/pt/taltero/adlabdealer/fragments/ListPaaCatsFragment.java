/*
 * Shows one level of the category tree for creating an ad, inside PaaActivity. Each instance reads
 * a parent id from its "catID" argument and lists that parent's child categories from the local
 * database; -1 means the top level. Tapping a category that has children pushes a new instance for
 * that category onto the back stack, so Back climbs the tree. Tapping a leaf stores its category
 * and type on the activity, prepares the ad and its groups, then opens PAAFieldsFragment. A
 * SearchView in the options menu filters the visible list as the user types.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaCatsArrayAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.PAACategory;
import pt.taltero.adlabdealer.sqlite.PAACategorySql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class ListPaaCatsFragment extends Fragment implements ResumableFragment, SearchView.OnQueryTextListener {
    PAACategory[] paaCats;
    ListView listview;
    PaaCatsArrayAdapter adapter;
    PaaActivity parent_activity;

    /**
     * The id is stored in the arguments bundle, so it survives the fragment being recreated. Pass
     * -1 to list the top-level categories.
     */
    public static ListPaaCatsFragment newInstance(int catID) {
        ListPaaCatsFragment fragment = new ListPaaCatsFragment();
        Bundle args = new Bundle();
        args.putInt("catID", catID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_paa_cats, container, false);
        Log.i("cenas");

        parent_activity = (PaaActivity) getActivity();
        // A missing argument reads as -1, the same as an explicit top-level request.
        final int parent_id = getArguments().getInt("catID", -1);

        // Uses the container's context, so the view must be created with a non-null container. The
        // helper is opened and closed around each query.
        PAACategorySql paaHelper = new PAACategorySql(container.getContext());
        // At the top level the title is the generic create-ad string, back is turned off, and the
        // first-step tracking events are sent. Deeper levels take their title from the parent
        // category's label and turn back on.
        if (parent_id == -1){
            parent_activity.setActiobarTitle(getString(R.string.createad));
            parent_activity.deactivateBack();
            Util.sendAnalytic((AdlabApplication)getActivity().getApplication(),"PAA Step 1");
            MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 5);
        } else {
            paaHelper.open();
            // The parent category must exist, because its label is read without a check.
            PAACategory p = paaHelper.getPAACategory(parent_id);
            paaHelper.close();
            parent_activity.setActiobarTitle(p.getLabel());
            parent_activity.activateBack();
        }

        paaHelper.open();
        // The same parent id, including -1 at the top level, selects which child categories are
        // listed.
        paaCats = paaHelper.getPaaCats(parent_id);
        paaHelper.close();

        listview = (ListView)rootView.findViewById(R.id.listpaa);
        adapter = new PaaCatsArrayAdapter(container.getContext(), paaCats);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                PAACategory item = (PAACategory) parent.getItemAtPosition(position);
                // A category with children opens another instance of this fragment, so each tap
                // goes one level deeper.
                if (item.has_children()){
                    Log.i("entrei aquiii" + parent_id);

                    ListPaaCatsFragment paaFragment = ListPaaCatsFragment.newInstance(item.getId());
                    UtilFragment.replaceFragmentAddToBackstack(getActivity(), paaFragment, R.id.content_frame, "ListPaaCatsFragment");
                }
                else{
                    Util.sendAnalytic((AdlabApplication)getActivity().getApplication(),"PAA Step 2");
                    MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 6);
                    // The order matters. The category and type are stored on the activity before
                    // create_ad_if_new and initGroups run, and the fields screen then starts at
                    // group index 0. The groups summary passes true for the last parameter where
                    // this passes false.
                    parent_activity.setCatIdTypeId(item.getCat_id(), item.getType_id());

                    parent_activity.create_ad_if_new();
                    parent_activity.initGroups(item);
                    PAAFieldsFragment paaFieldsFragment = PAAFieldsFragment.newInstance(0, item.getCat_id(), item.getType_id(), false);
                    UtilFragment.replaceFragmentAddToBackstack(getActivity(), paaFieldsFragment, R.id.content_frame, "PAAFieldsFragment");
                }
            }
        });
        // Text filtering works together with setFilterText in onQueryTextChange and relies on the
        // adapter's own filter.
        listview.setTextFilterEnabled(true);

        return rootView;
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare pass, so the search view is set up again and this
        // fragment stays its query listener.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        Log.i("draw menu");

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onQueryTextChange(String newtext) {
        // Clearing the search box removes the filter and brings back the full category list.
        // Returning true marks the change as handled.
        if (TextUtils.isEmpty(newtext)) {
            listview.clearTextFilter();
        } else {
            listview.setFilterText(newtext.toString());
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to SearchView's default handling, which uses the
        // searchable info set up in onPrepareOptionsMenu.
        return false;
    }

}
