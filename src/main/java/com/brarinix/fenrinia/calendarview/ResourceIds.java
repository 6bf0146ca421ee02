/*
 * Holds hard-coded integer resource ids, grouped by kind in nested constant classes, which the
 * calendar classes pass to setContentView, inflate, findViewById, setTextAppearance and
 * setBackgroundResource. The values must match the ids packaged with the app; a view id that
 * matches nothing makes findViewById return null.
 */
package com.brarinix.fenrinia.calendarview;

public final class ResourceIds {  // NOTE final, all access through static inner classes
    public static final class Layouts {
        // hard coded constants, reference to resources
        public static final int calendarViewLayout = 0x7f0d0149;
        public static final int mainLayout = 0x7f0d014c;
    }

    public static final class Drawables {
        public static final int cellBackground = 0x7f0806a5;
        public static final int todayBackground = 0x7f0806a8;
        public static final int navBackground = 0x7f0806a9;
        public static final int selectedBackground = 0x7f0806aa;

    }

    /**
     * View ids that ZmCalendarView looks up inside itself on every render; gridTable must be found
     * for render to draw anything.
     */
    public static final class Views {
        public static final int rootContainer = 0x7f0a0277;
        public static final int weekHeader = 0x7f0a027c;
        public static final int monthLabel = 0x7f0a02e8;
        public static final int nextButton = 0x7f0a02f2;
        public static final int prevButton = 0x7f0a0315;
        public static final int gridTable = 0x7f0a03c0;
        public static final int yearLabel = 0x7f0a0542;
    }

    /**
     * Text appearances shared by both cell classes for their states; the hidden state reuses
     * navStyle.
     */
    public static final class TextStyles {

        public static final int normalStyle = 0x7f11020d;
        public static final int disabledStyle = 0x7f11020e;
        public static final int navStyle = 0x7f11020f;
        public static final int selectedStyle = 0x7f110210;
    }
}
