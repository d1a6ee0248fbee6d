/*
 * Fetches the dashboard JSON for the user's cookie. When error_code is 0, only the text of its
 * data object is stored through RequestSql, replacing the previous copy under that key.
 */
package pt.taltero.adlabdealer.sync;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.RequestSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * Sync saves the json on requests table with the key "dashboard".
 *
 *
 */
public class SyncDashboardRunnable implements Runnable {


    String cookie;
    Activity activity;

    public SyncDashboardRunnable(Activity activity, String user_cookie) {
        this.activity = activity;
        this.cookie = user_cookie;
    }

    @Override
    public void run() {
        Log.i("init dashboard");
        UtilJson util_json = new UtilJson();
        JSONObject json_obj = util_json.getJsonObj(Config
                .getDashboardUrlUrl(this.cookie));


        if (json_obj != null) {
            try {
                // A null response, a nonzero code, or a missing error_code or data field leaves
                // the stored copy as it was. The last two throw JSONException, which is caught
                // below.
                if (json_obj.getInt("error_code") == 0) {
                    JSONObject obj_to_save = json_obj.getJSONObject("data");
                    RequestSql rsql = new RequestSql(this.activity);
                    rsql.open();
                    rsql.createOrUpdateRequest("dashboard",
                            obj_to_save.toString());
                    rsql.close();
                } else {
                    return;
                }
            } catch (JSONException e) {
                Log.i("catch error");
            }

            Log.i("end dashboard");

        }

    }

}
