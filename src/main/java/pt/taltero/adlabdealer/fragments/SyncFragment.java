/*
 * Runs as the first screen at launch. It sends a launch analytic and a tracking click, registers
 * for push with the user id, hides the drawer and action bar, then downloads initial data with an
 * InitData task on every resume. downloadData keeps at most one task running, and onPause cancels
 * a running one. A failure shows a message with a retry button that calls downloadData again. A
 * success opens the login screen, after clearing the back stack, when a user id is stored or the
 * intro was already shown, and otherwise starts IntroActivity.
 */
package pt.taltero.adlabdealer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.IntroActivity;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sync.SyncInitDataRunnable;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilActionBar;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.views.FontTextView;
import pt.taltero.mvlib.util.ActivityUtil;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class SyncFragment extends Fragment implements ResumableFragment {

	/**
	 * Passed as the sender id when registering for push notifications.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	FontTextView tvHeader,tvMain;
	Button btnRetry;
	ProgressBar progressBar;

	/**
	 * Current download task, created or replaced only inside downloadData.
	 */
	InitData task;	
	
	private static final String TAG = "SyncFragment";

	public static SyncFragment newInstance() {
		return new SyncFragment();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// getActivity is non-null here because onCreate runs after the fragment is attached.
		Util.sendAnalytic((AdlabApplication)getActivity().getApplication(), "Launch");
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		Activity activity = getActivity();
		
		// The tracking click and push registration sit in onCreateView, so they run again each
		// time the view is recreated.
		MVTracking mt = MVTracking.getInstance(getActivity().getApplicationContext());
    	mt.track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl(), 1);
    	
    	Context context = activity.getApplicationContext();
    	
    	mt.register_for_push_notifications(context, Config.getRegisterForPushUrl(), SENDER_ID);
    	mt.setUserId(context, Config.getRegisterForPushSetUIDUrl(), Util.getUserId(activity));    	
    	
		((MainActivity) getActivity()).deactivateDrawer();		
		
		View rootView = inflater.inflate(R.layout.fragment_sync, container, false);
		
		tvHeader = (FontTextView) rootView.findViewById(R.id.hold);
		tvMain = (FontTextView) rootView.findViewById(R.id.summoning);		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

		btnRetry = (Button) rootView.findViewById(R.id.btn_tryagain);
		btnRetry.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				downloadData();
			}			
		});

		ActionBar actionBar = UtilActionBar.getActionBar(getActivity());
        actionBar.hide();
        		
		return rootView;
	}
	
	@Override
	public void onResumeFragment() {

	}	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "[onResume] Task started");
		// Because every resume calls downloadData, a task cancelled in onPause is replaced and
		// restarted when the user returns.
		downloadData();
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// task is non-null here because onResume always runs downloadData before any pause.
		// cancel(true) may interrupt the running sync.
		if (task.getStatus() == AsyncTask.Status.RUNNING) {
			Log.i(TAG, "[onPause] Task paused");
			task.cancel(true);
		}
	}

	/*----------------------------------------------------------------------------------------*/
	/*---------------------------------- Sync initial data -----------------------------------*/
	/*--------------------------------------------------------------------------------------*/		
	private void downloadData(){		
		// An AsyncTask can execute only once. A finished or cancelled one is replaced, and a running
		// one is left alone so a resume or retry tap does not start a second.
		if (task == null)
			task = new InitData();
		
		// A cancelled task can still report RUNNING until doInBackground returns; the isCancelled
		// check lets it be replaced instead of blocking a new download.
		if (task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
			Log.i(TAG, "[downloadData] Task status: " + task.getStatus().name());
		} 
		else {
			if (task.getStatus() != AsyncTask.Status.PENDING)
				task = new InitData();

			String url = Config.getInitDataUrl(getActivity());
			Log.i(TAG, "[downloadData] URL INIT DATA: " + url);
			task.execute(url);
		}
	}	
	
	private class InitData extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker thread's
		 * writes visible to the UI-thread callback.
		 */
		boolean error = false;
		
		
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			tvHeader.setVisibility(View.VISIBLE);
			tvHeader.setText(R.string.hold);
			tvMain.setText(R.string.summoning);
			btnRetry.setVisibility(Button.GONE);
		}
		
		protected String doInBackground(String... params) {

			String url = params[0];
			
			// Offline is only an error when no initial sync has ever been stored, so a device with
			// earlier data proceeds to login or intro.
			if(!Util.isNetworkAvailable(getActivity())) {
				
				if(!Util.hasInitSync(getActivity()))
					error = true;
				else
					Log.i("init sync in db, but no internet connection");
					
			} else {
				error = !SyncInitDataRunnable.SyncInitData(getActivity(), url);
			}
			
			// The returned string carries nothing; the outcome travels in the error field.
			return "";
		}

		/**
		 * AsyncTask calls onCancelled instead of this method for a cancelled task, so a paused
		 * download never changes the screen.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (error) {
				progressBar.setVisibility(View.INVISIBLE);
				tvHeader.setVisibility(View.GONE);
				tvMain.setText(R.string.msg_first_launch);				
				btnRetry.setVisibility(View.VISIBLE);
			} 
			else{
				
				int userId = 0;
				// When detached, userId stays 0 and only the intro flag decides the route.
				if (isAdded())
					userId = Util.getUserId(getActivity());
				
				SharedPreferences settings = getActivity().getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);
				
				boolean already_shown = settings.getBoolean("pt.taltero.adlabdealer.intro_already_show", false);
				
				if (userId > 0 || already_shown) { //user was already logged or the intro screen has already shown, show login
					FragmentActivity activity = getActivity();
					
					if(activity != null) {
						// Popping inclusively with a null name empties the whole back stack, so
						// Back from login cannot return to this sync screen.
						activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						
						LoginFragment f = LoginFragment.newInstance();
						UtilFragment.replaceFragment(activity, f, R.id.content_frame, "DashboardFragment");
					}
				}
				else {
					//intro screen
					ActivityUtil.startActivityAndClearBackStack(getActivity(), IntroActivity.class);
				}
			}
		}
	}

}
