/*
 * Handles the category filter spinner. It tints the chosen row, stores the position in the
 * fragment's selectedCategory and restarts loader 2, whose onCreateLoader turns that position into
 * an event-type condition on the timeline query. Both fields hold the same fragment, because
 * onCreateView builds this listener with self and this.
 */
package com.fenrinia.gpstracking.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;

final class CategoryFilterListener implements AdapterView.OnItemSelectedListener {
    final MapTimelineFragment fragment;

    final MapTimelineFragment owner;

    CategoryFilterListener(MapTimelineFragment fragment, MapTimelineFragment owner) {
        this.fragment = fragment;
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        if (adapterView == null) {
            return;
        }
        if (view == null) {
            return;
        }
        try {
            // selectedCategory is still null on the first callback after onCreateView, or after
            // onResume cleared it, so that first selection keeps the row's default colour.
            if (this.owner.selectedCategory != null) {
                TextView text = view.findViewById(R.id.tvCategory);
                if (text != null) {
                    text.setTextColor(ContextCompat.getColor(this.fragment.context, R.color.base_color_primary));
                }
            }

            // Position 0 is the "all" entry of categoryNames. Its row gets -16777216, which is
            // 0xFF000000, opaque black in ARGB, and this overrides the tint above.
            if (pos == 0) {
                TextView text = view.findViewById(R.id.tvCategory);
                if (text != null) {
                    text.setTextColor(-16777216);
                }
            }

            // The position is stored before the restart because onCreateLoader indexes
            // categoryNames with it; position 2, for example, limits the query to overSpeed and
            // underSpeed events.
            this.fragment.categoryFilterActive = pos != 0;
            this.owner.selectedCategory = pos;
            LoaderManager.getInstance(this.fragment).restartLoader(2, null, this.fragment.loaderCallbacks);
        } catch (IndexOutOfBoundsException e) {
            Logger.error(MapTimelineFragment.class.getName(), "MapTimelineFragment - spinnerFilterCategories - IndexOutOfBoundsException");
            Logger.logException(e);
        } catch (Exception e) {
            Logger.error(MapTimelineFragment.class.getName(), "MapTimelineFragment - spinnerFilterCategories - Exception");
            Logger.logException(e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
