package com.fenrinia.gpstracking.adapters;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list adapters' name for the cards' cursor adapter: rows are bound in bindView, and
 * swapCursor hands back the previous cursor without closing it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends com.fenrinia.gpstracking.cards.CursorRecyclerAdapter<VH> {

    public CursorRecyclerAdapter(final Context context) {
        super(context, null);
    }
}
