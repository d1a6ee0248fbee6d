package pt.taltero.adlabdealer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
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

    Preference logoutbtn = getPreferenceManager().findPreference("logout");
    if (logoutbtn != null) {
      logoutbtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          SharedPreferences prefs = getSharedPreferences("pt.taltero.adlabdealer", MODE_PRIVATE);
          prefs.edit().putString("pt.taltero.adlabdealer.username", "").commit();
          prefs.edit().putString("pt.taltero.adlabdealer.password", "").commit();
          prefs.edit().putInt("pt.taltero.adlabdealer.userid", -1).commit();
          prefs.edit().putString("pt.taltero.adlabdealer.cookie", "").commit();

          return false;
        }
      });
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    return super.onOptionsItemSelected(item);
  }
}
