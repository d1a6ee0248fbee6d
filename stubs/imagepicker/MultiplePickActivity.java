/*
 * Stand-in for the outside multiple-image picker that the ad form starts with the ACTION_MULTIPLE_PICK action
 * (PAAPicturesFragment), which no registry serves. It hands on to the platform's picker, copies each picked
 * image into a file of the app's cache and returns their paths in the string-array extra "all_path";
 * a cancelled pick returns RESULT_CANCELED.
 */
package imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiplePickActivity extends Activity {

    private static final int PICK_IMAGES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, PICK_IMAGES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Uri> picked = new ArrayList<Uri>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    picked.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        ArrayList<String> paths = new ArrayList<String>();
        for (Uri uri : picked) {
            try {
                paths.add(copyToCache(uri));
            } catch (IOException e) {
                Log.w("MultiplePickActivity", "picked image not copied: " + uri, e);
            }
        }
        if (paths.isEmpty())
            setResult(RESULT_CANCELED);
        else
            setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[paths.size()])));
        finish();
    }

    /** Copies one picked image into a new file of the app's cache and returns its path. */
    private String copyToCache(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("no stream");
        File file = File.createTempFile("picked", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
        return file.getAbsolutePath();
    }
}
