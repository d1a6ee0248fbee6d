/*
 * Builds the options screen from the settings preference XML. On each creation it then sends an
 * "Options" analytics event and reports a tracking click with a fixed id.
 */
package pt.taltero.adlabdealer.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class SettingsActivity extends PreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);

    //Analytics
    Util.sendAnalytic(((AdlabApplication) getApplication()), "Options");

    MVTracking.getInstance(getApplicationContext()).track_click(getApplicationContext(),Config.getMVTrackingUrl(),15);
  }

  /**
   * Only delegates, so menu items get the default PreferenceActivity handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    return super.onOptionsItemSelected(item);
  }
}
