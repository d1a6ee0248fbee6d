package pt.taltero.adlabdealer.sync;

import android.content.Context;

import pt.taltero.adlabdealer.models.User;
import pt.taltero.adlabdealer.sqlite.UserSql;
import pt.taltero.lib.util.Log;

/**
 * This class represents a runnable that downloads an user_image and stores
 * it in the device. After that load the internal image path in the user
 * object and cache it.
 *
 */
public class DownloadUserImgRunnable implements Runnable {

    /**
     * image_url must not be null, because it is compared with "" before anything else.
     */
    User u;
    Context c;

    public DownloadUserImgRunnable(User u, Context c) {
        this.u = u;
        this.c = c;
    }

    @Override
    public void run() {
        Log.i("init download user img");

        // Users without an image URL are left unchanged.
        if (u.getImage_url().equals("")) {
            return;
        } else {
            String result = DownloadImgRunnable.download_img(u.getImage_url(),
                    u.createPicturePathAndName(), c);

            if (result == null) {
                Log.i("img_null, return");
                return;
            }
            else {
                Log.i("img ok, update");
                // On success image_url is replaced by the local file path, and the whole user row
                // is written again.
                u.setImage_url(result);
                UserSql userHelper = new UserSql(c);
                userHelper.open();
                u = userHelper.createUserIfDoentExists(u);
                userHelper.close();

            }

        }
    }


}
