/*
 * Shows one lead's conversation: the ad header, the stored replies and a box for sending a new
 * reply, with a menu action that deletes the lead. onCreate reads the lead id from the arguments.
 * onCreateView builds the views, opens the two SQLite helpers, loads the lead and its replies, and
 * closes the helpers again. Loading the lead also starts a thread that marks it read. Both sending
 * and deleting run through ReplyLead, which calls the server, changes the local database only if
 * the server reports success, and then on the UI thread either refreshes the list or pops the back
 * stack.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.adapters.LeadRepliesAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.models.LeadReply;
import pt.taltero.adlabdealer.sqlite.LeadReplySql;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.sync.MarkLeadReadRunnable;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class LeadRepliesFragment extends Fragment implements ResumableFragment{
	
	private static final String TAG = "LeadRepliesFragment - ";
	
	ImageView ivAdPhoto;
	TextView tvAdTitle,tvAdPrice;
	TextView tvUnreadReplies;
	ListView lvReplies;
	EditText etNewReply;
	TextView reply_button;
	
	/**
	 * Loaded from the database in setStuff; ReplyLead appends the newly stored reply to this same
	 * list in doInBackground, and onPostExecute hands it to the adapter again.
	 */
	ArrayList<LeadReply> replies;
	LeadSql leadHelper;
	LeadReplySql replyHelper;
	
	Lead lead;
	/**
	 * Database id of the lead, read from the arguments; it is 0 when the argument is missing.
	 */
	int leadId;
	
	LeadRepliesAdapter mAdapter;
	
	/**
	 * Putting the id in the argument bundle rather than a field lets onCreate read it back even
	 * when the system recreates the fragment.
	 */
	public static LeadRepliesFragment newInstance(int leadId) {
		LeadRepliesFragment f = new LeadRepliesFragment();
		Bundle args = new Bundle();
		args.putInt("leadId", leadId);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment, and the remove action would never appear.
		setHasOptionsMenu(true);
		
		Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),
				"Lead Conversation");
		// Records a tracking click for this screen; the same code 12 is sent again, together with
		// the lead id, when a reply is sent.
		MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(),12);
		super.onCreate(savedInstanceState);
		
		leadId = getArguments().getInt("leadId", 0);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView;
		rootView   = inflater.inflate(R.layout.fragment_lead_replies, container, false);
		// The order matters: intializeStuff creates the views, adapter and open helpers that
		// setStuff then reads from and closes.
		intializeStuff(rootView);
		setStuff();
		scrollMyListViewToBottom();
		return rootView;
	}

	private void intializeStuff(View rootView) {
		ActionBar a = UtilActionBar.getActionBar(getActivity());	
		a.setTitle(getActivity().getString(R.string.leads_reply));
		
		initializeAllViews(rootView);
		
		leadHelper = new LeadSql(getActivity());
		replyHelper = new LeadReplySql(getActivity());
		mAdapter = new LeadRepliesAdapter(getActivity(), R.layout.row_lead_replies_dealer, R.layout.row_lead_replies_buyer);
		lvReplies.setAdapter(mAdapter);
		
		// The helpers stay open only until the end of setStuff, so all database reads for the
		// screen happen inside onCreateView; ReplyLead opens helpers of its own later.
		openDBHelpers();
	}

	private void initializeAllViews(View rootView) {
		ViewInitializer vInit = new ViewInitializer(rootView);
		ivAdPhoto = (ImageView) vInit.get(R.id.iv_ad_photo);
		tvAdTitle = (TextView) vInit.get(R.id.tv_ad_title);
		tvAdPrice = (TextView) vInit.get(R.id.tv_ad_price);
		tvUnreadReplies = (TextView) vInit.get(R.id.tv_unread_replies);
		lvReplies = (ListView) vInit.get(R.id.lv_replies);
		etNewReply = (EditText) vInit.get(R.id.et_new_reply);
		reply_button = (TextView) vInit.get(R.id.reply_button);	
	}
	
	private void setStuff() {
		lead = leadHelper.getLeadAndAd(leadId);
		// No stored lead (a notification's lead merged into the author's first one): back to the lead list.
		if (lead == null) {
			closeDBHelpers();
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}
		
		// Runs on a plain thread alongside the rest of setStuff, and nothing waits for it to
		// finish.
		Thread t = new Thread(new MarkLeadReadRunnable(lead.getEmail(), lead.getAdId(), getActivity()));
		t.start();
		
		replies = replyHelper.getAllRepliesFromLead(leadId);
		setLead();
		mAdapter.addReplies(replies);
		// Selects the last row so the newest reply is visible; with 5 replies this selects
		// position 4.
		lvReplies.setSelection(mAdapter.getCount()-1);
		
		reply_button.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String text_to_reply = etNewReply.getText().toString();
				// Only an exactly empty string is rejected, so text made of spaces is still sent.
				if(text_to_reply.equals(""))
					Toast.makeText(getActivity(),
							getString(R.string.lead_no_text_to_reply),
							Toast.LENGTH_SHORT).show();
				else
				{
					Log.i("onclick");
					
					//tracking
					Activity a = getActivity();
					
					// getActivity() is null once the fragment is detached; tracking is then
					// skipped, but the task below still runs.
					if( a != null )
					{
						MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(),12,lead.getId());
						
						//Intercom
						UtilIntercom.logGenericLeadEvent(lead,
								"Question reply button");
					}
					
					// TASK_REPLY_LEAD sends the text as a reply. Any code other than
					// TASK_DELETE_LEAD takes the reply path in doInBackground.
					ReplyLead reply_task = new ReplyLead(Config.TASK_REPLY_LEAD, text_to_reply);
					reply_task.execute("");
					
				}
			}
		});
		

		
		// Reached only when the lead exists; the click listener does not need these helpers,
		// because ReplyLead opens its own.
		closeDBHelpers();
	}
	
	private void setLead(){
		tvAdTitle.setText(lead.getAd().getFormattedTitle(getActivity()));
		tvAdPrice.setText(lead.getAd().getFormattedPrice(getActivity()));
		// The badge is shown only for a non-zero count; otherwise it keeps whatever visibility the
		// layout gives it.
		if(lead.getUnread() != 0){
			tvUnreadReplies.setVisibility(View.VISIBLE);
			tvUnreadReplies.setText("" + lead.getUnread());
		}
		loadImage(lead.getAd().getPhoto(),ivAdPhoto);
	}
	
	@Override
	public void onResumeFragment() {
		MainActivity a = (MainActivity) getActivity();
		Util.setActionBarMain(a);
		
		a.setPosition(6);
	}
	
	private void openDBHelpers() {
		leadHelper.open();
		replyHelper.open();	
	}
	
	private void closeDBHelpers() {
		leadHelper.close();
		replyHelper.close();
	}
	
	
	@SuppressWarnings("deprecation")
	private void loadImage(String url, ImageView iv) {
		Util.load_ad_image_into_view(getActivity(), iv, url);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first removes items added by the activity or by other fragments, so only the
		// remove action is shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_remove, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The remove action only opens a confirmation; the lead is deleted only when OK is pressed
		// in that dialog.
		if (item.getItemId() == R.id.action_remove) {
			confirm_delete_lead_dialog();
			consumed = true;
		} else
			consumed = super.onOptionsItemSelected(item);
		
		return consumed;
	}
	
	private void confirm_delete_lead_dialog() {
		Activity a = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(a.getString(R.string.delete_lead_confirm));
		builder.setPositiveButton(a.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// TASK_DELETE_LEAD takes the delete path, and the reply text is not used.
						ReplyLead reply_task = new ReplyLead(Config.TASK_DELETE_LEAD, "");
						reply_task.execute("");
						
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(a.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	private void scrollMyListViewToBottom() {
		
		// Guards against being called before intializeStuff has created the list and the adapter.
		if(lvReplies == null || mAdapter == null)
			return;
		
	    // Posting defers the change to the list's message queue; ALWAYS_SCROLL keeps the list at
	    // the bottom whenever its data changes, and stackFromBottom fills rows from the bottom up.
	    lvReplies.post(
	    		new Runnable() {
	    	        @Override
	    	        public void run() {		
		    	        lvReplies.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		    	        lvReplies.setStackFromBottom(true);
	    	        }
	    	    }
	    );
	}
	
	/**
	 * Builds a full-screen progress dialog with no title and a transparent background; ReplyLead
	 * shows it when constructed and dismisses it in onPostExecute.
	 */
	public Dialog show_sync() {

		/*******
		 * Show progress dialog
		 *******/
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.sync_not_dialog);
		dialog.setCanceledOnTouchOutside(true);
		// This runs after setCanceledOnTouchOutside, so neither the back key nor a touch can
		// cancel the dialog; it closes only when the task ends.
		dialog.setCancelable(false);

		// Copies the current window attributes so that only the width and height change,
		// stretching the dialog to fill the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);

		dialog.show();
		return dialog;
	}
	
	/**
	 * One task handles both server actions: TASK_DELETE_LEAD deletes the lead, anything else posts a
	 * reply. The constructor shows the progress dialog, so the task is created on the UI thread.
	 */
	private class ReplyLead extends AsyncTask<String, Void, Boolean> {

		int action;
		String reply;
		Dialog d = null;
		/**
		 * Becomes false only when the network check fails, which lets onPostExecute choose between
		 * the no-network message and the generic one.
		 */
		boolean internet = true;

		public ReplyLead(int action, String reply) {
			this.action = action;
			this.reply = reply;
			d = show_sync();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// A detached fragment gives a null activity; the task then fails, and onPostExecute
			// also returns early.
			Activity a = getActivity();
			if( a == null )
			{
				return false;
			}
			
			internet = Util.isNetworkAvailable(a);
			if(!internet)
				return false;

			boolean success = false;

			// The session cookie is read from private shared preferences and built into the
			// request URL for either action.
			SharedPreferences sp = a.getSharedPreferences(
					"pt.taltero.adlabdealer", Context.MODE_PRIVATE);

			String cookie = sp.getString(
					"pt.taltero.adlabdealer.cookie", "");
			
			JSONObject json;
			
			// Deleting fetches JSON from a URL built for the lead; replying posts the text as the
			// "message" form field.
			if(action == Config.TASK_DELETE_LEAD){
				String url = Config.getDeleteLead(
						lead.getEmail(), cookie, lead.getAdId());
				UtilJson uj = new UtilJson();
				json = uj.getJsonObj(url);
				
			}else{
				String url = Config.getReplyLead(
						lead.getEmail(), cookie, lead.getAdId());
				ArrayList<NameValuePair> vals = new ArrayList<NameValuePair>();
				vals.add(new BasicNameValuePair("message", reply));
				json = UtilJson.callPostService(url, vals);
			}
			
			try {
				// A null response or a non-zero error_code counts as failure, and in that case the
				// local database is left unchanged.
				if (json == null)
					return success;

				if (json.getInt("error_code") != 0)
					return success;
					

				if (action == Config.TASK_DELETE_LEAD) {
					LeadSql leadsql = new LeadSql(a);
					leadsql.open();
					// Removes the lead and its replies from the local database, so the lead list
					// no longer shows it after the back stack is popped.
					leadsql.deleteLeadAndReplies(lead.getId());
					leadsql.close();
					success = true;
				} else {
					LeadReplySql lsql = new LeadReplySql(a);
					lsql.open();
					LeadReply lr = lsql.insertLeadReply(lead, reply);
					lsql.close();

					// A null insert result counts as failure even though the server accepted the
					// reply.
					if (lr == null)
						return success;

					replies.add(lr);
					success = true;
				}

			} catch (JSONException e) {
				Log.i("catch error mark read");
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Activity a = getActivity();
			if (a == null)
				return;
			
			// Reached only while attached, so the progress dialog is dismissed only when the
			// activity still exists.
			if(d != null)
				d.dismiss();
			
			if (result == false) {
				
				// The no-network message appears only when the network check failed; a null
				// response, a server error or a failed insert shows the generic message.
				if(!internet)
					Toast.makeText(a, a.getString(R.string.no_net_activate),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(a, a.getString(R.string.something_wrong),
							Toast.LENGTH_SHORT).show();
				
				Log.i("error");
			} else {
				if(action == Config.TASK_DELETE_LEAD){
					((FragmentActivity) a).getSupportFragmentManager().popBackStack();
				}else{
					// The list now holds the new reply; afterwards the keyboard is closed and the
					// input cleared so the sent text is not resent by accident.
					mAdapter.addReplies(replies);
					mAdapter.notifyDataSetChanged();
					Util.closeKeyboard(a, etNewReply.getWindowToken());
					etNewReply.setText("");
				}
				// Runs after both successful actions, including a delete.
				scrollMyListViewToBottom();
			}
			super.onPostExecute(result);
		}
	}
	

}
