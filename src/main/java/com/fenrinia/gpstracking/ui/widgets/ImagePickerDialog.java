package com.fenrinia.gpstracking.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.LocalStorage;

/**
 * Asks for the user's avatar: the gallery opens for request 1002, whose picked image id the
 * activity hands back to onImageSelected; the image is kept by LocalStorage.
 */
public final class ImagePickerDialog extends AlertDialog {

    private final Activity activity;

    public ImagePickerDialog(Activity activity, Context context) {
        super(context);
        this.activity = activity;
        setTitle(context.getString(R.string.image_gallery));
        setMessage(context.getString(R.string.images_device_library));
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }

    /** The button opens the gallery and leaves the dialog up, so the result finds it showing. */
    @Override
    public void show() {
        super.show();
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1002);
            }
        });
    }

    public void onImageSelected(String imageId) {
        try {
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            Bitmap image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            new LocalStorage(getContext()).saveCustomAvatar(image);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "onImageSelected(): " + e.getMessage());
        }
        dismiss();
    }
}
