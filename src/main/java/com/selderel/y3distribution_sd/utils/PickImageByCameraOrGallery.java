/*
 * Lets a fragment get a photo from the camera or the gallery and copies it into a new file in the
 * app's files directory. pickImage opens a two-item dialog and starts the chosen activity for a
 * result under REQUEST_CAMERA or REQUEST_GALLERY. The fragment must then pass its onActivityResult
 * arguments, together with the ImageView to fill, to this class's onActivityResult, which writes
 * the file, shows it, and tags the view with the file's path.
 */
package com.selderel.y3distribution_sd.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery for a fragment, into a file.
 */
public class PickImageByCameraOrGallery {

    /**
     * These are the request codes onActivityResult checks, so results from any other request are
     * ignored.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;

    private final Fragment fragment;

    public PickImageByCameraOrGallery(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Offers Camera and Gallery; the result comes back to the fragment's onActivityResult. */
    public void pickImage() {
        new AlertDialog.Builder(fragment.getActivity()).setItems(new String[]{"Camera", "Gallery"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is Camera and any other index is the gallery, matching the order
                        // of the labels.
                        if (which == 0) {
                            fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        } else {
                            fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                        }
                    }
                }).show();
    }

    /** Writes the picture to a file, shows it in imageView and tags imageView with the file's path. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, ImageView imageView) {
        // Cancelled results and foreign request codes return before any file is created.
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) {
            return;
        }
        File file;
        try {
            // createTempFile adds a unique part to the name, so each pick gets a new file and
            // earlier photos are not overwritten.
            file = File.createTempFile("photo", ".jpg", fragment.getActivity().getFilesDir());
            OutputStream out = new FileOutputStream(file);
            // The camera returns a Bitmap in the "data" extra, which is written as JPEG at quality
            // 90. The gallery returns a content URI whose bytes are copied unchanged, so a picked
            // PNG keeps its PNG bytes under the .jpg name.
            if (requestCode == REQUEST_CAMERA) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                InputStream in = fragment.getActivity().getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends this copy loop of 8 KB
                // chunks.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure, the ImageView keeps its earlier picture and tag.
            return;
        }
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // The path travels in the tag so that the screen can find the file when it saves.
        imageView.setTag(file.getPath());
    }
}
