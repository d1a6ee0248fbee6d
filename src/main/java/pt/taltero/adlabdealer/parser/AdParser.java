/*
 * Turns server JSON responses into Ad objects. parseUserTopAds reads a short list from data.Ads
 * and tolerates a missing data object, a missing array and most missing fields. parseUserAds
 * checks error_code, then hands each element of data.AdRecord to parseAd. parseAd requires every
 * field and builds a full Ad, including its attributes and photos. Many numeric fields there
 * arrive as strings and go through Integer.parseInt, so a non-numeric value throws
 * NumberFormatException instead of JSONException.
 */
package pt.taltero.adlabdealer.parser;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_attr;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.utils.Util;

public class AdParser {
    private static final String TAG = "AdParser - ";

    /**
     * Returns an empty list when data or Ads is absent or empty; within an entry only ID and
     * CurrencySymbol are mandatory and throw if missing.
     */
    public static ArrayList<Ad> parseUserTopAds(JSONObject result) throws JSONException {
        ArrayList<Ad> ads = new ArrayList<>();

        JSONObject data = result.optJSONObject("data");
        if (data != null) {
            JSONArray jsonAds = data.optJSONArray("Ads");
            if (jsonAds != null && jsonAds.length() > 0) {

                for (int i = 0; i < jsonAds.length(); i++) {
                    JSONObject jsonAd = jsonAds.getJSONObject(i);

                    Ad ad = new Ad();
                    ad.setId(jsonAd.getInt("ID"));
                    ad.setTitle(jsonAd.optString("Title"));
                    ad.setPriceOriginal(jsonAd.optString("Price"));
                    ad.setPhoto(jsonAd.optString("Photo"));
                    // Top must equal exactly 1 to count; 0, any other number or an absent key
                    // gives false.
                    ad.setTopAd( (jsonAd.optInt("Top", 0) == 1) );
                    ad.setTopAdIncluded(jsonAd.optBoolean("TopIncluded", false));
                    ad.setCurrencySymbol(jsonAd.getString("CurrencySymbol"));

                    ads.add(ad);
                }
            }
        }

        return ads;
    }

    public static ArrayList<Ad> parseUserAds(JSONObject result) throws JSONException {
        ArrayList<Ad> ads;
        // Any non-zero error_code yields an empty list rather than an exception; a missing
        // error_code key still throws.
        if (result.getInt("error_code") != 0) {
            ads = new ArrayList<Ad>();
        } else {

            ads = new ArrayList<Ad>();

            // On success both data and AdRecord are required, and one malformed ad aborts the
            // whole list.
            JSONArray jsonAds = result.getJSONObject("data").getJSONArray("AdRecord");
            int size = jsonAds.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonAd = jsonAds.getJSONObject(i);
                ads.add(parseAd(jsonAd));
            }
        }
        return ads;
    }

    /**
     * Reads every key with getString or getInt, so any absent key throws JSONException and no
     * partial Ad is returned.
     */
    public static Ad parseAd(JSONObject jsonAd) throws JSONException {
        int id = Integer.parseInt(jsonAd.getString("ID"));
        String title = jsonAd.getString("Title");
        String adRef = jsonAd.getString("AdRef");
        String type = jsonAd.getString("Type");
        String category = jsonAd.getString("Category");
        String location = jsonAd.getString("Location");
        String photo = jsonAd.getString("Photo");
        String details = jsonAd.getString("Details");
        String priceOriginal = jsonAd.getString("PriceOriginal");
        String priceEuros = jsonAd.getString("PriceEuros");
        String currency = jsonAd.getString("Currency");
        Date startDate = Util.stringToDate(jsonAd.getString("StartDate"));
        Date endDate = Util.stringToDate(jsonAd.getString("EndDate"));
        Date lastEdited = Util.stringToDate(jsonAd.getString("LastEdited"));
        boolean active;
        // Only the value 1 means active; for example 0 or 2 both give false.
        if (1 == jsonAd.getInt("Active")) {
            active = true;
        } else {
            active = false;
        }
        boolean user_active;
        if (1 == jsonAd.getInt("UserActive")) {
            user_active = true;
        } else {
            user_active = false;
        }
        int type_id = Integer.parseInt(jsonAd.getString("TypeID"));
        int cat_id = Integer.parseInt(jsonAd.getString("CategoryID"));
        int nviews = Integer.parseInt(jsonAd.getString("NViews"));
        int nphotos = Integer.parseInt(jsonAd.getString("NPhotos"));
        int nleads = Integer.parseInt(jsonAd.getString("NLeads"));

        // Each DataFields entry needs key, label, value and friendly_value; the first two Ad_attr
        // constructor arguments are fixed at -1.
        JSONArray adattrs = jsonAd.getJSONArray("DataFields");
        int attrs_size = adattrs.length();
        ArrayList<Ad_attr> attrs = new ArrayList<>();
        for (int j = 0; j < attrs_size; j++) {
            JSONObject adattr_json = adattrs.getJSONObject(j);
            attrs.add(new Ad_attr(-1, -1, adattr_json.getString("key"),
                    adattr_json.getString("label"), adattr_json.getString("value"),
                    adattr_json.getString("friendly_value")
            ));
        }

        // The local edit time starts equal to the server's LastEdited, and the edited flag starts
        // false.
        Date lastEditedLocal = lastEdited;
        boolean edited = false;
        String CurrencySymbol = jsonAd.getString("CurrencySymbol");
        String SearchString = jsonAd.getString("SearchString");
        int reviews = Integer.parseInt(jsonAd.getString("Reviews"));
        int views = Integer.parseInt(jsonAd.getString("Views"));
        int views_week = Integer.parseInt(jsonAd.getString("ViewsWeek"));
        int views_map = Integer.parseInt(jsonAd.getString("ViewsMap"));
        int contacts = Integer.parseInt(jsonAd.getString("Contacts"));
        int displays = Integer.parseInt(jsonAd.getString("Displays"));
        int displaysHL = Integer.parseInt(jsonAd.getString("DisplaysHL"));
        int displaysHP = Integer.parseInt(jsonAd.getString("DisplaysHP"));
        int DisplaysHPPremium = Integer.parseInt(jsonAd.getString("DisplaysHPPremium"));
        int views_photo = Integer.parseInt(jsonAd.getString("ViewsPhoto"));
        int url_click = Integer.parseInt(jsonAd.getString("URLClick"));
        int print_click = Integer.parseInt(jsonAd.getString("PrintClick"));
        int print_phone = Integer.parseInt(jsonAd.getString("PrintPhone"));
        int print_mobile = Integer.parseInt(jsonAd.getString("PrintMobile"));
        int likes = Integer.parseInt(jsonAd.getString("Likes"));
        int performance = Integer.parseInt(jsonAd.getString("Performance"));
        int days_running = Integer.parseInt(jsonAd.getString("DaysRunning"));
        int score = Integer.parseInt(jsonAd.getString("Score"));
        int page = 0;


        // The arguments are positional and many share the type int or boolean, so their order must
        // match the Ad constructor exactly; swapping two counts would still compile. The -1 after
        // nleads and the closing false, true, false, 0, 0, 0 are the same for every parsed ad.
        Ad ad = new Ad(id, title, adRef, type, category,
                location, photo, details, priceOriginal, priceEuros,
                currency, startDate, endDate, lastEdited, active, user_active,
                type_id, cat_id, nviews, nphotos, nleads,
                -1, CurrencySymbol, lastEditedLocal, edited,
                SearchString, reviews, views, views_week, views_map,
                contacts, displays, displaysHL, displaysHP, DisplaysHPPremium,
                views_photo, url_click, print_click, print_phone, print_mobile,
                likes, performance, days_running, score, page, false, true,
                false, 0, 0,0
        );
        // Attributes and photos are set after construction, not passed to the constructor.
        ad.setAttrs(attrs);


        JSONArray pics_json = jsonAd.getJSONArray("AllPhotos");
        ArrayList<Ad_photo> pics = new ArrayList<Ad_photo>();
        for (int j = 0; j < pics_json.length(); j++) {
            JSONObject picj = pics_json.getJSONObject(j);
            // Each photo is tied to this ad's id, and main == 1 marks it as the main photo; the
            // server id is passed as the sixth argument.
            pics.add(new Ad_photo(-1, id, picj.getString("big_path"), "", (picj.getInt("main") == 1), picj.getInt("id"), false));
        }
        ad.setPics(pics);


        return ad;
    }

}
