/*
 * A profile-photo picker view that lets the user take a picture with the camera or choose one from
 * the gallery. bindDevice must run first: it finds the child views, shows the starting image and
 * attaches the two click listeners. The owner activity then forwards onActivityResult to
 * onPhotoResult, which decodes the image, downsamples it, rotates it by its EXIF data and resizes
 * it. The result is previewed through showBitmap and stored for getPhoto, and a failure shows the
 * gallery dialog instead.
 */
package com.fenrinia.familysafety.ui.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.general.AccountPrefs;
import com.fenrinia.gpstracking.R;

import java.io.IOException;

public class ChangePhoto extends RelativeLayout {
    protected Context context;
    protected LinearLayout takePictureLayout;
    protected LinearLayout selectPhotoLayout;
    protected ImageView profileImage;
    /**
     * Updated only at the end of onPhotoResult; null until a result has been handled.
     */
    protected Bitmap photoBitmap;
    protected Handler handler;
    protected Activity ownerActivity;
    protected Resources resources;

    public ChangePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChangePhoto(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Child views are looked up here, so this must follow inflation and come before onPhotoResult,
     * which draws into profileImage. An existing ImageView's drawable is preferred over the device
     * photo; with neither, the layout's default image stays.
     */
    public final void bindDevice(DeviceInfo deviceInfo, Activity ownerActivity, ImageView imageView) {
        handler = new Handler();
        resources = getResources();

        this.ownerActivity = ownerActivity;

        profileImage = (ImageView) findViewById(R.id.imgProfilePhoto);
        takePictureLayout = (LinearLayout) findViewById(R.id.llTakePicture);
        selectPhotoLayout = (LinearLayout) findViewById(R.id.llSelectPhoto);

        if (imageView != null) {
            profileImage.setImageDrawable(imageView.getDrawable());
        } else if (deviceInfo != null) {
            showBitmap(deviceInfo.getPhoto(context));
        }

        takePictureLayout.setOnClickListener(new TakePictureClickListener(this));
        selectPhotoLayout.setOnClickListener(new SelectPhotoClickListener(this));
    }

    /**
     * Shows a copy scaled by TimeUtil.scaleBitmap with 100; a null bitmap leaves the current
     * image.
     */
    private void showBitmap(Bitmap fromBitmap) {
        if (fromBitmap != null) {
            Bitmap thumbBitmap = TimeUtil.scaleBitmap(fromBitmap, 100);
            profileImage.setImageBitmap(thumbBitmap);
        }
    }

    /**
     * Returns null when the file cannot be read, and callers treat null as an unloadable picture.
     */
    private static ExifInterface readExif(String path) {
        ExifInterface exifInterface = null;

        try {
            exifInterface = new ExifInterface(path);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return exifInterface;
    }

    /**
     * Themed with Holo Light; the only button sits in the negative slot and just dismisses through
     * GalleryDialogClickListener.
     */
    private void showGalleryDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
        AlertDialog alert = dialogBuilder.create();
        alert.setMessage(context.getString(R.string.images_device_library));
        alert.setTitle(context.getString(R.string.image_gallery));
        alert.setCancelable(true);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ok), new GalleryDialogClickListener(this));
        alert.show();
    }

    public final Bitmap getPhoto() {
        return photoBitmap;
    }

    /**
     * Handles the result of the camera (request code 101) or gallery (request code 102) intent; it should be
     * called from onActivityResult() of the owner activity. On failure the gallery dialog is shown and the
     * current photo is kept.
     *
     * @param requestCode requestCode param from onActivityResult()
     * @param resultCode resultCode param from onActivityResult()
     * @param data data param from onActivityResult()
     */
    public final void onPhotoResult(int requestCode, int resultCode, Intent data) {
        Bitmap resultBitmap = null;

        // a canceled intent leaves the current photo as it is
        if (resultCode == 0) {
            return;
        }

        // picture taken with the camera:
        if (requestCode == 101) {

            try {
                // The camera thumbnail comes from the data extra; a null intent or missing extras
                // throws and is caught below.
                Bitmap takenPicture = (Bitmap) data.getExtras().get("data");
                // If the camera returns no bitmap, resultBitmap stays null and photoBitmap is
                // cleared at the end.
                if (takenPicture != null) {
                    resultBitmap = AccountPrefs.resizeBitmap(takenPicture);
                    showBitmap(resultBitmap);
                }
            } catch (Exception e) {
                showGalleryDialog();
                return;
            }

            // picture picked from the gallery:
        } else if (requestCode == 102){
            try {
                String selectedPath = "";
                Uri selectedImageUri;
                ExifInterface exif = null;
                BitmapFactory.Options options;

                // we need to get path of the selected image:
                if (data == null) {
                    resultBitmap = null;
                } else {
                    options = new BitmapFactory.Options();
                    selectedImageUri = data.getData();

                    if (selectedImageUri != null) {
                        // MEDIA GALLERY
                        String selectedImagePath = null;

                        // Content URIs are resolved to a file path through the MediaStore DATA
                        // column; other schemes use the URI path directly.
                        if ("content".equals(selectedImageUri.getScheme())) {
                            Cursor cursor = context.getContentResolver().query(
                                    selectedImageUri, new String[]{MediaStore.Images.ImageColumns.DATA},
                                    null, null,
                                    null);
                            try {
                                cursor.moveToFirst();
                                selectedImagePath = cursor.getString(0);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        } else {
                            selectedImagePath = selectedImageUri.getPath();
                        }

                        selectedPath = selectedImagePath;
                    }

                    // if there's no path, the picture can't be loaded:
                    if (selectedPath == null) {
                        showGalleryDialog();
                        resultBitmap = null;
                    } else {
                        exif = readExif(selectedPath);

                        if (exif == null) {
                            showGalleryDialog();
                            resultBitmap = null;

                            // otherwise, we can continue with the resizing:
                        } else {
                            // The first decode reads only the dimensions, without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(selectedPath, options);

                            int bitmapHeight = options.outHeight;
                            int bitmapWidth = options.outWidth;
                            int maxSideSize = 100;

                            int scaleFactor = 1;

                            // Takes the smaller rounded ratio to 100: an 800x600 image gives 8 and
                            // 6, so scaleFactor is 6. BitmapFactory rounds that down to a power of
                            // two, 4, and treats values of 1 or less as 1.
                            if (bitmapHeight > maxSideSize || bitmapWidth > maxSideSize) {
                                float scalledByHeight = Math.round((float) bitmapHeight / (float) maxSideSize);
                                float scalledByWidth = Math.round((float) bitmapWidth / (float) maxSideSize);

                                scaleFactor = (int) (scalledByHeight >= scalledByWidth ? scalledByWidth : scalledByHeight);
                            }

                            options.inSampleSize = scaleFactor;
                            options.inJustDecodeBounds = false;

                            Bitmap realBitmap = BitmapFactory.decodeFile(selectedPath, options);

                            // A positive EXIF rotation produces a rotated copy, so the photo
                            // appears upright.
                            int rotation = AccountPrefs.getRotation(exif);

                            if (rotation > 0) {
                                Matrix matrix = new Matrix();
                                matrix.setRotate(rotation);
                                realBitmap = Bitmap.createBitmap(realBitmap, 0, 0, realBitmap.getWidth(),
                                        realBitmap.getHeight(), matrix, true);
                            }

                            // Final sizing is left to AccountPrefs.resizeBitmap, and the preview
                            // shows that result.
                            resultBitmap = AccountPrefs.resizeBitmap(realBitmap);
                            showBitmap(resultBitmap);
                        }
                    }
                }
            } catch (Exception e) {
                showGalleryDialog();
                return;
            }

            // any other request is not handled here:
        } else {
            // Other request codes leave the photo unchanged.
            return;
        }

        photoBitmap = resultBitmap;
    }
}
