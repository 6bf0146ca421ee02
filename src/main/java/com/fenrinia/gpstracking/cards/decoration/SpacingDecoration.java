/*
 * Gives every item in a RecyclerView the same fixed bottom, left and right offsets and a zero top
 * offset, whatever the item's position.
 */
package com.fenrinia.gpstracking.cards.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration that applies fixed offsets around each card.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int bottom;
    private final int left;
    private final int right;
    private final int top;

    /**
     * There is no top parameter, so top is always 0 and the vertical gap between cards comes only
     * from the bottom offset.
     */
    public SpacingDecoration(int bottom, int left, int right) {
        this.bottom = bottom;
        this.top = 0;
        this.left = left;
        this.right = right;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.bottom = this.bottom;
        rect.top = this.top;
        rect.left = this.left;
        rect.right = this.right;
    }
}
