/*
 * Lists ads that can be boosted. Each row shows photo, title, price, result page and a bump
 * button. A tap checks the network, records tracking and Intercom events, swaps the button for a
 * spinner and runs a BumpAd task. The task calls the bump API with the session cookie read at
 * construction. On a zero error code it maps the server message to a string and stores the
 * returned page in the ad and in AdSql. It then toasts the message and restores the button. Rows
 * live in ArrayAdapter's own storage, which addBumpAds refills.
 */
package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class BumpAdsAdapter extends ArrayAdapter<Ad> {

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip repeated lookups.
     */
    private static class ViewHolder {
        private TextView tvAdTitle;
        private TextView tvAdPrice;
        private TextView tvAdPage;
        private TextView tvBump;
        private ProgressBar pBarBump;
        private ImageView ivAdPhoto;
    }

    private static final String TAG = "BumpAdsAdapter - ";

    Activity activity;
    LayoutInflater mInflater;
    String user_cookie;
    /**
     * A single shared field, pointed at the current row's holder in each getView call. setAd reads
     * it right afterwards, so both must stay in the same call.
     */
    ViewHolder holder;
    int rowLayout;

    public BumpAdsAdapter(Activity activity, int rowLayout) {
        // ArrayAdapter gets the application context. The Activity is kept separately for strings,
        // toasts, tracking and database access.
        super(activity.getApplicationContext(), rowLayout);
        this.activity = activity;
        this.rowLayout = rowLayout;
        // The cookie is read once, so later preference changes are not seen by this adapter
        // instance.
        user_cookie = this.activity.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE).getString("pt.taltero.adlabdealer.cookie", "");
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null){
            convertView = mInflater.inflate(rowLayout, null);
            holder = new ViewHolder();
            initializeViews(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // set ad content
        setAd(position);
        return convertView;
    }

    private void initializeViews(View convertView){
        ViewInitializer vInit = new ViewInitializer(convertView);
        holder.ivAdPhoto = (ImageView) vInit.get(R.id.iv_ad_photo);
        holder.tvAdTitle = (TextView) vInit.get(R.id.tv_ad_title);
        holder.tvAdPrice = (TextView) vInit.get(R.id.tv_ad_price);
        holder.tvAdPage = (TextView) vInit.get(R.id.tv_ad_page);
        holder.tvBump = (TextView) vInit.get(R.id.tv_bump);
        holder.pBarBump = (ProgressBar) vInit.get(R.id.progress_bump_1);
    }

    private void setAd(final int position){
        // Reads from ArrayAdapter storage, as filled by addBumpAds.
        final Ad ad = getItem(position);
        Log.i(TAG + "Foto do anuncio: " + ad.getPhoto());
        loadImage(ad.getPhoto(), holder.ivAdPhoto);
        holder.tvAdTitle.setText(ad.getFormattedTitle(activity));
        holder.tvAdPrice.setText(ad.getFormattedPrice(activity));
        holder.tvAdPage.setText(activity.getString(R.string.page) + " " + ad.getAdPage(activity));
        final ProgressBar pb = holder.pBarBump;
        final TextView tv = holder.tvBump;
        // click listener of boost
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG + "Botão de Bump clicado!");
                // Without a network only a toast is shown: nothing is tracked and no task runs.
                if(Util.isNetworkAvailable(activity)) {
                    if(activity != null) {
                        // tracking boost click with mvtracking server
                        AdlabDealerConfig.trackBoostAd(activity, ad);
                        MVTracking.getInstance(activity.getApplicationContext()).track_click(activity.getApplicationContext(), Config.getMVTrackingUrl(), 30);
                        // log intercom event
                        UtilIntercom.logGenericAdEvent(ad, "Boost button");
                    }
                    // Hiding the button before the task starts means a second tap cannot be made
                    // on this row while the request is in flight.
                    tv.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    // Each tap creates a new task bound to this row's button and spinner, which
                    // onPostExecute restores.
                    BumpAd ba = new BumpAd(tv, pb);
                    ba.execute(ad);
                }else{
                    Toast.makeText(activity, activity.getString(R.string.no_net_activate), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Clears first, so the adapter holds exactly the given ads in the given order.
     */
    public void addBumpAds(ArrayList<Ad> ads){
        clear();
        for(Ad ad : ads){
            add(ad);
        }
    }

    private void loadImage(String imageUrl, ImageView iv){
        Util.load_ad_image_into_view(getContext(), iv, imageUrl);
    }

    /**
     * Returns false when there is no response, the error code is non-zero, or the JSON cannot be
     * read. In those cases msg stays "Error." unless it was already set. A zero error code with
     * any Message still counts as success, and unknown messages are shown verbatim.
     */
    private class BumpAd extends AsyncTask<Ad, Void, Boolean>{
        TextView tvBump;
        ProgressBar pBarBump;
        String msg = "Error.";

        public BumpAd(TextView tvBump, ProgressBar pBarBump) {
            this.tvBump = tvBump;
            this.pBarBump = pBarBump;
        }

        @Override
        protected Boolean doInBackground(Ad... ad) {
            boolean result = true;
            // get api response
            UtilJson util_json = new UtilJson();
            // Runs on the background thread and uses only the first ad passed to execute.
            JSONObject json_obj = util_json.getJsonObj(Config.getBumpAd(user_cookie, ad[0].getId()));
            if(json_obj == null){
                // no response
                result = false;
            }else{
                try {
                    int error_code = json_obj.getInt("error_code");
                    if (error_code == 0) {
                        Log.i("json: " + json_obj.toString());
                        msg = json_obj.getJSONObject("data").getString("Message");
                        if(msg.equals("success")){
                            msg = activity.getString(R.string.ad_boosted);
                        }else if(msg.equals("error_need_to_renew_ad")){
                            msg = activity.getString(R.string.need_to_renew_ad);
                        }else if(msg.equals("error_need_to_have_premium_account")){
                            msg = activity.getString(R.string.need_premium_acc);
                        }
                        // set ad page in db
                        int new_page = json_obj.getJSONObject("data").getInt("NewPosition");
                        ad[0].setPage(new_page);
                        // The new page is written to the database from the background thread,
                        // after the in-memory ad has been updated.
                        AdSql asql = new AdSql(activity);
                        asql.open();
                        asql.update_page(ad[0], new_page);
                        asql.close();
                    } else {
                        // error result
                        result = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // error result
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both outcomes toast msg. Only success calls notifyDataSetChanged, so the page text
            // redraws from the updated ad.
            if(result){
                BumpAdsAdapter.this.notifyDataSetChanged();
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
            // The button and spinner are restored in every case.
            if(tvBump != null){
                tvBump.setVisibility(View.VISIBLE);
            }
            if(pBarBump != null){
                pBarBump.setVisibility(View.GONE);
            }
        }
    }
}
