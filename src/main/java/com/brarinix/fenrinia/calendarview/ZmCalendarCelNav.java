/*
 * A text cell used as a month navigation button, styled through integer states. setNormal and
 * setDisabled both go through applyState, which first makes the cell visible, then sets the text
 * style, background and clickability for the state and records it in cellState. ZmCalendarView
 * resets both buttons to normal on every render and then disables one when the neighbouring month
 * lies outside its date range.
 */
package com.brarinix.fenrinia.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ZmCalendarCelNav extends TextView {
    private int cellState = 0;

    public ZmCalendarCelNav(Context context) {
        super(context);
    }

    public ZmCalendarCelNav(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZmCalendarCelNav(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * States: 0 or any unknown value is normal, 1 hidden, 2 selected, 3 disabled. Cases 3 and 1
     * set no background, so a disabled button keeps the nav background applied by an earlier
     * normal state.
     */
    private void applyState(int state) {
        ZmCalendarCelNav cell = this;
        cell.setVisibility(View.VISIBLE);

        switch (state) {
            case 3:
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.disabledStyle);
                cell.setClickable(false);
                cell.setFocusable(false);
                break;
            case 2:
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.selectedStyle);
                cell.setBackgroundResource(ResourceIds.Drawables.navBackground);
                cell.setClickable(true);
                cell.setFocusable(true);
                break;
            case 1:
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.navStyle);
                cell.setClickable(false);
                cell.setFocusable(false);
                cell.setVisibility(View.INVISIBLE);
                break;
            default:
                cell.setTextAppearance(getContext(), ResourceIds.TextStyles.normalStyle);
                cell.setBackgroundResource(ResourceIds.Drawables.navBackground);
                cell.setClickable(true);
                cell.setFocusable(true);
                break;
        }

        cellState = state;
    }


    public final void setNormal() {
        applyState(0);
    }

    public final void setDisabled() {
        applyState(3);
    }
} // ZmCalendarCelNav
