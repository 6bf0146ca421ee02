/*
 * Shows whichever layout resource id was given to newInstance: the id is stored in the argument
 * bundle under "layoutid" and inflated when the view is created, and the screen name comes from
 * looking up this class's name in ScreenNames.screenNames.
 */
package com.fenrinia.gpstracking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;

public class WelcomeFragment extends ZmFragment {

    public static WelcomeFragment newInstance(int layoutId) {

        WelcomeFragment myFragment = new WelcomeFragment();

        Bundle args = new Bundle();
        // Arguments are kept when the system recreates the fragment, unlike constructor fields.
        args.putInt("layoutid", layoutId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Gives -1, not a usable layout id, if created without newInstance.
        final int layoutid = getArguments().getInt("layoutid", -1);

        // Inflate the layout for this fragment
        ViewGroup layout = (ViewGroup) inflater.inflate(layoutid, container, false);
        return layout;
    }

    @Override
    public final String getScreenName() {
        return ScreenNames.screenNames.get(WelcomeFragment.class.getName());
    }

}
