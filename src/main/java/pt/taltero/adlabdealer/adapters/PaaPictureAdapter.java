/*
 * Builds an item view for each Ad_photo in the supplied list. It loads the image through
 * Util.load_ad_image_into_view and shows the main-photo label only on photos flagged as main. The
 * item count follows the list size at the time the list asks for it.
 */
package pt.taltero.adlabdealer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.SquareImageView;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.Log;

public class PaaPictureAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<Ad_photo> pics;
    LayoutInflater inflater;

    public PaaPictureAdapter(Context c, ArrayList<Ad_photo> pics){
        mContext = c;
        this.pics = pics;
        inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount(){
        return pics.size();
    }

    /**
     * Always returns null, so callers needing the photo at a position must read it from pics
     * instead.
     */
    public Object getItem(int position){
        return null;
    }

    public long getItemId(int position){
        return 0;
    }

    // inflate or recycle the picture item layout for each photo
    public View getView(int position, View convertView, ViewGroup parent){
        RelativeLayout imageLayout;

        // A recycled view still carries the previous photo's image and label state; both are
        // overwritten below.
        if (convertView == null) {
            Log.i("not recycled " + position);
            imageLayout = (RelativeLayout) inflater.inflate(R.layout.paa_image_item, null);
        }else {
            imageLayout = (RelativeLayout) convertView;
            Log.i("recycled " + position);
        }

        String picture_path = pics.get(position).getUrl();
        // Prefers the URL and falls back to the local path only when the URL equals the empty
        // string; a null URL would throw on equals here.
        if (picture_path.equals("")){
            picture_path= pics.get(position).getLocal_path();
        }
        SquareImageView v =(SquareImageView) imageLayout.findViewById(R.id.paa_img);
        Util.load_ad_image_into_view(mContext,v,picture_path);

        // verify if photo is main photo or not
        TextView tv = (TextView) imageLayout.findViewById(R.id.text_main_photo);
        if (pics.get(position).isMain_photo()){
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        return imageLayout;
    }
}
