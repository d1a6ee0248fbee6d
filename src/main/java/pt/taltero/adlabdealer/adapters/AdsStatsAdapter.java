/*
 * Renders one row per ad with a coloured status strip, title, price, photo and five counters:
 * views, ad prints, map prints, combined phone and mobile clicks, and leads. getView, getCount and
 * getItem all read the values list rather than the list handed to ArrayAdapter. A later setValues
 * therefore changes what is counted and drawn. The caller still has to call notifyDataSetChanged
 * for the list to redraw.
 */
package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.utils.Util;

public class AdsStatsAdapter extends ArrayAdapter<Ad> {

    private final Context context;
    private ArrayList<Ad> values;
    public AdsStatsAdapter(Context context, ArrayList<Ad> objects) {
        super(context, R.layout.row_ads_sync, objects);
        this.context = context;
        this.values = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row is reused as is. Every visibility, colour and text below is set again so
        // that the row does not keep the previous ad's state.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(
                    R.layout.row_ads_stats, parent, false);
        }

        LinearLayout rpause = (LinearLayout) rowView.findViewById(R.id.price_pause);
        ImageView imv_pause = (ImageView) rowView
                .findViewById(R.id.img_play_stop);
        TextView price_text = (TextView) rowView.findViewById(R.id.price_text);
        TextView inc = (TextView) rowView.findViewById(R.id.incomplete);
        if (values.get(position).isPaused()) {
            rpause.setBackgroundColor(context.getResources()
                    .getColor(R.color.dark_gray));
            imv_pause.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_pause_mini));
        } else {
            rpause.setBackgroundColor(context.getResources()
                    .getColor(R.color.green_play_ad));
            imv_pause.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_play_mini));
        }
        Ad ad = values.get(position);
        // Status precedence is: incomplete, then ready to sync, then paused, then active. For
        // example, an ad that is both incomplete and paused gets the red strip, its icon and price
        // are hidden, and the "incomplete" label is shown.
        if (ad.isIncomplete()) {
            rpause.setBackgroundColor(context.getResources()
                    .getColor(R.color.red));
            imv_pause.setVisibility(View.GONE);
            price_text.setVisibility(View.GONE);
            inc.setVisibility(View.VISIBLE);
        }
        else{
            // Each non-incomplete branch re-shows the icon and price and hides the label, undoing
            // what an incomplete ad may have left on a recycled row. An ad that is both ready to
            // sync and paused shows the orange refresh strip.
            if (ad.isReadyToSync()) {
                rpause.setBackgroundColor(context.getResources()
                        .getColor(R.color.orange_sync_ad));
                imv_pause.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_refresh_mini));
                inc.setVisibility(View.GONE);
                imv_pause.setVisibility(View.VISIBLE);
                price_text.setVisibility(View.VISIBLE);
            } else if (ad.isPaused()) {
                rpause.setBackgroundColor(context.getResources()
                        .getColor(R.color.dark_gray));
                imv_pause.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_pause_mini));
                inc.setVisibility(View.GONE);
                imv_pause.setVisibility(View.VISIBLE);
                price_text.setVisibility(View.VISIBLE);
            } else {
                rpause.setBackgroundColor(context.getResources()
                        .getColor(R.color.green_play_ad));
                imv_pause.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_play_mini));
                inc.setVisibility(View.GONE);
                imv_pause.setVisibility(View.VISIBLE);
                price_text.setVisibility(View.VISIBLE);
            }
        }

        final TextView title = (TextView) rowView.findViewById(R.id.adTitle);
        // The context is cast to Activity, so the adapter must be built with an Activity context
        // or this line throws ClassCastException.
        title.setText(values.get(position).getFormattedTitle((Activity) context));

        price_text.setText(values.get(position).getFormattedPrice(context));
        ImageView img = ((ImageView) rowView.findViewById(R.id.adMainPhoto));


        TextView views_number = (TextView) rowView.findViewById(R.id.views_number);
        // Counts are turned into text by string concatenation before reaching setText.
        views_number.setText(values.get(position).getNviews() + "");

        TextView ad_prints = (TextView) rowView.findViewById(R.id.ad_prints);
        ad_prints.setText(values.get(position).getPrint_click() + "");

        TextView map_prints = (TextView) rowView.findViewById(R.id.map_prints);
        map_prints.setText(values.get(position).getViews_map() + "");

        TextView phone_clicks = (TextView) rowView.findViewById(R.id.phone_clicks);
        // Java evaluates + left to right. If both getters return numbers, they are added before
        // the string is appended, so 3 phone and 2 mobile prints show "5" rather than "32".
        phone_clicks.setText(values.get(position).getPrint_phone()
                + values.get(position).getPrint_mobile() + "");

        TextView leads_clicks = (TextView) rowView.findViewById(R.id.leads_clicks);
        leads_clicks.setText(values.get(position).getNleads() + "");

        // The photo is loaded through Util with the ad's photo value once all text fields are
        // filled.
        Util.load_ad_image_into_view(context, img, values.get(position)
                .getPhoto());
        return rowView;
    }


    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Ad getItem(int position) {
        return values.get(position);
    }

    /**
     * This only swaps the list reference. The caller must call notifyDataSetChanged for the new
     * size and contents to appear.
     */
    public void setValues(ArrayList<Ad> v) {
        this.values = v;
    }
}
