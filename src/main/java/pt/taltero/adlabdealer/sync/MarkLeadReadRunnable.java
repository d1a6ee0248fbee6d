/*
 * Marks a lead as read on the server. Only when the server answers with error_code 0 does it mark
 * the leads for the same email and ad id as read in the local database. A null response, a nonzero
 * code or a missing error_code leaves the local rows unchanged.
 */
package pt.taltero.adlabdealer.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.utils.UtilJson;
import pt.taltero.lib.util.Log;

/**
 * This class represents a runnable that changes the status of a lead
 * to 'read' at the server and locally too.
 *
 *
 */
public class MarkLeadReadRunnable implements Runnable {

    Context c;
    String email;
    int ad_id;
    String cookie;

    public MarkLeadReadRunnable(String email, int ad_id, Context c) {
        this.email = email;
        this.ad_id = ad_id;
        this.c = c;
        // The cookie is read once here and defaults to an empty string, so a cookie stored after
        // construction is not used by this instance.
        cookie = this.c.getSharedPreferences("pt.taltero.adlabdealer",
                Context.MODE_PRIVATE)
                .getString("pt.taltero.adlabdealer.cookie", "");
    }

    @Override
    public void run() {
        Log.i("init mark as read");
        String url = Config.getMarkLeadRead(email, cookie, ad_id);
        Log.i("URL: " + url);
        UtilJson util_json = new UtilJson();
        JSONObject json_obj = util_json.getJsonObj(url);
        if (json_obj != null) {
            try {
                if (json_obj.getInt("error_code") == 0) {
                    LeadSql lsql = new LeadSql(c);
                    lsql.open();
                    lsql.markLeadsRead(email, ad_id);
                    lsql.close();
                } else {
                    return;
                }
            }
            catch (JSONException e) {
                Log.i("catch error mark read");
            }
            Log.i("end mark as read");
        }
    }

}
