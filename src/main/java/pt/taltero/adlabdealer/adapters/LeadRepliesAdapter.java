/*
 * Shows a lead's conversation, drawing dealer messages with one layout and buyer messages with
 * another. addReplies rebuilds the list and records which positions hold dealer messages.
 * getItemViewType looks positions up in that set, so ListView only hands back a recycled row of
 * the matching type. Each row shows the message and an "author - date" line.
 */
package pt.taltero.adlabdealer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.LeadReply;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.lib.util.views.ViewInitializer;

public class LeadRepliesAdapter extends ArrayAdapter<LeadReply> {

    private static class ViewHolder{
        private TextView tvMsg;
        private TextView tvNameDateTime;
    }

    private static final int TYPE_DEALER = 0;
    private static final int TYPE_BUYER = 1;
    /**
     * View types must run from 0 to the count minus 1, giving two types here.
     */
    private static final int TYPE_COUNT = TYPE_BUYER + 1;

    Activity activity;
    LayoutInflater mInflater;
    /**
     * Shared by getView and setLeadReply, and pointed at the current row's holder before each
     * setLeadReply call.
     */
    ViewHolder holder;
    int dealerRowLayout;
    int buyerRowLayout;
    /**
     * Indexes into the list as built by addReplies. They stay correct only if items are changed
     * through addReplies.
     */
    HashSet<Integer> dealerMsgPositions;

    public LeadRepliesAdapter(Activity activity, int dealerRowLayout, int buyerRowLayout) {
        super(activity.getApplicationContext(), dealerRowLayout);
        this.activity = activity;
        this.dealerRowLayout = dealerRowLayout;
        this.buyerRowLayout = buyerRowLayout;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dealerMsgPositions = new HashSet<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            holder = new ViewHolder();
            // Inflation happens only here. A recycled convertView already has the right layout
            // because the view type decides which rows ListView recycles.
            convertView = initializeViews(convertView, position);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        setLeadReply(position);
        return convertView;
    }

    private View initializeViews(View convertView, int position){
        switch(getItemViewType(position)){
            case TYPE_DEALER:
                convertView = mInflater.inflate(dealerRowLayout, null);
                break;
            case TYPE_BUYER:
                convertView = mInflater.inflate(buyerRowLayout, null);
                break;
        }
        ViewInitializer vInit = new ViewInitializer(convertView);
        holder.tvMsg = (TextView) vInit.get(R.id.tv_message);
        holder.tvNameDateTime = (TextView) vInit.get(R.id.tv_name_date_time);
        return convertView;
    }

    private void setLeadReply(int position){
        LeadReply reply = getItem(position);
        String date = Util.dateToString(reply.getCreatedOn());
        holder.tvMsg.setText(reply.getMsg());
        // Produces the "author - date" line, for example "Ana - " followed by the date text from
        // Util.dateToString.
        holder.tvNameDateTime.setText(reply.getAuthorName() + " - " + date);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // For replies [buyer, dealer, buyer] the set is {1}, so position 1 uses the dealer layout
        // and positions 0 and 2 use the buyer layout.
        return (dealerMsgPositions.contains(position) ? TYPE_DEALER : TYPE_BUYER);
    }

    public void addReplies(ArrayList<LeadReply> replies){
        // The items and the dealer-position set are cleared together so the indexes added below
        // line up with the new list.
        clear();
        dealerMsgPositions.clear();
        LeadReply reply;
        for(int i = 0 ; i < replies.size() ; i++){
            reply = replies.get(i);
            if(reply.isDealer()){
                // set position that represents dealer msg
                dealerMsgPositions.add(i);
            }
            add(reply);
        }
    }
}
