/*
 * Builds the addresses of remote API calls. Each one joins a base URL, an action path segment, the
 * app key segment and per-call path pairs such as the session cookie or ad id. setConfig fills the
 * three static strings from string and boolean resources and must run before any getter. Until
 * then base_url and app_key are null, and concatenation would produce addresses starting with the
 * text null. Getters only build strings and none of them sends a request.
 */
package pt.taltero.adlabdealer.apiconfig;

import android.content.Context;
import android.content.SharedPreferences;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilString;

public class Config {

    /** GENERAL DEFAULT VARIABLES **/
    private static final String login_action = "authUser/";
    private static final String register_action = "userBizCreate/";
    private static final String activate_trial_action = "userBizFreeTrial/";
    private static final String mv_track = "trackMultipleUserActions/";
    private static final String cookie_valid ="DACookieIsValid/";



    // urls
    private static final String get_ads_action           = "getUserAds2/";
    private static final String get_paa_cat              = "getPAAStep1_v2/";
    private static final String get_paa_groups_and_fields= "getPAAForms/";
    private static final String get_paa_cities           = "getPAACities/";
    private static final String get_paa_seq              = "getPAASequence/";
    private static final String get_user_pause_ad        = "userAdPause/";
    private static final String get_user_resume_ad       = "userAdStart/";
    private static final String get_bump_ad              = "userAdBump/";
    private static final String post_ad                  = "userAdInsert/";
    private static final String edit_ad                  = "userAdEdit/";
    private static final String mark_lead_read           = "userAdLeadRead/";
    private static final String lead_reply               = "userAdLeadReply/";
    private static final String lead_delete              = "userAdLeadDelete/";
    private static final String get_delete_ad            = "userAdDelete/";
    private static final String get_bump_ads             = "getUserAdsPages/";
    private static final String get_user_leads           = "getUserLeads/";
    private static final String get_dashboard            = "getDADashboard/";
    private static final String get_init_data            = "getDAInitData/";
    private static final String get_url_push             = "trackRegisterUser/";
    private static final String get_url_multipleuseractions =  "trackMultipleUserActions/";
    private static final String get_url_setuid           = "setUserId/";
    private static final String get_callback_pushn       = "updateDeviceTokenMethod/";
    private static final String ad_detail                = "getUserAd/";
    private static final String upload_photo             = "uploadPhoto/";

    /** GET TASKS STATICS **/
    public static final int TASK_LOGIN      = 100;
    public static final int TASK_ADS        = 101;
    public static final int TASK_PAACATEGORY= 102;
    public static final int TASK_PAUSE      = 103;
    public static final int TASK_RESUME     = 104;
    public static final int TASK_DELETE_AD  = 105;
    public static final int TASK_REPLY_LEAD = 106;
    public static final int TASK_DELETE_LEAD= 107;

   

    /** MAIN HTTP VARIABLES **/
    private static String base_url;
    /**
     * Holds AppKey/ followed by the key resource, so every address carries the key as a path pair.
     */
    private static String app_key;
    private static String language;




    /** SET LAYER VARIABLES **/

    public static void setConfig(Context context){
        // language is read first because it may become part of base_url below.
        language = context.getString(R.string.language);
        base_url = context.getString(R.string.base_url);

        // Example: with base_url resource B, language L and multilanguage on, the result is B,
        // then L, then a slash, then the api_version resource. With it off, the result is just B
        // followed by api_version.
        if (context.getResources().getBoolean(R.bool.multilanguage_active)) {
            base_url = base_url + language +"/";
        } 
        base_url = base_url + context.getString(R.string.api_version);

        app_key = "AppKey/" + context.getString(R.string.app_key);

        Log.i("base url initial: " + context.getString(R.string.base_url));
        Log.i("base url final: " + base_url);

    }


    /**
     * Register takes no cookie; getActivateTrialUrl adds one as an AppCookie pair after the key.
     */
    public static String getRegisterUrl(){
        return base_url + register_action + app_key;
    }

    public static String getActivateTrialUrl(String cookie){
        return base_url + activate_trial_action +  app_key + "/AppCookie/"+ cookie;
    }
    /** The username and password go in the POST form body, never in the address. */
    public static String getLoginUrl(){
        return base_url + login_action
                + app_key;


    }
    /**
     * The PerPage value is fixed in the path; this method takes no paging argument.
     */
    public static String getUserAdsUrl(String cookie){
        return base_url + get_ads_action
                + app_key
                + "/AppCookie/" + cookie
                + "/PerPage/999999";
    }

    public static String getTrackingUrl(String reg_id){
        return base_url + mv_track + app_key
                + "/reg_id/" + reg_id;
    }

    // dealer app

    public static String getPPACategoryUrl(){
        return base_url + get_paa_cat + app_key
                + "/All/1";
    }

    public static String getPPASequenceUrl(){
        return base_url + get_paa_seq + app_key;
    }

    public static String getPPAGroupsAndFormsUrl(){
        return base_url + get_paa_groups_and_fields + app_key;
    }

    public static String getPPACitiesUrl(){
        return base_url + get_paa_cities + app_key;
    }

     public static String getPhotoUploadUrl(){
        // Unlike the other cookie-based getters, this one reads the cookie itself from the app's
        // private preferences. It uses the application context, so callers need not pass a
        // Context.
        Context a = AdlabApplication.getAppContext();
        SharedPreferences pref = a.getSharedPreferences("pt.taltero.adlabdealer", Context.MODE_PRIVATE);

        // If no cookie has been stored, the default is used and the address ends with /AppCookie/.
        String cookie = pref.getString("pt.taltero.adlabdealer.cookie", "");
        return base_url + upload_photo + app_key
                + "/AppCookie/" + cookie;
     }

    public static String getUserResumeAdUrl(int ad_id, String cookie){
        return base_url + get_user_resume_ad
                + app_key
                + "/AppCookie/" + cookie + "/AdId/" + ad_id;
    }

    public static String getUserPauseAdUrl(int ad_id, String cookie){
        return base_url + get_user_pause_ad
                + app_key
                + "/AppCookie/" + cookie + "/AdId/" + ad_id;
    }

    public static String getDeleteAdUrl(int ad_id, String cookie){
        return base_url + get_delete_ad
                + app_key
                + "/AppCookie/" + cookie + "/AdId/" + ad_id;
    }

    public static String getUserLeadssUrl(String cookie){
        return base_url + get_user_leads + app_key
                + "/AppCookie/" + cookie;
    }

    public static String getDashboardUrlUrl(String cookie){
        return base_url + get_dashboard + app_key
                + "/AppCookie/" + cookie;
    }

    public static String getInitDataUrl(){
        return base_url + get_init_data + app_key;
    }

    public static String getCookieIsValidUrl(String cookie){
        return base_url + cookie_valid + app_key
                + "/AppCookie/" + cookie ;
    }

    public static String getRegisterForPushUrl(){
        return base_url + get_url_push + app_key;
    }

    public static String getMVTrackingUrl(){
        return base_url + get_url_multipleuseractions + app_key ;
    }

    public static String getRegisterForPushSetUIDUrl(){
        return base_url + get_url_setuid + app_key ;
    }

    public static String getUnregisterPushUrl(){
        return base_url + get_callback_pushn +  app_key;
    }

    /**
     * Same address as getInitDataUrl() but passed through escape.
     */
    public static String getInitDataUrl(Context c){
        String url = base_url + get_init_data + app_key;
        return escape(url);
    }


    /**
     * The registered segment takes 1 here, 2 with app_version and 3 with os_version, each followed
     * by the reg_id pair.
     */
    public static String getInitDataUrlRegistered(String reg_id){
        return base_url + get_init_data + app_key + "/registered/1/reg_id/"  + reg_id;
    }

    /**
     * Example: registerId R and appVersion V give base_url, getDAInitData/, app_key, then
     * /registered/2/reg_id/R/app_version/V, and the whole string is escaped.
     */
    public static String getInitDataUrlAppVersion(String registerId, String appVersion){
        String url = base_url + get_init_data + app_key + "/registered/2/reg_id/"+ registerId + "/app_version/" +appVersion ;
        return escape(url);
    }


    public static String getInitDataUrlOSVersion(String registerId, String osVersion){
        String url = base_url + get_init_data + app_key + "/registered/3/reg_id/"+ registerId + "/os_version/" +osVersion ;
        return escape(url);
    }


    public static String getBumpAd(String cookie, int ad_id) {
        return base_url + get_bump_ad + app_key + "/AppCookie/" + cookie + "/AdId/" + ad_id;
    }
    public static String getBumpAds(String cookie) {
        return base_url + get_bump_ads + app_key + "/AppCookie/" + cookie;
    }


    public static String getUserTopAds(String cookie) {
        return base_url + "getUserTopAds/" + app_key + "/AppCookie/" + cookie;
    }

    /**
     * isTopAd is sent as 1 for true and 0 for false in the TopAd segment.
     */
    public static String getUpdateUserTopAd(String cookie, int adID, boolean isTopAd) {
        return base_url + "updateUserTopAd/" + app_key + "/AppCookie/" + cookie + "/AdId/" + adID + "/TopAd/" + ((isTopAd) ? 1 : 0);
    }

    public static String getPostAd(String cookie){
        return base_url + post_ad + app_key
                + "/AppCookie/" + cookie;
    }

    /**
     * This action and getAdDetail spell the ad segment AdID, while pause, resume, delete and bump
     * use AdId; keep each spelling as it is when editing.
     */
    public static String getEditAd(String cookie, int ad_id){
        return base_url + edit_ad + app_key +
                "/AppCookie/" + cookie +
                "/AdID/" + ad_id;
    }

    /**
     * Lead addresses identify the lead by email and ad id together; the values are inserted as
     * given, without passing through escape.
     */
    public static String getMarkLeadRead(String email, String cookie, int ad_id){
        return base_url + mark_lead_read + app_key
                + "/AppCookie/" + cookie
                + "/email/" + email
                + "/ad_id/" + ad_id;
    }

    public static String getReplyLead(String email, String cookie, int ad_id){
        return base_url + lead_reply + app_key
                + "/AppCookie/" + cookie
                + "/email/" + email
                + "/ad_id/" + ad_id;
    }

    public static String getDeleteLead(String email, String cookie, int ad_id){
        return base_url + lead_delete + app_key
                + "/AppCookie/" + cookie
                + "/email/" + email
                + "/ad_id/" + ad_id;
    }

    public static String getAdDetail(String cookie, int ad_id){
        return base_url + ad_detail + app_key
                + "/AppCookie/"+ cookie + "/AdID/" + ad_id;
    }

    /**
     * Only the three init-data variants that take a Context, app version or OS version come
     * through here, and the whole address is handed to UtilString.escape.
     */
    private static String escape(String urlToEncode){
        return UtilString.escape(urlToEncode);
    }



}
