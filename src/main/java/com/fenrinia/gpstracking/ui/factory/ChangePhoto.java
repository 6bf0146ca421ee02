/*
 * Shows a profile photo and lets the user replace it with a camera shot or a JPEG picked from the
 * gallery, each shown cropped square with rounded corners and kept for getBitmap. setup must run
 * first, once the child views exist, since it looks them up and installs the click handlers. The
 * clicks start activities from the given activity with request codes 10101 (camera) and 10202
 * (gallery). That activity must pass its results to handleResult, which decodes, scales and
 * rotates the image. Failures during result handling show an information dialog instead of
 * throwing.
 */
package com.fenrinia.gpstracking.ui.factory;

import android.app.Activity;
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;

import java.io.IOException;

public class ChangePhoto extends RelativeLayout {
    protected Handler handler;
    protected Resources resources;
    protected Context context;
    protected ImageView photoView;
    protected LinearLayout selectPhotoLayout;
    protected LinearLayout takePictureLayout;
    protected Activity activity;
    protected Bitmap bitmap;

    public ChangePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ChangePhoto(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The starting image comes from profileImage's drawable when given, else from the device
     * avatar, else the view is left as laid out. None of these fills the bitmap field, so
     * getBitmap returns null until a result is handled.
     */
    public final void setup(Device device, Activity activity, ImageView profileImage) {
        handler = new Handler();
        resources = getResources();
        this.activity = activity;
        photoView = (ImageView) findViewById(R.id.imgProfilePhoto);
        takePictureLayout = (LinearLayout) findViewById(R.id.llTakePicture);
        selectPhotoLayout = (LinearLayout) findViewById(R.id.llSelectPhoto);

        if (profileImage != null) {
            photoView.setImageDrawable(profileImage.getDrawable());
        } else if (device != null) {
            showBitmap(device.getAvatar(context));
        }

        takePictureLayout.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 10101 is the code the camera branch of handleResult checks.
                ChangePhoto.this.activity.startActivityForResult(cameraIntent, 10101);
            }
        });

        selectPhotoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // 10202 is the code the gallery branch of handleResult checks.
                galleryIntent.setType("image/jpeg");
                ChangePhoto.this.activity.startActivityForResult(galleryIntent, 10202);
            }
        });
    }

    /**
     * A null bitmap leaves the current image in place; otherwise the view shows what
     * ApiUtils.roundCorners returns for it with 100 as its argument.
     */
    private void showBitmap(Bitmap profileImage) {
        if (profileImage != null)
            photoView.setImageBitmap(ApiUtils.roundCorners(profileImage, 100));
    }

    /**
     * Returns null instead of throwing when the file can't be read, so the gallery branch can fall
     * back to the dialog.
     */
    private static ExifInterface readExif(String filename) {
        ExifInterface rv;
        try {
            rv = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
            rv = null;
        }
        return rv;
    }

    /**
     * Has only an OK button, which dismisses it. The same dialog covers a null path, unreadable
     * EXIF data and any exception in handleResult.
     */
    private void showGalleryDialog(){
        AlertDialog gallery_dialog = new AlertDialog.Builder(new ContextThemeWrapper(
                context, android.R.style.Theme_Holo_Light_Dialog)).create();
        gallery_dialog.setMessage(context.getString(R.string.images_device_library));
        gallery_dialog.setTitle(context.getString(R.string.image_gallery));
        gallery_dialog.setCancelable(true);
        gallery_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        gallery_dialog.show();
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void handleResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled capture or pick leaves both the shown photo and the stored bitmap untouched.
        if (resultCode == Activity.RESULT_CANCELED)
            return;

        if (resultCode != Activity.RESULT_CANCELED) {
            try {
                if (requestCode == 10101) {
                    // Without an output URI the camera returns its picture in the "data" extra. A
                    // null intent or null extras throws here and ends in the catch below.
                    Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                    if (bmp != null) {
                        bmp = AppUtils.cropToSquare(bmp);
                        showBitmap(bmp);
                    }
                    // Also stored when null, so a result without a picture clears an earlier one.
                    bitmap = bmp;
                } else if (requestCode == 10202) {
                    Bitmap selectedBitmap = null;
                    if (intent != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        String filePath = "";
                        Uri selectedImageUri = intent.getData();
                        if (selectedImageUri != null) {
                            // A content URI is resolved to a file path through the MediaStore DATA
                            // column; any other scheme is taken as a path directly.
                            if ("content".equals(selectedImageUri.getScheme())) {
                                String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                                Cursor c = context.getContentResolver().query(selectedImageUri, filePathColumn,
                                        null, null, null);
                                try {
                                    c.moveToFirst();
                                    // A null or empty cursor makes this throw, which the outer
                                    // catch turns into the dialog. The column value itself may be
                                    // null, which is handled just below.
                                    filePath = c.getString(0);
                                } finally {
                                    if (c != null)
                                        c.close();
                                }
                            } else {
                                filePath = selectedImageUri.getPath();
                            }
                        }
                        if (filePath == null) {
                            showGalleryDialog();
                        } else {
                            ExifInterface exif = ChangePhoto.readExif(filePath);
                            if (exif == null) {
                                showGalleryDialog();
                            } else {
                                // This first decode only fills outWidth and outHeight, without
                                // allocating pixels, so the sample size can be chosen before the
                                // real decode.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(filePath, options);
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                options.inDither = true;

                                int height = options.outHeight;
                                int width = options.outWidth;
                                int sampleSize = 1;

                                // The sample size is the smaller of the two ratios to 100 pixels,
                                // rounded, so the shorter side lands near 100. For example, an
                                // image 1200 high and 800 wide gives 12 and 8, so 8, and decodes
                                // to about 150 by 100; BitmapFactory may round this down to a
                                // power of two. Images no larger than 100 on either side decode at
                                // full size.
                                if (height > 100 || width > 100) {

                                    int heightRatio = Math.round((float) height / 100.0F);
                                    int widthRatio = Math.round((float) width / 100.0F);
                                    sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                                }

                                options.inSampleSize = sampleSize;
                                options.inJustDecodeBounds = false;
                                Bitmap rotatedBitmap = BitmapFactory.decodeFile(filePath, options);
                                // The EXIF rotation is in degrees. Only a positive value turns the
                                // image, through a rotated, filtered bitmap from createBitmap.
                                int rotate = AppUtils.getExifRotation(exif);
                                if (rotate > 0) {
                                    Matrix mtx = new Matrix();
                                    mtx.setRotate(rotate);
                                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), mtx, true);
                                }
                                // Cropped square only after rotation, so the crop works on the
                                // upright image.
                                rotatedBitmap = AppUtils.cropToSquare(rotatedBitmap);
                                showBitmap(rotatedBitmap);
                                selectedBitmap = rotatedBitmap;
                            }
                        }
                    }
                    bitmap = selectedBitmap;
                }
            } catch (Exception e) {
                showGalleryDialog();
            }
        }
    }

}
