/*
 * Groups static helpers for UK-locale date formatting, pipe-joined string lists, bitmap
 * downscaling and Base64 encoding, analytics hits, dialogs, and network and telephony checks. Many
 * of them share one SharedPreferences file, "pt.taltero.adlabdealer". save_update_ads_date writes
 * a timestamp with FORMAT, and get_update_ads_date and get_last_sync_string_date parse it back
 * with the same pattern. logout reads the stored user id before blanking the session keys. It then
 * erases the local ad, lead and user tables, clears crash-report identity, unregisters push, stops
 * the sync cron and returns to MainActivity.
 */
package pt.taltero.adlabdealer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.AdlabDealerConfig;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.SyncCron;
import pt.taltero.adlabdealer.activities.MainActivity;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.AdSql;
import pt.taltero.adlabdealer.sqlite.FormulaTypeSql;
import pt.taltero.adlabdealer.sqlite.LeadSql;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public final class Util {

    /**
     * dateToString and stringToDate both use this pattern, so stored timestamps round-trip at
     * one-second precision; the fixed locale keeps the text the same whatever the device locale
     * is.
     */
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.UK);
    public static final SimpleDateFormat FORMAT_NO_HOUR = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.UK);
    public static final SimpleDateFormat FORMAT_NO_HOUR_NO_DAY = new SimpleDateFormat(
            "yyyy-MM", Locale.UK);

    /**
     * Text that fails to parse gives the current time instead of an exception, so a bad stored
     * value reads as "now". DateFormat.parse also ignores any trailing text after a valid prefix.
     */
    public static final Date stringToDate(String date) {
        Date d;
        try {
            d = FORMAT.parse(date);
        } catch (ParseException e) {
            d = new Date(); // get Now
        }
        return d;
    }

    /**
     * Parses a date only, so the time part becomes midnight in the default time zone; unparseable
     * text also falls back to now.
     */
    public static final Date stringToDateNoHour(String date) {
        Date d;
        try {
            d = FORMAT_NO_HOUR.parse(date);
        } catch (ParseException e) {
            d = new Date(); // get Now
        }
        return d;
    }

    /**
     * A null date gives a fixed message rather than a formatted date; passing that text to
     * stringToDate would yield the current time.
     */
    public static final String dateToString(Date date) {
        return date == null ? "data veio a null" : FORMAT.format(date);
    }

    public static final String dateToStringNoHour(Date date) {
        return date == null ? "data veio a null" : FORMAT_NO_HOUR.format(date);
    }

    public static final String dateToStringNoHourNoDay(Date date) {
        return date == null ? "data veio a null" : FORMAT_NO_HOUR_NO_DAY.format(date);
    }

    /**
     * Any non-zero value, negatives included, counts as true.
     */
    public static boolean getBoolean(int value) {
        return value != 0;
    }

    /**
     * Joins with "|" and no escaping; for example, ["a","b"] gives "a|b" and an empty list gives
     * "". The index only decides whether a separator goes first.
     */
    public static String arrayToString(ArrayList<String> strings) {
        String joinedArray = "";
        int index = 0;
        for (String str : strings) {
            // Since we are appending a new value, add a separator if this is
            // not the first element:
            joinedArray += (index == 0) ? "" : "|";
            joinedArray += str;
            index++;
        }
        return joinedArray;
    }

    /**
     * This is not an exact inverse of arrayToString. "" comes back as one empty element, and
     * String.split drops trailing empties, so "a|" gives ["a"]. Items that contained "|" come back
     * split apart. The copy into a new ArrayList makes the result resizable.
     */
    public static ArrayList<String> stringToArray(String text) {
        String[] arr = splitByPipe(text);
        return new ArrayList<String>(Arrays.asList(arr));
    }

    public static void closeKeyboard(Context context, IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, fills outWidth and outHeight without
     * allocating pixels. The second pass decodes using the chosen sample size.
     */
    public static Bitmap ShrinkBitmap(String file, int width, int height) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file, bmpFactoryOptions);

        // Each ratio is rounded up, and the larger one becomes the sample size so that both sides
        // fit. For example, 4000x3000 into 800x500 gives a width ratio of 5 and a height ratio of
        // 6, so the sample size is 6. The decoder may round the sample size down to a power of
        // two, so the result can exceed the target.
        int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight
                / (float) height);
        int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth
                / (float) width);

        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;
            }
        }
        // Must be reset before the second pass, or decodeFile would again return only bounds and
        // no bitmap.
        bmpFactoryOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file, bmpFactoryOptions);
    }

    /**
     * Returns false when there is no active network, and also when one exists but is not
     * connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String[] splitByPipe(String text) {
        // split takes a regex, so the pipe is escaped; a bare "|" would match the empty string and
        // split between every character.
        return text.split("\\|");
    }

    public static void setActionBarMain(AppCompatActivity act) {
        act.getSupportActionBar().setBackgroundDrawable(
                act.getResources().getDrawable(R.drawable.action_bar_background_paa));
    }

    public static void setActionBarDash(AppCompatActivity act) {
        act.getSupportActionBar().setBackgroundDrawable(
                act.getResources().getDrawable(R.color.transparent));
    }

    public static ArrayList<String> getStringsInsideBrackets(String s) {
        ArrayList<String> ret = new ArrayList<String>();

        // The non-greedy group stops at the first closing brace: "Hi {name}, {id}" gives [name,
        // id], and "{a{b}}" gives "a{b".
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(s);
        while (matcher.find())
            ret.add(matcher.group(1));

        return ret;
    }

    /**
     * Decodes at full size, caps the longest side at 1000 px while keeping the aspect ratio, and
     * encodes as quality-100 JPEG. Base64.DEFAULT inserts line breaks in the output.
     */
    public static String img_to_base64(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);

        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > 1000 || height > 1000) {
            // resize
            float scaledRatio;
            float widthRatio = width/1000f;
            float heightRatio = height/1000f;

            // The larger ratio wins so the longest side lands on 1000: 3000x2000 gives ratios 3
            // and 2, scales by 3, and truncation yields 1000x666.
            if(widthRatio < heightRatio) {
                scaledRatio = heightRatio;
            } else {
                scaledRatio = widthRatio;
            }

            bm = Bitmap.createScaledBitmap(bm, (int) (width / scaledRatio), (int) (height / scaledRatio), true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static void sendAnalytic(AdlabApplication app, String screen_name){
        // A screen name set on the tracker stays on it, so later hits from this tracker, including
        // sendAnalyticAction events, carry it too.
        Tracker t = app.getTracker();
        // Set screen name.
        t.setScreenName(screen_name);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Google Analytics
     * */
    public static void sendAnalyticAction(AdlabApplication app, String category,
                                          String action,
                                          String label,
                                          int value){
        Tracker t = app.getTracker();
        /**google analytics*/
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Shows a dialog with a single Ok button that only dismisses it; showing it needs a context
     * that can host windows, such as an Activity.
     */
    public static void showInfoDialog(String text, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Initial sync counts as done once at least one formula row exists locally; the table is
     * opened and closed on every call.
     */
    public static boolean hasInitSync(Context context) {
        FormulaTypeSql fts = new FormulaTypeSql(context);
        fts.open();
        int i = fts.getNFormulas();
        fts.close();
        return i > 0;
    }

    /**
     * A phone counts as available only when the SIM is ready. ACTION_DIAL opens the dialer with
     * the stored number filled in but places no call. With no number stored, the URI is just
     * "tel:".
     */
    public static void callSupport(Activity a) {
        String m = a.getString(R.string.phone_not_av_error);
        if(!isTelephonyEnabled(a)) {
            Toast.makeText(a, m, Toast.LENGTH_LONG).show();
        } else {
            // get phone
            SharedPreferences prefs = a.getSharedPreferences(
                    "pt.taltero.adlabdealer", Context.MODE_PRIVATE);
            String phone = prefs.getString("pt.taltero.adlabdealer.sphone", "");
            String number = "tel:"+phone;
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
            a.startActivity(callIntent);
        }
    }

    public static boolean isTelephonyEnabled(Context context){
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState()== TelephonyManager.SIM_STATE_READY;
    }

    /**
     * commit writes synchronously. The value goes through dateToString so that get_update_ads_date
     * can parse it with the same pattern.
     */
    public static void save_update_ads_date(Context context) {
        Date date = new Date();
        SharedPreferences prefs = context.getSharedPreferences(
                "pt.taltero.adlabdealer",
                Context.MODE_PRIVATE);
        prefs.edit()
                .putString("pt.taltero.adlabdealer.useradsupdatedate",
                        dateToString(date)).commit();
    }


    /**
     * When nothing is stored, the default is the current time, so an app that never synced reports
     * "a moment ago".
     */
    public static Date get_update_ads_date(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences(
                "pt.taltero.adlabdealer",
                Context.MODE_PRIVATE);
        String dstring = prefs.getString(
                "pt.taltero.adlabdealer.useradsupdatedate",
                dateToString(new Date()));
        return stringToDate(dstring);
    }

    /**
     * How much ads per page?
     * @param context context
     * @return ads per page int
     */
    public static int get_ads_per_page(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "pt.taltero.adlabdealer",
                Context.MODE_PRIVATE);
        // Defaults to 10 when no value has been stored.
        return prefs.getInt("pt.taltero.adlabdealer.appage", 10);
    }

    /**
     * Picks the coarsest whole unit, with truncating integer division. For example, 90 min gives 0
     * days and 1 hour, so onehourago; 47 h gives 1 day, so onedayago. 45 s gives xsecondsago and 8
     * s gives amomentago. A timestamp in the future makes every count negative, which ends at
     * amomentago.
     */
    public static String get_last_sync_string_date(Activity context) {

        String msg;

        Date dbdate = get_update_ads_date(context);
        Date now = new Date();

        // One day is 86,400,000 ms, which fits in an int; the long difference is divided before
        // the cast.
        int days = (int) ((now.getTime() - dbdate.getTime()) / (1000 * 60 * 60 * 24));

        if (days == 1) {
            msg = context.getString(R.string.onedayago);
        } else if (days > 1) {
            msg = String.format(context.getString(R.string.xdaysago), days);
        } else {
            int hours = (int) ((now.getTime() - dbdate.getTime()) / (1000 * 60 * 60));
            if (hours == 1) {
                msg = context.getString(R.string.onehourago);
            } else if (hours > 1) {
                msg = String.format(context.getString(R.string.xhoursago), hours);
            } else {
                int minutes = (int) ((now.getTime() - dbdate.getTime()) / (1000 * 60));
                if (minutes == 1) {
                    msg = context.getString(R.string.oneminuteago);
                } else if (minutes > 1) {
                    msg = String.format(context.getString(R.string.xminutessago), minutes);
                } else {
                    int seconds = (int) ((now.getTime() - dbdate.getTime()) / 1000);

                    if (seconds > 10) {
                        msg = String.format(context.getString(R.string.xsecondsago), seconds);
                    } else {
                        msg = context.getString(R.string.amomentago);
                    }
                }
            }
        }

        return msg;
    }

    /**
     * Logout from the application
     *
     * @param context The Activity current context
     */
    public void logout(Activity context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "pt.taltero.adlabdealer", Context.MODE_PRIVATE);
        int uid = prefs
                .getInt("pt.taltero.adlabdealer.userid", -1);
        // -1 marks "no user". The user row is read here, before the tables are wiped below, so
        // logout tracking can still use it.
        if (uid != -1) {
            UserSql userHelper = new UserSql(context);
            userHelper.open();
            User u = userHelper.getUser(uid);
            userHelper.close();
            if (u != null && context != null) {
                /*Logout tracking*/
                AdlabDealerConfig.trackLogout(context, u);

                MVTracking.getInstance(context
                        .getApplicationContext())
                        .track_click(
                                context.getApplicationContext(),
                                Config.getMVTrackingUrl(),
                                25);
            }
        }
        // Each key is committed separately and synchronously. Values are blanked rather than
        // removed, so after logout getUserId returns -1, not its default of 0.
        prefs.edit()
                .putString("pt.taltero.adlabdealer.username", "")
                .commit();
        prefs.edit()
                .putString("pt.taltero.adlabdealer.password", "")
                .commit();
        prefs.edit().putInt("pt.taltero.adlabdealer.userid", -1)
                .commit();
        prefs.edit().putString("pt.taltero.adlabdealer.cookie", "")
                .commit();
        prefs.edit()
                .putString("pt.taltero.adlabdealer.paalastsyncbumpdate",
                        "").commit();
        prefs.edit().putLong(
                "pt.taltero.adlabdealer.lastlogintimestamp", 0).commit();

        // Erase ads database
        AdSql asql = new AdSql(context);
        // The ad, lead and user tables are each opened, emptied and closed in turn.
        asql.open();
        asql.delete_all_ads();
        asql.close();

        // Erase leads database
        LeadSql lsql = new LeadSql(context);
        lsql.open();
        lsql.deleteAllUserLeads();
        lsql.close();

        // Erase users history database
        UserSql usql = new UserSql(context);
        usql.open();
        usql.delete_allUsers();
        usql.close();

        // Clears the crash-report identity so later reports are not tied to the logged-out user.
        Crashlytics.setUserEmail(null);
        Crashlytics.setUserIdentifier(null);
        Crashlytics.setUserName(null);

        UtilIntercom.logoutUser();

        // unregister!
        if (context != null) {
            MVTracking
                    .getInstance(context
                            .getApplicationContext())
                    .unregister_push_notifications(context
                            .getApplicationContext(), Config
                            .getUnregisterPushUrl());
        }

        // stop cron
        SyncCron.getInstance().stopCron();

        Intent i = new Intent(context, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished instead of a new copy being stacked on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }


    /**
     * Treats the input as integer cents. With scents set, "12345" gives "123.45", and "%.2f"
     * follows the default locale, so the separator may be a comma. Otherwise, "12345" gives "123",
     * and "199" gives "1" because integer division truncates. Empty or non-integer input such as
     * "12.50" returns "". A null input fails at equals.
     */
    public static String format_price(String string_origininal_price, Context context) {
        String myreturn = "";
        if (!string_origininal_price.equals("")) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "pt.taltero.adlabdealer", Context.MODE_PRIVATE);
            boolean show_cents = prefs
                    .getBoolean("pt.taltero.adlabdealer.scents", false);
            try {
                int int_orig_price = Integer
                        .parseInt(string_origininal_price);
                if (show_cents) {
                    myreturn = String.format("%.2f", int_orig_price / 100.0f);
                } else {
                    myreturn = "" + (int_orig_price / 100);
                }
            } catch (NumberFormatException e) {
                // no price format! no number
            } catch (Exception e) {
            }
        }
        return myreturn;
    }

    public static int getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "pt.taltero.adlabdealer", Context.MODE_PRIVATE);
        // Defaults to 0 when the key was never written, whereas logout writes -1.
        return prefs.getInt("pt.taltero.adlabdealer.userid", 0);
    }

    /**
     * Any URL containing "http" is loaded as a remote image; any other non-empty value is treated
     * as a local file path. Otherwise the blank drawable is shown. fit() waits until the view has
     * been measured before loading.
     */
    public static void load_ad_image_into_view(Context context, ImageView view, String url){
        if (url.contains("http") ) {
            if (!url.equals("")) {
                PicassoBigCache.INSTANCE.getPicassoBigCache(context)
                        .load(url)
                        .placeholder(R.drawable.blankimg_640)
                        .fit().centerCrop()
                        .into(view);
            } else {
                PicassoBigCache.INSTANCE.getPicassoBigCache(context)
                        .load(R.drawable.blankimg_640)
                        .fit().centerCrop()
                        .into(view);
            }
        } else {
            if(!url.equals("")) {
                File f = new File(url);
                PicassoBigCache.INSTANCE.getPicassoBigCache(context)
                        .load(f)
                        .placeholder(R.drawable.blankimg_640)
                        .fit().centerCrop()
                        .into(view);
            } else {
                PicassoBigCache.INSTANCE.getPicassoBigCache(context)
                        .load(R.drawable.blankimg_640)
                        .fit().centerCrop()
                        .into(view);
            }
        }
    }
}
