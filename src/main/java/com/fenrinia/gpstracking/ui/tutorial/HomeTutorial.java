/*
 * Runs the home-screen walkthrough inside a TutorialDialog, where steps 6 to 10 stand for layouts
 * home_tutorial_1 to home_tutorial_5. Admin or parent profiles start at step 6; other profiles
 * start at 7 and never see the first screen. Each tap on the dialog's content, or nextListener,
 * calls advance(), which moves step on and then builds that step's layout. Building step 10 sets
 * finalStepShown, after which a tap dismisses the dialog. createStepLayout styles the texts, lets
 * fillLayout resize the profile photo on step 8, and then starts the entrance animations.
 */
package com.fenrinia.gpstracking.ui.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

public final class HomeTutorial {
    private int step;
    private TutorialDialog dialog;
    private Context context;
    private Device profile;
    private ToolbarManager factory;
    private SettingsStore settings;
    private Boolean finalStepShown;
    /**
     * Action bar height in pixels, read from the theme; it stays 0 if the theme defines no
     * actionBarSize.
     */
    private int actionBarHeight;

    public HomeTutorial(Context context, ToolbarManager factory, TutorialDialog dialog) {
        // Replaced further down once the device profile is known.
        this.step = 6;
        this.actionBarHeight = 0;

        this.dialog = dialog;
        this.context = context;

        this.finalStepShown = false;

        this.factory = factory;
        this.settings = SettingsStoreFactory.create(context);
        this.profile = DeviceManager.getInstance(context).getDevice();

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

        this.step = this.profile.isAdminOrParent() ? 6 : 7; //Step 6 is only shown to admin or parent profiles
        RelativeLayout stepLayout = this.createStepLayout(this.step);
        this.dialog.setContent(stepLayout);

        // Same tap rule as the geofence tutorial: each ACTION_UP advances until the last screen
        // has been built, and after that it dismisses.
        dialog.getContentLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (finalStepShown) {
                        dismiss();
                    } else {
                        advance();
                    }
                }
                return true;
            }
        });
    }

    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            advance();
        }
    };

    public View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            dismiss();
        }
    };

    @SuppressLint("NewApi")
    private void fillLayout(RelativeLayout layout) {

        if (layout == null) {
            this.dialog.dismiss();
            return;
        }

        // Extra layout work happens only when the dialog has a fragment; otherwise the inflated
        // layout is used as is.
        if(this.dialog.getFragment()!=null)
        {
            // Switches on the field step, not on a parameter, so callers must set step to the step
            // of this layout before calling; the constructor and advance() both do.
            switch (step) {
                // Step 8 points at the profile photo. It shows the rounded avatar when one exists
                // and sizes the photo container with a width of getScreenSize(...)[0] / 5, using
                // integer division, so 1080 becomes 216 and 1084 also becomes 216.
                case 8:
                    // home profile photo
                    int widthToImage = AppUtils.getScreenSize(context)[0] / 5;
                    int pxHeightImage = AppUtils.dpToPx(59, context);
                    int pxHeightIcon = AppUtils.dpToPx(32, context);

                    ImageView profilePhoto = (ImageView) layout.findViewById(R.id.ivIconProfilePhoto);
                    LinearLayout profilePhotoContainer = (LinearLayout) layout.findViewById(R.id.llIconProfilePhoto);
                    ImageView seta = (ImageView) layout.findViewById(R.id.ivSetaUp);

                    Bitmap bitmap = profile.getRoundedAvatar(context);
                    if (bitmap != null)
                        profilePhoto.setImageBitmap(bitmap);

                    LinearLayout.LayoutParams pIconParams = new LinearLayout.LayoutParams(pxHeightIcon, pxHeightIcon);
                    RelativeLayout.LayoutParams profilePhotoParams = new RelativeLayout.LayoutParams(widthToImage, pxHeightImage);
                    RelativeLayout.LayoutParams setaParams = (RelativeLayout.LayoutParams) seta.getLayoutParams();

                    if(profilePhoto==null)
                        return;
                    // The top margin adds the action bar height so the photo sits just below the
                    // bar rather than under it.
                    profilePhotoParams.setMargins(0, actionBarHeight + AppUtils.dpToPx(5, context), 0, 0);
                    profilePhotoContainer.setPadding(0, 0, 0, AppUtils.dpToPx(26, context));
                    // getLayoutParams returns the arrow's own params object and this changes it in
                    // place, so the XML margins shift left by 10 and up by 28 converted units
                    // without a setLayoutParams call.
                    setaParams.setMargins(setaParams.leftMargin - AppUtils.dpToPx(10, context), setaParams.topMargin - AppUtils.dpToPx(28, context), setaParams.rightMargin, setaParams.bottomMargin);

                    // The icon gets a fixed square size inside the container, and the container
                    // takes the computed width and height.
                    profilePhoto.setLayoutParams(pIconParams);
                    profilePhotoContainer.setLayoutParams(profilePhotoParams);

                    break;

                default:
                    break;
            }

        }
    }

    /*
            |=========================|
            | DISMISS TUTORIAL DIALOG |
            |=========================|
         */
    public final void dismiss() {
        this.dialog.dismiss();
    }

    public final void advance() {
        // Moves step from 6 to 7, 8, 9 and 10; any other value, 10 included, sends step back to 7.
        switch (this.step) {
            case 6:
                this.step = 7;
                break;

            case 7:
                this.step = 8;
                break;

            case 8:
                this.step = 9;
                break;

            case 9:
                this.step = 10;
                break;

            default:
                this.step = 7;
                break;
        }

        // The new step is set before this call because createStepLayout and fillLayout both read
        // it.
        RelativeLayout stepLayout = this.createStepLayout(this.step);
        // A null layout closes the dialog rather than leaving it with empty content.
        if (stepLayout == null) {
            this.dialog.dismiss();
            return;
        }

        this.dialog.setContent(stepLayout);
    }

    /*
            |======================================================================|
            | FILLS STEP LAYOUT ACCORDING TO CURRENT STEP AND PROFILE PHOTO (IF ANY) |
            |======================================================================|
         */
    private RelativeLayout createStepLayout(int intStep) {
        RelativeLayout stepLayout;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        int tutoView;

        // Step 6 and any value outside 7 to 10 fall through to the first layout.
        switch (intStep) {

            case 7:
                tutoView = R.layout.home_tutorial_2;
                break;

            case 8:
                tutoView = R.layout.home_tutorial_3;
                break;

            case 9:
                tutoView = R.layout.home_tutorial_4;
                break;

            case 10:
                tutoView = R.layout.home_tutorial_5;
                this.finalStepShown = true;
                break;

            default:
                tutoView = R.layout.home_tutorial_1;
                break;
        }

        // The order matters: texts are styled first, then fillLayout reads the current step, and
        // the children are animated only after their layout params are final.
        stepLayout = (RelativeLayout) inflater.inflate(tutoView, null);
        TutorialUtils.styleTexts(stepLayout);
        fillLayout(stepLayout);
        TutorialUtils.animateChildren(stepLayout);

        return stepLayout;
    }
}
