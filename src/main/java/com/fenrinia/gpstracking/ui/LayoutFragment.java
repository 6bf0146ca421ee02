/*
 * Builds a fragment whose whole view is one layout resource chosen by the caller, and looks up its
 * screen name in the shared ScreenNames map.
 */
package com.fenrinia.gpstracking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrinia.gpstracking.app.ScreenNames;

public class LayoutFragment extends com.fenrinia.gpstracking.app.ZmFragment {
    /**
     * Stores the layout id under the "layoutid" argument key, which onCreateView reads back after
     * the fragment is recreated.
     */
    public static LayoutFragment newInstance(int layoutId) {
        LayoutFragment fragment = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt("layoutid", layoutId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment made without newInstance has no such key and gets -1 here.
        final int resId = getArguments().getInt("layoutid", -1);
        return (ViewGroup) inflater.inflate(resId, container, false);
    }

    @Override
    public String getScreenName() {
        return ScreenNames.screenNames.get(LayoutFragment.class.getName());
    }
}
