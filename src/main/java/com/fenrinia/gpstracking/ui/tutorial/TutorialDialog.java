/*
 * Full-screen dialog without a title that hosts one tutorial, chosen by tutorialType, and normally
 * shows it only once. onCreate builds a translucent backdrop as contentLayout and only then
 * constructs GeofenceTutorial or HomeTutorial, whose constructors call setContent and
 * getContentLayout. show() asks wasOpened(). If no record is stored, it saves the app's version
 * name under the preference key for that type and displays the dialog. openAdvancedMode() sets
 * hidden so that the next show() ignores the stored record.
 */
package com.fenrinia.gpstracking.ui.tutorial;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

public final class TutorialDialog extends Dialog {
    private int tutorialType;
    private int width;
    private int height;
    private Context context;
    private Fragment fragment;
    private ToolbarManager factory;
    private RelativeLayout contentLayout;
    private SettingsStore preferences;
    /**
     * When true, wasOpened() reports false whatever the preferences hold; show() clears it again.
     */
    private Boolean hidden;

    /**
     * Removes the previous step before adding the new one, so only one step layout is on screen at
     * a time; contentLayout exists only after onCreate.
     */
    public final void setContent(RelativeLayout content) {
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(content);
    }

    public final RelativeLayout getContentLayout() {
        return this.contentLayout;
    }

    public final Fragment getFragment()
    {
        return  this.fragment;
    }

    /*
            |======================================================================|
            | DEFINES THE KEY NEED TO CHECK THE TUTORIALS SHOWN IN THE APPLICATION |
            |======================================================================|
         */
    private String getPreferenceKey() {
        // Type 1 and type 2 each have their own key; any other type gets null.
        switch (this.tutorialType)
        {
            case 1:
                return "geofenceTutorialOpened";

            case 2:
                return "homeTutorialOpened";

            default:
                return null;
        }
    }

    /*
             |==========================================|
             | CHECKS IF TUTORIAL WAS ALREADY SHOWN |
             |==========================================|
          */
    private Boolean wasOpened() {
        if (this.hidden)
            return false;

        Boolean tutorialWasOpened = false;

        try {
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            String lastVersionSeen = this.preferences.getValue(this.getPreferenceKey());
            // Any stored value counts as opened, whatever version it names; only a missing value
            // gives false.
            tutorialWasOpened = (lastVersionSeen == null ? false : (lastVersionSeen == pinfo.versionName ? true : true));

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the result stays false and the tutorial is treated as
            // unseen.
            Log.e(this.getClass().getName(), e.getMessage());
        }

        return tutorialWasOpened;
    }

    /*
            |============================================|
            | OVERRIDE SHOW METHOD WITH CUSTOM FUNCTIONS |
            |============================================|
         */
    @Override
    public final void show() {
        // If the tutorial is already recorded, show() does nothing and the dialog stays hidden.
        if (!this.wasOpened()) {
            String prefKey = this.getPreferenceKey();

            try {
                PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
                this.preferences.setValue(prefKey, pinfo.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }

            // Reset so that a forced display does not carry over to the next show().
            this.hidden = false;
            super.show();
        }
    }

    /**
     * tutorialType 1 is the geofence tutorial, 2 the home tutorial; each is shown once.
     */
    public TutorialDialog(Context context, int tutorialType) {
        super(context);
        this.context = context;
        this.tutorialType = tutorialType;
        // Used below as the size of contentLayout when it is added to the window.
        this.width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.preferences = SettingsStoreFactory.create(context);
        this.hidden = false;
    }

    /**
     * Shows the tutorial on the next show() even when it was shown before.
     */
    public final void openAdvancedMode() {
        this.hidden = true;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stretches the dialog window to fill the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Context context = this.context;
        RelativeLayout outer = new RelativeLayout(context);
        outer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        outer.setBackgroundColor(ContextCompat.getColor(context, R.color.black_trans_device_setup));

        // Consumes clicks on the background
        outer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        this.contentLayout = outer;

        addContentView(this.contentLayout, new WindowManager.LayoutParams(this.width, this.height));

        // The tutorial is built only after contentLayout is added, because its constructor calls
        // setContent. A type other than 1 or 2 builds nothing and leaves the backdrop empty.
        switch (this.tutorialType) {
            case 1:
                new GeofenceTutorial(this.context, this);
                break;

            case 2:
                new HomeTutorial(this.context, this.factory, this);
                break;
        }
        super.onCreate(savedInstanceState);
    }
}
