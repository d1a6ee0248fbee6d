/*
 * Mirrors the dealer's account and actions into Intercom when a stored preference turns it on.
 * init reads that flag from shared preferences and starts the SDK. Every other method checks only
 * the static intercomActive flag and does nothing while it is false. loginUser registers the user
 * and updateUser pushes profile fields plus ad counts read from the local database. logoutUser
 * resets the client, and the three log methods send events whose names pass through
 * replaceEventName.
 */
package pt.taltero.adlabdealer.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Lead;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.AdSql;

public class UtilIntercom {

    private static final String TAG = "UtilIntercom";
    /**
     * Stays false until init finds the stored preference set to true; it is set from the
     * preference before the API key and app id are checked.
     */
    private static boolean intercomActive;
    /**
     * Becomes true only once Intercom.initialize is called, so an init that found no flag, a false
     * flag or empty keys lets a later init try again.
     */
    private static boolean onlyOneRun = false;

    public static void init(Application application) {
        if (!onlyOneRun) {
            Context context = application.getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);

            // A missing key leaves intercomActive at its previous value, which is false on the
            // first run.
            if (sp.contains("pt.taltero.adlabdealer.intercom_active")) {
                intercomActive = sp.getBoolean("pt.taltero.adlabdealer.intercom_active", false);

                if (intercomActive) {
                    String intercomApiKey = context.getString(R.string.intercom_api_key);
                    String intercomAppId = context.getString(R.string.intercom_app_id);
                    if (intercomApiKey != null && intercomAppId != null && !intercomApiKey.equals("") && !intercomAppId.equals("")) {
                        onlyOneRun = true;
                        Intercom.initialize(application, intercomApiKey, intercomAppId);
                    } else {
                        Log.w(TAG, "[init] apiKey or appId not set or empty");
                    }
                }
            }
        }
    }

    public static void updateUser(Context context, User user) {
        if (intercomActive) {
            AdSql adSql = new AdSql(context);
            adSql.open();
            // Ads are looked up by the id from Util.getUserId, not by the id of the user passed
            // in.
            ArrayList<Ad> adAllArrayList = adSql.getUserAds(Util.getUserId(context));
            adSql.close();
            int liveAds=0;
            int pausedAds=0;
            int numberViews=0;
            // The two counts are independent, so an ad that is both active and paused adds to
            // both. For example, ads (active, 10 views), (paused, 5 views) and (active, 0 views)
            // give live_ads 2, paused_ads 1 and number_views 15.
            for (Ad ad : adAllArrayList) {
                if (ad.getActive()) {
                    liveAds++;
                }
                if (ad.isPaused()) {
                    pausedAds++;
                }
                numberViews+=ad.getViews();
            }


            Map<String, Object> attributes = new HashMap<>();
            attributes.put("name", user.getName());
            attributes.put("dealer_name", user.getBusiness_name());
            attributes.put("email", user.getEmail());
            attributes.put("package", user.getBusiness_plan());
            attributes.put("live_ads", liveAds);
            attributes.put("paused_ads", pausedAds);
            attributes.put("number_views", numberViews);

            Intercom.client().updateUser(attributes);
        }
    }

    public static void loginUser(User user) {
        if (intercomActive) {

            Map<String, Object> attributes = new HashMap<>();
            attributes.put("name", user.getName());
            attributes.put("dealer_name", user.getBusiness_name());
            attributes.put("email", user.getEmail());
            attributes.put("package", user.getBusiness_plan());

            // The Intercom user id is the numeric id turned into a string, so 42 becomes "42"; the
            // same attributes as updateUser are sent, minus the ad counts.
            Intercom.client().registerIdentifiedUser(new Registration().withUserId(Integer.toString(user.getId())).withEmail(user.getEmail()).withUserAttributes(attributes));
        }
    }

    public static void logoutUser(){
        if (intercomActive) {
            Intercom.client().reset();
        }
    }

    public static void logGenericEvent(String event) {
        if (intercomActive) {
            Intercom.client().logEvent(replaceEventName(event));
        }
    }


    public static void logGenericAdEvent(Ad ad, String event) {
        if (intercomActive) {
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("ad_id", ad.getId());
            metaData.put("ad_ref", ad.getAdRef());
            Intercom.client().logEvent(replaceEventName(event), metaData);
        }
    }

    public static void logGenericLeadEvent(Lead lead, String event) {
        if (intercomActive) {
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("ad_id", lead.getAdId());
            metaData.put("lead_id", lead.getId());
            Intercom.client().logEvent(replaceEventName(event), metaData);
        }
    }

    /**
     * Lower-cases with the default locale, replaces only spaces and appends a suffix, so "Ad
     * Shared" becomes "ad_shared_app"; a null name throws NullPointerException.
     */
    private static String replaceEventName(String name) {
        return name.toLowerCase().replace(" ", "_") + "_app";
    }
}
