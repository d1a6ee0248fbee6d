/*
 * Downloads one image to a file in the app's storage and reports the outcome through an
 * IDownloadImg handler. run calls onDownloadStart first and then one of two callbacks.
 * onDownloadedData receives the local path, or an empty string for an empty URL; onDownloadError
 * is called when download_img yields null. download_img is static, so the user image download can
 * call it without a handler.
 */
package pt.taltero.adlabdealer.sync;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import pt.taltero.lib.util.Log;

public class DownloadImgRunnable implements Runnable {
    private IDownloadImg handler;
    private String URL;
    private String localURL;
    int index;
    int task_id;
    Context c;


    DownloadImgRunnable(String URL, String localURL, int task_id, int index, IDownloadImg h, Context c) {
        this.URL = URL;
        this.localURL = localURL;
        this.task_id = task_id;
        this.handler = h;
        this.index = index;
        this.c = c;
    }


    @Override
    public void run() {
        handler.onDownloadStart(task_id);

        Log.i("URL: " + URL);

        // An empty URL is reported as success with an empty path, and no download is tried.
        if (URL.equals("")) {
            handler.onDownloadedData(task_id, index, "");
        } else {

            String result = download_img(URL, localURL,this.c);

            if (result == null) {
                handler.onDownloadError(task_id, new Exception("Error"));
            } else
                handler.onDownloadedData(task_id, index, result);

        }

    }

    /**
     * Returns the full path of the saved file, or null on a malformed URL or any I/O failure. The
     * file goes under a dealerapp folder in the first available of the external cache, external
     * files or internal files directory. With root /r and filename a.jpg, the result is
     * /r/dealerapp/a.jpg. An existing file of that name is overwritten.
     */
    public static String download_img(String URL_IMG, String filename, Context c) {

        try {

            String root;

            if (c.getExternalCacheDir() != null) {
                root = c.getExternalCacheDir().toString();
            } else if (c.getExternalFilesDir(null) != null) {
                root = c.getExternalFilesDir(null).toString();
            } else
                root = c.getFilesDir().toString();

            String app_dir_name = "/dealerapp";

            String path = root + app_dir_name + '/';

            File file = new File(path);
            // If mkdirs fails, opening the output stream below throws and the method returns null.
            if (!file.exists()) {
                file.mkdirs();
            }

            URL url = new URL(URL_IMG);
            URLConnection conection = url.openConnection();
            conection.connect();
            conection.getContentLength();
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(path + filename)) {

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
            }

            File ft = new File(path + filename);

            if (ft.exists()) {
                return path + filename;

            } else
                return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i("MalformedURLException");

        } catch (IOException e) {
            Log.i("MalformedURLException");
            e.printStackTrace();

        }

        return null;
    }


    public interface IDownloadImg {

        void onDownloadError(int task_id, Throwable throwable);

        void onDownloadedData(int task_id, int index, String data);

        void onDownloadStart(int task_id);
    }

}
