// Stand-in for it.sephiroth.android.library.widget.HListView: a horizontal list that shows every
// item of its adapter in one row, rebuilt when the adapter's data change.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {

    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HListView(Context context) {
        super(context);
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void fill() {
        row.removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
        reportScroll();
    }

    public void setDivider(Drawable divider) {
        row.setDividerDrawable(divider);
        row.setShowDividers(divider == null ? LinearLayout.SHOW_DIVIDER_NONE : LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /** Items are never selected here, so the selector is never drawn. */
    public void setSelector(int resId) {
    }

    /** Scrolls so that the item at position starts x pixels from the left edge. */
    public void setSelectionFromLeft(final int position, final int x) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position < row.getChildCount()) scrollTo(row.getChildAt(position).getLeft() - x, 0);
            }
        });
    }
}
