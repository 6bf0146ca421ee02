/*
 * A day cell of the month grid with four states, normal, hidden, selected and disabled, each set
 * by a public method that calls applyState. applyState restores visibility before styling, so any
 * state can follow any other, and it records the state so refresh can repeat the same styling
 * later. ZmCalendarView's render hides every cell, then writes the day number into filled cells
 * and moves them to normal, selected or disabled.
 */
package com.brarinix.fenrinia.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ZmCalendarCelView extends TextView {
    private int cellState = 0;

    public ZmCalendarCelView(Context context) {
        super(context);
    }

    public ZmCalendarCelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZmCalendarCelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hidden uses INVISIBLE rather than GONE, so an empty cell keeps its space in the row.
     * Disabled and hidden set no background, leaving the one from the previous state in place.
     */
    private void applyState(int state) {
        // reset settings
        ZmCalendarCelView cell = this;
        cell.setVisibility(View.VISIBLE);

        switch (state) {
            case 3: // disabled
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.disabledStyle);
                cell.setClickable(false);
                cell.setFocusable(false);
                break;
            case 2: // selected
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.selectedStyle);
                cell.setBackgroundResource(ResourceIds.Drawables.selectedBackground);
                cell.setClickable(true);
                cell.setFocusable(true);
                break;
            case 1: // hidden
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.navStyle);
                cell.setClickable(false);
                cell.setFocusable(false);
                cell.setVisibility(View.INVISIBLE);
                break;
            default: // normal
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.normalStyle);
                cell.setBackgroundResource(ResourceIds.Drawables.cellBackground);
                cell.setClickable(true);
                cell.setFocusable(true);
        }

        cellState = state;
    }

    /**
     * Re-runs applyState with the stored state, reapplying its text style, background and
     * clickability.
     */
    public final void refresh(boolean isDate) {
        applyState(cellState);
    }

    public final void setHidden() {
        applyState(1);
    }

    public final void setNormal() {
        applyState(0);
    }


    public final void setSelected() {
        applyState(2);
    }


    public final void setDisabled() {
        applyState(3);
    }

} // ZmCalendarCelView
