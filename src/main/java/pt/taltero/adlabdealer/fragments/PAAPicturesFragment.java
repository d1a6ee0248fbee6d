/*
 * Manages the photo list of the ad being edited: it shows a grid or an empty-state prompt, adds
 * photos from a multi-pick gallery screen or from the camera, and lets the user mark one photo as
 * main or delete it. The list comes from PaaActivity.getPics() and is changed in place, so the
 * activity and the grid adapter work on the same list. Each added photo is written to the local
 * SQLite table through AdPicsSql with sync status 1. Every change also rewrites the field's
 * photo-count text in the activity.
 */
package pt.taltero.adlabdealer.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.taltero.adlabdealer.AdlabApplication;
import pt.taltero.adlabdealer.R;
import pt.taltero.adlabdealer.activities.PaaActivity;
import pt.taltero.adlabdealer.adapters.PaaPictureAdapter;
import pt.taltero.adlabdealer.apiconfig.Config;
import pt.taltero.adlabdealer.models.Ad_photo;
import pt.taltero.adlabdealer.sqlite.AdPicsSql;
import pt.taltero.adlabdealer.utils.Util;
import pt.taltero.adlabdealer.utils.UtilIntercom;
import pt.taltero.lib.interfaces.ResumableFragment;
import pt.taltero.lib.util.Log;
import pt.taltero.mvtracking.MVTrackingOLD.MVTracking;

public class PAAPicturesFragment extends Fragment  implements ResumableFragment {
    /**
     * Labels for the add dialog and the per-photo dialog; they are static, so they are refilled
     * from resources in each onCreateView before any dialog reads them.
     */
    private static CharSequence[] options;
    private static CharSequence[] options_elem;
    /**
     * Path of the photo being captured; createImageFile sets it before the camera starts and
     * onActivityResult reads it back, so those two calls must stay in that order.
     */
    private String mCurrentPhotoPath = "";
    /**
     * These request codes let onActivityResult tell the gallery result apart from the camera
     * result.
     */
    private final int RESULT_LOAD_IMAGE = 200;
    private final int REQUEST_TAKE_PHOTO = 2;
    /**
     * The same list the parent activity holds; a photo added while the list is empty becomes the
     * main photo.
     */
    ArrayList<Ad_photo> pics;
    GridView pic_grid;
    ImageView no_pic_img;
    TextView no_pic_text;
    PaaActivity parent_activity;
    PaaPictureAdapter pic_adapter;
    /**
     * Field key whose display text updateFeedbackPics overwrites with the photo count.
     */
    String key = "";



    public static PAAPicturesFragment newInstance(String key) {
        PAAPicturesFragment f = new PAAPicturesFragment();
        Bundle args = new Bundle();
        args.putString("key", key);


        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Needed so onPrepareOptionsMenu runs and the add action appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paa_pictures, container, false);

        // Index order matters: addPictureDialog treats 0 as gallery and any other index as camera.
        options = new String[2];
        options[0] = getString(R.string.choose_gallery);
        options[1] = getString(R.string.take_photo);


        //for element on picture
        options_elem = new String[2];
        // Index 0 sets the main photo and any other index deletes, as picture_actions_dialog
        // expects.
        options_elem[0] = getString(R.string.set_main);
        options_elem[1] = getString(R.string.ddelete );

        Util.sendAnalytic((AdlabApplication) getActivity().getApplication(),"PAA Field Photo");
        MVTracking.getInstance(getActivity().getApplicationContext()).track_click(getActivity().getApplicationContext(), Config.getMVTrackingUrl() , 17);

        key  = getArguments().getString("key");
        parent_activity = (PaaActivity) getActivity();
        pics = parent_activity.getPics();
        pic_grid = (GridView) rootView.findViewById(R.id.photoGallery);
        no_pic_img = (ImageView) rootView.findViewById(R.id.no_pics_img);
        no_pic_text = (TextView) rootView.findViewById(R.id.no_pics_text);
        // Called before the adapter is set; an empty list shows the tappable placeholder image and
        // text instead of the grid.
        showGrid(pics.size()>0);

        pic_adapter = new PaaPictureAdapter(parent_activity,pics);
        pic_grid.setAdapter(pic_adapter);
        // Runs on every view creation, so the field text is rewritten from the current list size
        // even when nothing changed.
        updateFeedbackPics();


        pic_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    final int position, long id) {

                // The tapped position is captured so the chosen action targets that photo.
                picture_actions_dialog(position);
            }
        });

        no_pic_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the placeholder opens the same picker as the add menu action.
                addPictureDialog();

            }
        });

        no_pic_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPictureDialog();

            }
        });


        return rootView;
    }

    @Override
    public void onResumeFragment() {

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.i("create menu");
        // Clearing first removes the activity's own items, leaving only the pictures menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.paa_pictures_actions, menu);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.action_add:
                addPictureDialog();
                consumed = true;
                break;
            default:
                consumed =  super.onOptionsItemSelected(item);
        }

        return consumed;
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each returned path is added in order, so the first becomes main only when the list was
        // empty.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {

            // Each path from the picker's all_path extra is added in array order.
            String[] all_path = data.getStringArrayExtra("all_path");

            for (String string : all_path) {
                mCurrentPhotoPath = string;
                addPicture(mCurrentPhotoPath);

            }
            // Leaves this screen once the returned photos are stored.
            parent_activity.onBackPressed();

        }

        // The camera returns no path in data; the file location was already put in
        // mCurrentPhotoPath by createImageFile.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Log.i("path take: "+mCurrentPhotoPath);

            addPicture(mCurrentPhotoPath);
            parent_activity.onBackPressed();
        }

    }




    private void addPicture(String path) {
        AdPicsSql apicsql = new AdPicsSql(parent_activity);
        apicsql.open();
        boolean isMain ;
        // Main status comes from the list size alone, checked before this photo is added.
        if (pics.size() == 0)
            isMain = true;
        else
            isMain = false;

        // The id returned by createAdPic is kept on the in-memory Ad_photo so later status updates
        // reach the same row; sync status 1 is set both in the row and on the object.
        int int_id = apicsql.createAdPic(parent_activity.get_ad_id(),"",path,isMain,-1,false,1);
        Ad_photo _pic = new Ad_photo(int_id,parent_activity.get_ad_id(),"",path,isMain,-1,false);
        _pic.setSyncStatus(1);
        // The database is closed before the UI work; each method here opens its own AdPicsSql.
        apicsql.close();
        pics.add(_pic);
        showGrid(true);
        updateFeedbackPics();
        pic_adapter.notifyDataSetChanged();
        // Only the first photo pushes its path to the activity as the main photo.
        if (isMain)
        parent_activity.setMainPhoto(path);
        UtilIntercom.logGenericEvent("Added images");
    }


    private void addPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity);

        builder.setTitle(getString(R.string.pick_a_pic))
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) // gallery
                        {
                            // A custom action for the multi-pick screen; its result arrives under
                            // RESULT_LOAD_IMAGE with an all_path string array.
                            Intent i = new Intent("com.fridaymediagroup.adlabdealer.boatshop24dealer.luminous.ACTION_MULTIPLE_PICK");
                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        } else {//take photo
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Ensure that there's a camera activity to handle the intent
                            if (takePictureIntent.resolveActivity(parent_activity.getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = createImageFile();
                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // With EXTRA_OUTPUT the camera writes the full image to this
                                    // file instead of returning a thumbnail in the result intent.
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(photoFile));
                                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                                }
                            }

                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    @SuppressLint("SimpleDateFormat")
    private File createImageFile(){
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String app_dir_name = "/dealerapp";
        File image = null;
        File storageDir;
        String root = getActivity().getExternalCacheDir().toString();
        storageDir = new File(root + app_dir_name);
        // mkdirs returns false when the folder already exists, so its result is ignored and
        // createTempFile decides success.
        storageDir.mkdirs();

        try {
            image =  File.createTempFile(
                    timeStamp,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            // On failure image stays null, mCurrentPhotoPath keeps its old value, and the caller
            // does not launch the camera.
            e.printStackTrace();
        }
        if (image != null)
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }



    private void showGrid(boolean visible) {
        if (visible) {
            no_pic_img.setVisibility(View.GONE);
            no_pic_text.setVisibility(View.GONE);
            pic_grid.setVisibility(View.VISIBLE);
        }else
        {
            no_pic_img.setVisibility(View.VISIBLE);
            no_pic_text.setVisibility(View.VISIBLE);
            pic_grid.setVisibility(View.GONE);

        }
    }

    /**
     * The old and new main photos are both marked for sync, in the database and in memory, before
     * the main flag moves, because the first loop still needs the old flag to find the previous
     * main photo.
     */
    private void setMainPic(int index) {
        AdPicsSql apicsql = new AdPicsSql(parent_activity);
        apicsql.open();
        for (Ad_photo adPhoto : pics) {
            if (adPhoto.isMain_photo())
            {
                // mark the old main photo for update
                apicsql.updatePhotoStatus(adPhoto.getId(), 1);
                adPhoto.setSyncStatus(1);
            }
        }
        // mark the newly chosen main photo for update
        Ad_photo _ad_photo = pics.get(index);
        apicsql.updatePhotoStatus(_ad_photo.getId(), 1);
        _ad_photo.setSyncStatus(1);

        // Passes the whole list and the chosen id so storage updates the main flag.
        apicsql.setMainPic(pics, pics.get(index).getId());
        apicsql.close();

        // A photo with an empty URL is shown from its local path, otherwise from its URL.
        if (pics.get(index).getUrl().equals(""))
            parent_activity.setMainPhoto(pics.get(index).getLocal_path());
        else
            parent_activity.setMainPhoto(pics.get(index).getUrl());
        // Clearing every flag before setting the chosen one leaves exactly one main photo in
        // memory.
        for (Ad_photo ad_photo : pics) {
            ad_photo.setMain_photo(false);
        }
        pics.get(index).setMain_photo(true);
        pic_adapter.notifyDataSetChanged();
    }


    private void deletePic(int index)
    {
        // The activity's main photo is cleared only when the deleted photo was main; no other
        // photo is promoted here.
        if (pics.get(index).isMain_photo())
            parent_activity.rem_main_pic();


        // The activity does the removal; pics.size() is read afterwards to choose between grid and
        // placeholder.
        parent_activity.remove_pic(index);
        showGrid(pics.size()>0);
        updateFeedbackPics();
        pic_adapter.notifyDataSetChanged();
    }


    private void updateFeedbackPics() {
        String text = "";

        int size = pics.size();
        // 0 photos gives an empty string, 1 gives the single-photo label, and for example 3 gives
        // "3 " followed by the plural label.
        if (size == 1) {
            text = getString(R.string.onephoto);
        }

        if (size > 1)
            text = size +" "+ getString(R.string.pphotos);

        parent_activity.setTextField(key,text);
    }



    private void picture_actions_dialog(final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity);

        builder.setTitle("Actions")
                .setItems(options_elem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which 0 is the first options_elem entry, set main; any other entry
                        // deletes.
                        if (which == 0)
                            setMainPic(index);
                        else
                            deletePic(index);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
