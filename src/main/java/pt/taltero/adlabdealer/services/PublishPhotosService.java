/*
 * Uploads queued ad photos to the server one at a time. Each onHandleIntent call runs
 * uploadNextPhoto, which takes the next photo to sync from AdPicsSql together with its ad. It
 * sends the photo through Requests.requestUploadPhoto using the ad's server id and stores the
 * outcome. A success updates or deletes the local photo and may set the ad's main picture, while a
 * failure or exception increments the photo's sync error count. The method then calls itself for
 * the next photo and stops the service once none is left.
 */
package pt.taltero.adlabdealer.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONObject;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.models.Ad;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.network.Requests;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.sqlite.AdSql;

public class PublishPhotosService extends IntentService {
    private static final String TAG = "PublishPhotosService";
    /**
     * Counts upload rounds over the life of this instance and is used only in the log.
     */
    private int attempts = 0;


    public PublishPhotosService() {
        super("PublishPhotosService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        uploadNextPhoto();
    }

    private void uploadNextPhoto() {
        Log.d(TAG, "uploadNextPhoto: Start");

        Ad_photo adPhoto;
        Ad ad = null;
        AdPicsSql psql = new AdPicsSql(getApplicationContext());
        psql.open();
        adPhoto = psql.getNextPhotoToSync();
        if (adPhoto != null) {
            // The photo's ad_id is passed as the local internal id of its ad.
            ad = psql.getAdByInternalID(adPhoto.getAd_id());
        }
        psql.close();

        attempts++;
        if (adPhoto != null) {
            Log.d(TAG, "uploadNextPhoto: " + attempts + " / ID: " + adPhoto.getId());

            try {
                // If the ad was not found, ad.getId() throws inside this try, and the photo gets a
                // sync error like any failed upload.
                String html = Requests.requestUploadPhoto(ad.getId(), adPhoto);
                Log.d(TAG, "uploadNextPhoto: " + html);

                JSONObject json = new JSONObject(html);
                if (json.getInt("error_code") == 0) {
                    JSONObject jsonPhoto = json.getJSONObject("data").optJSONObject("photo");
                    // A success without a photo object deletes a photo marked deleted and marks
                    // any other photo as synced.
                    if (jsonPhoto == null) {
                        psql.open();
                        if (adPhoto.isDeleted()) {
                            psql.deletePic(adPhoto);
                        } else {
                            psql.updatePhotoStatus(adPhoto.getId(), Ad_photo.STATUS_UPLOADED);
                        }
                        psql.close();
                    } else {
                        // The local path is cleared because the photo now lives at the server's
                        // big_path, and the server id is stored as its external id.
                        adPhoto.setLocal_path("");
                        adPhoto.setUrl(jsonPhoto.getString("big_path"));
                        adPhoto.setSyncStatus(Ad_photo.STATUS_UPLOADED);
                        adPhoto.setExternal_id(jsonPhoto.getInt("id"));
                        psql.open();
                        psql.updatePhoto(adPhoto);
                        psql.close();

                        // A main flag of 1 copies the same big_path onto the ad as its main
                        // picture; a missing flag counts as 0.
                        if (jsonPhoto.optInt("main", 0) == 1) {
                            String path = jsonPhoto.getString("big_path");
                            AdSql adSql = new AdSql(getApplicationContext());
                            adSql.open();
                            adSql.update_main_pic(ad, path);
                            adSql.close();
                        }
                    }
                } else {
                    AdPicsSql apicsql = new AdPicsSql(AdlabApplication.getAppContext());
                    apicsql.open();
                    // The error count comes from the photo read at the start of this round and is
                    // written back plus one.
                    apicsql.updateNSyncError(adPhoto.getId(), adPhoto.getnSyncErrors()+1);
                    apicsql.close();
                }
            } catch (Exception ex){
                Log.e(TAG, "uploadNextPhoto: " + ex.getMessage(), ex);
                AdPicsSql apicsql = new AdPicsSql(AdlabApplication.getAppContext());
                apicsql.open();
                apicsql.updateNSyncError(adPhoto.getId(), adPhoto.getnSyncErrors()+1);
                apicsql.close();
            }

            // Moves on to the next photo however this one ended. Each round fetches afresh, so the
            // order is whatever getNextPhotoToSync returns.
            uploadNextPhoto();
        } else {
            Log.d(TAG, "uploadNextPhoto: Nothing to upload");
            stopSelf();
        }
    }
}
