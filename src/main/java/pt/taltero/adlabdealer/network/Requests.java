/*
 * Posts ad photo data as JSON to the photo upload URL over OkHttp and returns the raw response
 * text. requestUploadPhoto builds an object of the form {"image": {...}}. It names an existing
 * photo by its external id, or embeds a new photo as base64 read from its local path. The ad id
 * and the main and deleted flags go in both cases. The call is synchronous and blocks the calling
 * thread until the whole body has been read.
 */
package pt.taltero.adlabdealer.network;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.utils.Util;

//API CALLS
public class Requests {

    private static final String TAG = "Requests";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final int ERROR_CODE_DEFAULT = -10000;

    /**
     * Builds a fresh client on every call, so no connection pool is shared between requests; reads
     * may take up to 120 s.
     */
    private static OkHttpClient defaultHTTPGetClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Allows 120 s for writing as well as reading, because an upload body can carry a whole base64
     * image.
     */
    private static OkHttpClient defaultHTTPPostClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    //upload a new photo of an ad, or update an existing one by its external id
    public static String requestUploadPhoto(int adID, Ad_photo photo) throws IOException, JSONException
    {
        OkHttpClient client = defaultHTTPPostClient();

        JSONObject requestJson = new JSONObject();
        try {

            JSONObject jsonPhoto = new JSONObject();
            // An external id of -1 marks a photo not yet on the server; only that case reads and
            // encodes the image file.
            if (photo.getExternal_id() != -1) {
                jsonPhoto.put("id", photo.getExternal_id());
            } else {
                //new photo
                jsonPhoto.put("data", Util.img_to_base64(photo.getLocal_path()));
            }
            jsonPhoto.put("ad_id", adID);
            // The flags go as the strings "1" and "0", not as JSON booleans.
            jsonPhoto.put("main", photo.isMain_photo() ? "1" : "0");
            jsonPhoto.put("deleted", photo.isDeleted() ? "1" : "0");

            requestJson.put("image", jsonPhoto);
        } catch (JSONException e) {
            Log.e(TAG, "requestUploadPhoto: " + e.getLocalizedMessage(), e);
            Crashlytics.logException(e);
        }

        RequestBody body = RequestBody.create(JSON, requestJson.toString());
        //build the request
        Request request = new Request.Builder()
                .url(Config.getPhotoUploadUrl())
                .post(body)
                .build();

        // IOException from the network propagates to the caller; the body text is returned for any
        // HTTP status.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }


}
