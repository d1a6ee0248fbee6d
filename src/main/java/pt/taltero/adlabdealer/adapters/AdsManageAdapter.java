/*
 * Backs an expandable list of a dealer's ads. Each group row shows one ad's status colour, title,
 * price, photo and counters, and its single child row holds the pause/resume, delete, edit, leads
 * and view actions. Two lists are kept: values is what the list currently shows, and stored_vals
 * is a full copy that the filter searches and that deletions also update, so clearing a search
 * brings back every remaining ad. Pause, resume and delete clicks start a background task that
 * calls a server URL built with the saved cookie, updates the local SQLite copy and the in-memory
 * Ad, then reports the outcome in a Snackbar and refreshes the list. Group views are remembered by
 * position so a click in the child row can show the progress bar in its group row.
 */
package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.fragments.LeadsAdFragment;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class AdsManageAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Must be the hosting activity: it inflates rows, opens dialogs and activities, anchors
     * Snackbars through findViewById, and is cast to FragmentActivity for the leads screen.
     */
    private final Activity context;

    /**
     * Rows currently shown, in group-position order; the filter replaces this list and a
     * successful delete removes from it, so an ad's group position can change after either.
     */
    private ArrayList<Ad> values;
    /**
     * Full list the filter searches; a delete removes the ad here as well, so it does not come
     * back when the search is cleared.
     */
    private ArrayList<Ad> stored_vals;

    // reference to the parent view, so it is possible to show a progress bar
    // when updating the parent's views.
    private HashMap<Integer, View> parentViewRefs;

    /**
     * Session cookie read once in the constructor from private preferences and appended to every
     * server URL, so a cookie saved later is not seen by this adapter.
     */
    String user_cookie;

    /**
     * Used only to collapse the group of a deleted ad; after removal the following ad moves up to
     * that position, and collapsing it keeps the action row from staying open under it.
     */
    ExpandableListView elv;
    public AdsManageAdapter(Activity context, ArrayList<Ad> objects, ExpandableListView elv) {
        parentViewRefs = new HashMap<Integer, View>();
        this.context = context;
        // values holds the caller's list object itself, so removals made here before the first
        // filter or setValues also change that list; stored_vals below is a separate shallow clone
        // of it.
        this.values = objects;
        SharedPreferences prefs = context.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
        user_cookie = prefs.getString("pt.taltero.adlabdealer.cookie", "");
        this.elv = elv;
        stored_vals = (ArrayList<Ad>) objects.clone();
    }


    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Each group has one child that getChildView builds entirely from the group's Ad, so no
        // child object or child id is needed.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row may come from another ad, so every icon, label, alpha and listener below
        // is set on each call, including clearing listeners, or the row could keep that ad's
        // state.
        View rowView = convertView;
        if (convertView == null) {
        // Cria uma nova view para um child not reciclável
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_ads_manage_expand, parent, false);
        }

        // childPosition is ignored because each group has exactly one child.
        final Ad a = values.get(groupPosition);

        LinearLayout pause                  = (LinearLayout)rowView.findViewById(R.id.clickable_pause);
        ImageView pause_or_resume_icon      = (ImageView)rowView.findViewById(R.id.mng_ads_img_pause);

        TextView pause_or_resume_tv         = (TextView)rowView.findViewById(R.id.pause_btn);

        // Unsynced ads (incomplete or waiting to sync) always show the pause label; only a synced
        // ad switches to play when paused, and the pause button is disabled for unsynced ads
        // further down.
        if(a.isIncomplete()) {
            pause_or_resume_icon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.ic_av_pause));
            pause_or_resume_tv.setText(context.getResources().getString(R.string.mgn_ads_pause));
        } else if(a.isReadyToSync()) {
            pause_or_resume_icon.setImageDrawable(
                    context.getResources().getDrawable(R.drawable.ic_av_pause));
            pause_or_resume_tv.setText(context.getResources().getString(R.string.mgn_ads_pause));
        } else {
            if(a.isPaused()) {
                pause_or_resume_icon.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.ic_av_play));
                pause_or_resume_tv.setText(context.getResources().getString(R.string.mgn_ads_play));
            } else {
                pause_or_resume_icon.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.ic_av_pause));
                pause_or_resume_tv.setText(context.getResources().getString(R.string.mgn_ads_pause));
            }
        }

        LinearLayout delete      = (LinearLayout)rowView.findViewById(R.id.clickable_delete);
        setDeleteClickable(delete, groupPosition);

        LinearLayout edit        = (LinearLayout)rowView.findViewById(R.id.clickable_edit);
        setEditClickable(edit, groupPosition);

        LinearLayout leads       = (LinearLayout)rowView.findViewById(R.id.clickable_leads);
        final LinearLayout viewAd = (LinearLayout)rowView.findViewById(R.id.clickable_stats);

        // disable leads button if ad is not synced with server
        if(a.isIncomplete() || a.isReadyToSync()) {
            ((ImageView)leads.findViewById(R.id.mng_ads_img_leads)).setAlpha(128);
            // Clearing the listener matters on a recycled row whose earlier ad was synced, since
            // its listener would otherwise still fire; alpha 128 of 255 draws the icon
            // half-transparent.
            leads.setFocusable(false);
            leads.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            leads.setOnClickListener(null);
        } else {
            ((ImageView)leads.findViewById(R.id.mng_ads_img_leads)).setAlpha(255);
            setLeadsClickable(leads, groupPosition);
        }

        // Viewing the ad is also disabled for paused ads, not only for unsynced ones.
        if(a.isIncomplete() || a.isReadyToSync() || a.isPaused()) {
            ((ImageView)viewAd.findViewById(R.id.mng_ads_img_stats)).setAlpha(128);
            viewAd.setFocusable(false);
            viewAd.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            viewAd.setOnClickListener(null);
        } else {
            ((ImageView)viewAd.findViewById(R.id.mng_ads_img_stats)).setAlpha(255);
            // The server id is captured here at bind time, while the other action listeners read
            // the Ad from values only when clicked.
            setViewAdClickable(viewAd, groupPosition, a.getId());
        }

        if(a.isIncomplete() || a.isReadyToSync()) {
            pause_or_resume_icon.setAlpha(128);
            // Pause and resume requests are built from the server id, so unsynced ads get a dimmed
            // icon and no listener.
            pause.setFocusable(false);
            pause.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            pause.setOnClickListener(null);
        } else {
            pause_or_resume_icon.setAlpha(255);
            setPauseResumeClickable(pause, groupPosition);
        }

        return rowView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (convertView == null) {
            // Cria uma nova view para um group not reciclável
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_ads_manage, parent, false);
        }

        LinearLayout rpause = (LinearLayout) rowView.findViewById(R.id.price_pause);
        ImageView imv_pause = (ImageView) rowView.findViewById(R.id.img_play_stop);
        TextView price_text = (TextView) rowView.findViewById(R.id.price_text);
        TextView inc        = (TextView) rowView.findViewById(R.id.incomplete);

        Ad a = values.get(groupPosition);
        // Status is chosen in priority order: incomplete (red, icon and price hidden, incomplete
        // label shown), then waiting to sync (orange with refresh icon), then paused (dark gray)
        // or running (green); each branch sets all three visibilities so a recycled row is fully
        // reset.
        if (a.isIncomplete()) {
            rpause.setBackgroundColor(context.getResources().getColor(R.color.red));
            imv_pause.setVisibility(View.GONE);
            price_text.setVisibility(View.GONE);
            inc.setVisibility(View.VISIBLE);

        } else if (a.isReadyToSync()){
            rpause.setBackgroundColor(
                    context.getResources().getColor(R.color.orange_sync_ad));
            imv_pause.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_refresh_mini));
            inc.setVisibility(View.GONE);
            imv_pause.setVisibility(View.VISIBLE);
            price_text.setVisibility(View.VISIBLE);

        } else {
            if (a.isPaused()) {
                rpause.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
                imv_pause.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_pause_mini));
                inc.setVisibility(View.GONE);
                imv_pause.setVisibility(View.VISIBLE);
                price_text.setVisibility(View.VISIBLE);

            } else {
                rpause.setBackgroundColor(context.getResources().getColor(R.color.green_play_ad));
                imv_pause.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_mini));
                inc.setVisibility(View.GONE);
                imv_pause.setVisibility(View.VISIBLE);
                price_text.setVisibility(View.VISIBLE);
            }
        }

        TextView title  = (TextView) rowView.findViewById(R.id.adTitle);
        title.setText(values.get(groupPosition).getFormattedTitle(context));

        price_text.setText(values.get(groupPosition).getFormattedPrice(context));

        ImageView img       = (ImageView) rowView.findViewById(R.id.adMainPhoto);

        TextView nphotos    = (TextView) rowView.findViewById(R.id.photo_number);
        // String concatenation turns the count into text; if the getter returns an int, passing it
        // directly would pick the setText overload that takes a resource id.
        nphotos.setText("" + values.get(groupPosition).getNphotos());

        TextView nviews     = (TextView) rowView.findViewById(R.id.views_number);
        nviews.setText("" + values.get(groupPosition).getNviews());

        TextView nleads     = (TextView) rowView.findViewById(R.id.leads_number);
        nleads.setText("" + values.get(groupPosition).getNleads());

        TextView npage      = (TextView) rowView.findViewById(R.id.page_number);
        npage.setText("" + values.get(groupPosition).getPage());

        Util.load_ad_image_into_view(context,img,values.get(groupPosition).getPhoto());

        // hide progress bar by default
        rowView.findViewById(R.id.parent_progress).setVisibility(View.GONE);

        // keep a reference to the parent view, so it is possible to show a progress bar
        // when updating the parent's views.
        parentViewRefs.put(groupPosition, rowView);

        // notifyDataSetChanged re-runs this method for visible groups, so the refresh after a task
        // finishes hides any progress bar a pause/resume click showed.
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per group: the action row built in getChildView.
        return 1;
    }

    @Override
    public Ad getGroup(int groupPosition) {
        return values.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return values.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, which fits because deletions and
        // filtering move ads to other positions.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Opens the leads fragment for the ad's server id in the activity's content frame and adds it
     * to the back stack, so Back returns to this list.
     */
    private void setLeadsClickable (LinearLayout leads, final int groupPosition) {
        leads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeadsAdFragment lf = LeadsAdFragment.newInstance(values.get(groupPosition).getId());
                UtilFragment.replaceFragmentAddToBackstack((FragmentActivity) context, lf, R.id.content_frame, "LeadsAdFragment");
            }
        });
    }
    
    /**
     * Deletion always goes through the confirmation dialog; nothing is sent until Ok is pressed.
     */
    private void setDeleteClickable (LinearLayout delete, final int groupPosition) {
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes_no_dialog_delete(groupPosition);
            }
        });
    }

    /**
     * Picks the request from the ad's state at click time: an edited ad only writes a log line, an
     * active one is paused and a paused one is resumed. After any path the group's progress bar is
     * shown if that group view has been bound, and a later rebind through getGroupView hides it
     * again.
     */
    private void setPauseResumeClickable (LinearLayout pause, final int groupPosition) {
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(values.get(groupPosition).isEdited()) {
                    Log.i("sync");
                } else {

                    String url = "";
                    // pause
                    if (!values.get(groupPosition).isPaused()) {
                        final Ad a = values.get(groupPosition);

                        if (context != null) {
                            // Tracking and the Intercom event are recorded before the request
                            // starts, so they are logged even if the request later fails.
                            MVTracking.getInstance(context.getApplicationContext()).track_click(context.getApplicationContext(), Config.getMVTrackingUrl(), 32, a.getId());
                            AdlabDealerConfig.trackPauseAd(context, a);

                            UtilIntercom.logGenericAdEvent(a, "Stop ad");
                        }

                        // The task keeps the position, not the Ad, and reads values at that
                        // position both in the background and when it finishes.
                        manageAdsTask mat = new manageAdsTask(manageAdsTask.USER_PAUSE,groupPosition);

                        url = Config.getUserPauseAdUrl(values.get(groupPosition).getId(),user_cookie);
                        mat.execute(url);

                        // resume
                    } else {
                        final Ad a = values.get(groupPosition);

                        if (context != null) {
                            MVTracking.getInstance(context.getApplicationContext()).track_click(context.getApplicationContext(), Config.getMVTrackingUrl(), 31, a.getId());
                            AdlabDealerConfig.trackStartAd(context, a);

                            UtilIntercom.logGenericAdEvent(a, "Start ad");
                        }

                        manageAdsTask mat = new manageAdsTask(manageAdsTask.USER_RESUME, groupPosition);

                        url = Config.getUserResumeAdUrl(values.get(groupPosition).getId(), user_cookie);
                        mat.execute(url);
                    }
                }

                // show progress bar
                if (parentViewRefs.containsKey(groupPosition)) {
                    View parent_v = parentViewRefs.get(groupPosition);
                    View progress_bar = parent_v.findViewById(R.id.parent_progress);
                    progress_bar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setViewAdClickable(LinearLayout viewAd, final int groupPosition, final int ad_id) {


        viewAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Ad a = values.get(groupPosition);

                if (context != null) {
                    MVTracking.getInstance(context.getApplicationContext()).track_click(context.getApplicationContext(), Config.getMVTrackingUrl(), 26, a.getId());
                    AdlabDealerConfig.trackViewAd(context,a);
                }

                String mobile_url = context.getString(R.string.mobile_url);
                Uri uri = Uri.parse(mobile_url + "ads_view.php?id="+ad_id);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }

        });
    }

    private void setEditClickable(LinearLayout edit, final int groupPosition) {
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Ad a = values.get(groupPosition);
                if (context != null) {
                    AdlabDealerConfig.trackEditAd(context,a);
                    MVTracking.getInstance(context.getApplicationContext()).track_click(context.getApplicationContext(), Config.getMVTrackingUrl(), 27, a.getId());
                }


                Intent i = new Intent(context, PaaActivity.class);
                Ad ad_to_edit = values.get(groupPosition);
                i.putExtra("ad_id", ad_to_edit.getInternal_id());
                i.putExtra("cat_id", ad_to_edit.getCat_id());
                i.putExtra("type_id", ad_to_edit.getType_id());
                context.startActivity(i);
            }
        });
    }

    /**
     * Builds and shows a confirm dialog; Ok records tracking and starts a delete task for the
     * position, and Cancel only dismisses.
     */
    private void yes_no_dialog_delete(final int groupPosition) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.confirmation_delete));
        builder.setMessage(context.getString(R.string.confirmation_delete_text));

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Ad a = values.get(groupPosition);
                if (context != null) {
                    AdlabDealerConfig.trackDeleteAd(context,a);
                    MVTracking.getInstance(context.getApplicationContext()).track_click(context.getApplicationContext(), Config.getMVTrackingUrl(), 28, a.getId());

                    UtilIntercom.logGenericAdEvent(a, "Delete ad");
                }

                manageAdsTask mat = new manageAdsTask(manageAdsTask.USER_DELETE,groupPosition);
                // The URL is built even for a local-only ad with id -1; doInBackground then
                // deletes that ad from SQLite without fetching the URL.
                String url = Config.getDeleteAdUrl(values.get(groupPosition).getId(), user_cookie);

                mat.execute(url);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs one pause, resume or delete request off the main thread; msg and errorCode are filled
     * in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread. Each instance is executed once, with the URL as its only argument.
     */
    private class manageAdsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Task kinds; only their distinctness matters, as they select both the JSON parser and the
         * follow-up in onPostExecute.
         */
        static final int USER_PAUSE     = 103;
        static final int USER_RESUME    = 104;
        static final int USER_DELETE    = 105;

        int task_id;
        int position;
        String msg;
        /**
         * Set only from the optional Error field of a pause or resume reply; any non-zero value
         * keeps the Snackbar open until it is closed.
         */
        int errorCode;

        public manageAdsTask(int task_id, int position) {
            this.msg = "";
            this.errorCode = 0;

            this.task_id    = task_id;
            this.position   = position;
        }

        @Override
        protected Boolean doInBackground(String... urls) {

            // An ad with server id -1 exists only locally, so deleting it just removes its SQLite
            // row by internal id and reports success with no network call.
            if(task_id == USER_DELETE && values.get(position).getId() == -1) {
                AdSql adHelper = new AdSql(context);
                adHelper.open();

                Log.i("pre delete");
                adHelper.delete_ad(values.get(position).getInternal_id());
                Log.i("pos delete");

                adHelper.close();

                msg = "The ad was deleted";
                return true;
            }

            UtilJson util_json = new UtilJson();

            Log.i("URL: " + urls[0]);
            // A null reply ends the task with the no_net message.
            JSONObject json_obj = util_json.getJsonObj(urls[0]);

            if (json_obj == null) {
                msg = context.getString(R.string.no_net);
                return false;
            }

            // Pause and resume share one parser, which takes the ad's new state from the reply
            // rather than from which button was pressed.
            switch(task_id) {

                case USER_PAUSE:
                case USER_RESUME:
                    return parse_json_update_db_pause_start(json_obj);
                case USER_DELETE:
                    return parse_json_update_db_delete(json_obj);
            }
            // Any other task id ends with false and the empty message set in the constructor.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            Snackbar snackbar;

            // Anchored on the list_manage_ads view, which must exist in the activity; it stays up
            // indefinitely only when errorCode is non-zero.
            snackbar = Snackbar.make(context.findViewById(R.id.list_manage_ads), msg, errorCode==0?Snackbar.LENGTH_LONG:Snackbar.LENGTH_INDEFINITE);

            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setMaxLines(3);

            // The empty Close action just provides a button, since Snackbar dismisses itself when
            // its action is clicked.
            snackbar.setAction(R.string.close, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });

            snackbar.show();


            // This first refresh runs for failures too, rebinding group views so the progress bar
            // shown by the click is hidden.
            notifyDataSetChanged();

            if(result) {

                switch (task_id) {
                    case USER_PAUSE:
                    case USER_RESUME:
                        break;

                    case USER_DELETE:
                        // values.remove returns the removed Ad and that same object is removed
                        // from stored_vals, so it leaves both lists; deleting position 2 of
                        // [A,B,C,D] leaves [A,B,D] with D now at position 2.
                        stored_vals.remove(values.remove(position));
                        elv.collapseGroup(position);
                        break;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Reads a pause or resume reply: a non-zero error_code makes error_text the message and
         * fails; otherwise data.Message becomes the message and data.ad's active, user_active and
         * editedon are copied into the in-memory Ad and then its SQLite row, keyed by server id.
         */
        private boolean parse_json_update_db_pause_start(JSONObject json_obj) {
            Log.i("json: " + json_obj.toString());
            try {
                if(json_obj.getInt("error_code") != 0){
                    msg = json_obj.getString("error_text");
                    return false;
                }

                Ad ad_obj = values.get(position);

                JSONObject data = json_obj.getJSONObject("data");
                msg = data.getString("Message");
                errorCode = data.optInt("Error", 0);

                JSONObject ad = data.getJSONObject("ad");
                boolean active;
                boolean user_active;

                // Only 1 counts as true; 0 or any other number, for example 2, gives false.
                if(1 == ad.getInt("active")) {
                    active = true;
                } else {
                    active = false;
                }

                if(1 == ad.getInt("user_active")) {
                    user_active = true;
                } else {
                    user_active = false;
                }

                String editedon	    = ad.getString("editedon");

                ad_obj.setActive(active);
                ad_obj.setUserActive(user_active);
                ad_obj.setLastEdited(Util.stringToDate(editedon));

                AdSql adHelper = new AdSql(context);
                adHelper.open();
                adHelper.updateRow(active, user_active, ad_obj.getLastEdited(), ad_obj.getId());
                adHelper.close();

            } catch (JSONException e) {
                // A missing or mistyped key fails with the generic message before the Ad or SQLite
                // is touched, since every value is read before the first setter runs.
                msg = "Error.";
                return false;

            }
            return true;
        }


        /**
         * Reads a delete reply; only when error_code is 0 and data.Message is present is the ad's
         * SQLite row removed by internal id, while the in-memory lists are changed later on the
         * main thread in onPostExecute.
         */
        private boolean parse_json_update_db_delete(JSONObject json_obj) {
            Log.i("json delete: " + json_obj.toString());
            try {
                Log.i("pre error");
                if (json_obj.getInt("error_code") != 0) {
                    msg = json_obj.getString("error_text");
                    return false;
                }

                JSONObject data = json_obj.getJSONObject("data");
                msg = data.getString("Message");
                Log.i("post msg");

                AdSql adHelper = new AdSql(context);
                adHelper.open();

                Log.i("pre delete");
                adHelper.delete_ad(values.get(position).getInternal_id());
                Log.i("pos delete");

                adHelper.close();


            } catch (JSONException e) {
                msg = "Error.";
                return false;

            }
            return true;
        }
    }

    /**
     * Returns a new Filter on each call; it searches stored_vals and publishes into values.
     */
    @Override
    public Filter getFilter() {
        Filter f = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // publishResults runs on the main thread, so the shown list is swapped there and
                // not during performFiltering.
                values = (ArrayList<Ad>)results.values;
                notifyDataSetChanged();
                Log.i( "publish count: " + values.size());
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                Log.i("filtr result");
                // A null or empty query publishes a fresh clone of the full list, so later deletes
                // from values do not share a list object with stored_vals.
                if (constraint == null || constraint.length() == 0) {

                    results.values = stored_vals.clone();
                    results.count = stored_vals.size();
                }
                else {
                    ArrayList<Ad> temp = new ArrayList<>();

                    ArrayList<Ad> all = (ArrayList<Ad>)stored_vals.clone();
                    for (Ad a : all) {
                        Log.i("for: " + a.getSearchString());
                        // Case-insensitive substring test keeping the full list's order; for
                        // example query "diesel" matches the search string "Blue Diesel Van".
                        if(a.getSearchString().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            temp.add(a);
                            Log.i("true");
                        }
                    }
                    results.values = temp;
                    results.count = temp.size();
                }

                return results;
            }
        };
        return f;
    }

    /**
     * Makes the new list both the shown list and, as a shallow clone, the full list for filtering;
     * it does not call notifyDataSetChanged itself.
     */
    public void setValues (ArrayList<Ad> values) {
        this.values = values;
        this.stored_vals = (ArrayList<Ad>) values.clone();
    }
}
