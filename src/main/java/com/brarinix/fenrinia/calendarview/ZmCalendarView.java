/*
 * A month calendar widget built from child views found by id: month and year labels, prev and next
 * nav cells, a weekday header and a table of week rows holding day cells. Each setter that changes
 * the display stores its value and calls render, which rebinds the child views, rewrites labels
 * and header, fills the grid day by day and enables or disables the nav cells against minDate and
 * maxDate. Clicks feed back into the same path: nav cells call shiftMonth and day cells call
 * setSelectedDate, then the optional callback. render returns early while the grid table cannot be
 * found, so drawing starts once the children exist.
 */
package com.brarinix.fenrinia.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

public class ZmCalendarView extends LinearLayout {

    // internal components
    private LinearLayout weekHeader;

    private TableLayout gridTable = null;
    private Calendar currentMonth = Calendar.getInstance();
    {
        // Pinning stored dates to 12:00:00.000 lets render compare days with after and before: a
        // grid day at noon equals maxDate at noon, so today stays enabled when maxDate is today,
        // while tomorrow at noon is after it and is disabled.
        currentMonth.set(Calendar.HOUR_OF_DAY, 12);
        currentMonth.set(Calendar.MINUTE, 0);
        currentMonth.set(Calendar.SECOND, 0);
        currentMonth.set(Calendar.MILLISECOND, 0);
    }
    private Calendar selectedDate = null;
    private Calendar maxDate = null;
    private Calendar minDate = null;

    private TextView monthLabel = null;
    private TextView yearLabel = null;

    private ZmCalendarCelNav prevButton = null;
    private ZmCalendarCelNav nextButton = null;

    private Boolean hideWeekHeader = false;
    private Boolean hideYear = false;

    /**
     * Calendar DAY_OF_WEEK values in column order, filled by computeWeekDays and read by the
     * header and the grid loop.
     */
    private int[] weekDays = new int[7];
    View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ZmCalendarView.this.shiftMonth(-1);
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            ZmCalendarView.this.shiftMonth(1);
        }
    };

    // used to set selected date when day view clicked
    View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Calendar cal;

            // if view is a celView, then set its date as the selectedDate
            if (view instanceof ZmCalendarCelView) {
                cal = Calendar.getInstance();
                cal.setTime(currentMonth.getTime()); // make new date copy
                // The cell's text is the day number render wrote into it, so setting it on a copy
                // of currentMonth gives the clicked date, e.g. text 17 while March is shown gives
                // March 17 at noon.
                int theDay = Integer.parseInt((String) ((ZmCalendarCelView) view).getText());
                cal.set(Calendar.DAY_OF_MONTH, theDay);
            } else {
                cal = Calendar.getInstance(); // create if not a celView
            }

            // Selection re-renders before the callback runs, so the callback sees the new
            // getSelectedDate and the highlighted cell.
            setSelectedDate(cal);

            if (null != dateSelectedCallback) {
                dateSelectedCallback.run();
            }
        }
    };

    private Runnable dateSelectedCallback = null;

    private Context context;
    private Integer highlightColor;

    public ZmCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        render();
    }

    public ZmCalendarView(Context context) {
        super(context);
        render();
    }

    public ZmCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        render();
    }

    public ZmCalendarView(final Context context, Calendar Month) {
        super(context);
        this.context = context;

        setCurrentMonth(Month);
    }

    public final void setHideYear(final Boolean value) {
        hideYear = value;
    }

    /**
     * The first call sets highlightColor to cyan, recolours the todayBackground drawable (cast to
     * GradientDrawable) and re-renders; later calls find cyan already stored and return at once.
     */
    public final void applyHighlightColor() {
        if (null != highlightColor && Color.CYAN == highlightColor) {
            return;
        }

        highlightColor = Color.CYAN;

        Drawable unwrappedDrawable = ContextCompat.getDrawable(getContext(), ResourceIds.Drawables.todayBackground);
        if (null != unwrappedDrawable) {
            GradientDrawable theDrawable = (GradientDrawable) unwrappedDrawable;
            theDrawable.setColor(highlightColor);
            this.invalidate();
        }

        render();
    }

    private void bindViews()
    {

        gridTable = (TableLayout) this.findViewById(ResourceIds.Views.gridTable);

        monthLabel = ((TextView) findViewById(ResourceIds.Views.monthLabel));
        yearLabel = ((TextView) findViewById(ResourceIds.Views.yearLabel));
        nextButton = ((ZmCalendarCelNav) findViewById(ResourceIds.Views.nextButton));
        prevButton = ((ZmCalendarCelNav) findViewById(ResourceIds.Views.prevButton));

        weekHeader = ((LinearLayout) findViewById(ResourceIds.Views.weekHeader));
    }


    private void computeWeekDays() {

        if (null == currentMonth) {
            return;
        }

        // Getting the first day of week for this locale, get a day from first column (e.g. SunMon...),
        // and shift the beginning of the week to that day
        int aDay = currentMonth.getFirstDayOfWeek();
        // Example: with Monday (2) as the first day of the week the array becomes 2,3,4,5,6,7,1,
        // since Saturday (7) wraps to Sunday (1).
        for (int index = 0; index < 7; index++) {
            weekDays[index] = aDay;
            if (aDay == 7) {
                aDay = 1;
            } else {
                aDay++;
            }
        }
    }

    /**
     * Sets the time fields on the caller's own Calendar and keeps that object, so later shiftMonth
     * calls move the caller's Calendar too.
     */
    public final void setCurrentMonth(Calendar Month) {
        Month.set(Calendar.HOUR_OF_DAY, 12);
        Month.set(Calendar.MINUTE, 0);
        Month.set(Calendar.SECOND, 0);
        Month.set(Calendar.MILLISECOND, 0);
        currentMonth = Month;

        render();
    }

    /**
     * Keeps the given object; days after it are disabled, and the next button is disabled when the
     * following month starts after it.
     */
    public final void setMaxDate(Calendar val) {
        val.set(Calendar.HOUR_OF_DAY, 12);
        val.set(Calendar.MINUTE, 0);
        val.set(Calendar.SECOND, 0);
        val.set(Calendar.MILLISECOND, 0);

        maxDate = val;
        render();
    }

    // set the earliest selectable date
    public final void setMinDate(Calendar val) {
        val.set(Calendar.HOUR_OF_DAY, 12);
        val.set(Calendar.MINUTE, 0);
        val.set(Calendar.SECOND, 0);
        val.set(Calendar.MILLISECOND, 0);

        minDate = val;
        render();
    }

    // sets the actual layout
    private void render() {

        this.bindViews();

        if (null == gridTable) {
            return;
        }

        // set the layout locale so the day headers appear with correct labels
        Locale theLocale = Locale.getDefault();

        if (null != monthLabel) {
            // %tB gives the full month name in the default locale; only its first letter is
            // uppercased and the rest is kept as formatted.
            monthLabel.setText(
                    String.format(theLocale, "%tB", currentMonth)
                            .substring(0, 1).toUpperCase(theLocale)
                            + String.format(theLocale, "%tB", currentMonth).substring(1));
        }

        if (null != yearLabel) {
            yearLabel.setText(currentMonth.get(Calendar.YEAR) + "");
        }


        // draw day names header
        TableRow myHeader = (TableRow) gridTable.getChildAt(0);
        computeWeekDays();

        if (null != myHeader) {

            Calendar thisDay = Calendar.getInstance();

            // The header row is read only at even child indices 0 to 12, so i/2 picks the weekDays
            // column; thisDay is moved to that weekday so %ta formats its short name.
            for (int i = 0; i < 14; i += 2) {
                TextView labelDayName = (TextView) myHeader.getChildAt(i);
                thisDay.set(Calendar.DAY_OF_WEEK, weekDays[i / 2]);

                if (null != labelDayName) {
                    labelDayName.setText(String.format(theLocale, "%ta", thisDay).toUpperCase());
                }
            }
        }

        Calendar spinDate = Calendar.getInstance();
        spinDate.setTime(currentMonth.getTime());

        int dayCount = 1;

        // spin through monthDayCels changing text and state
        for (int week = 1; week < 7; week++) {

            // Rows 1 to 6 of gridTable are weeks, row 0 being the header. Each row starts GONE and
            // becomes visible only once a day lands in it, so a month that fits in five weeks
            // shows no empty sixth row.
            TableRow row = (TableRow) gridTable.getChildAt(week);

            if (null != row) {
                row.setVisibility(View.GONE);

                for (int i = 0; i < 14; i += 2) {
                    ZmCalendarCelView thisCel = (ZmCalendarCelView) row.getChildAt(i);
                    // Each cell starts hidden and is filled only when the next day's weekday
                    // matches its column; otherwise dayCount does not advance. Example: a month
                    // starting on Wednesday in a Monday-first week leaves the Monday and Tuesday
                    // cells of row 1 hidden and puts 1 under Wednesday.
                    thisCel.setHidden();

                    // getActualMaximum gives the real month length, e.g. 30 for April or 29 for a
                    // leap-year February, so cells after the last day stay hidden.
                    if (dayCount <= spinDate.getActualMaximum(Calendar.DATE)) {
                        spinDate.set(Calendar.DATE, dayCount);

                        if (spinDate.get(Calendar.DAY_OF_WEEK) == weekDays[i / 2]) {
                            row.setVisibility(VISIBLE);

                            // important to set text before state...
                            thisCel.setText(String.valueOf(dayCount));
                            // setNormal runs before the selected and range checks, so each render
                            // starts the cell from a clean state and later checks override it.
                            thisCel.setNormal();
                            thisCel.refresh(false);

                            // compare with selected date, focus on it.
                            boolean flag;

                            flag = selectedDate != null
                                    && spinDate.get(Calendar.DATE) == selectedDate.get(Calendar.DATE)
                                    && spinDate.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
                                    && spinDate.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR);

                            if (flag) {
                                thisCel.setSelected();
                            }

                            // check whether this date is today
                            Calendar currentDay = Calendar.getInstance();

                            if (spinDate.get(Calendar.DATE) == currentDay.get(Calendar.DATE)
                                    && spinDate.get(Calendar.MONTH) == currentDay.get(Calendar.MONTH)
                                    && spinDate.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR)) {
                                thisCel.refresh(true);
                            }

                            // add hook to cel
                            thisCel.setOnClickListener(dayClickListener);

                            // check if this date is beyond max date
                            if (null != maxDate && spinDate.after(maxDate)) {
                                // This comes after selection, so a selected date outside the range
                                // is shown disabled and cannot be clicked.
                                thisCel.setDisabled();
                                thisCel.setOnClickListener(null); // remove hook for dates beyond max
                            }

                            // check if this date is before min date, and if so disable it
                            if (null != minDate && spinDate.before(minDate)) {
                                thisCel.setDisabled();
                                thisCel.setOnClickListener(null); // remove hook for dates below min
                            }

                            dayCount++;
                        }
                    }
                }
            }
        }

        // Listeners are set again on each render because an earlier render may have removed one
        // when its month reached minDate or maxDate.
        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(prevClickListener);
        }

        // make sure the prev and next are visible.
        nextButton.setNormal();
        prevButton.setNormal();
        // This probes the first day of the next month.
        spinDate.setTime(currentMonth.getTime());
        spinDate.set(Calendar.DAY_OF_MONTH, 1);
        // Example: showing March 15 with maxDate March 20, the probe is April 1 at noon, which is
        // after maxDate, so next is disabled.
        spinDate.add(Calendar.MONTH, 1);

        // check if the next month is beyond max month, and if so disable it
        if (null != maxDate && spinDate.after(maxDate)) {
            nextButton.setDisabled();
            nextButton.setOnClickListener(null);
        }

        // Back to day 1 of this month, then to the last day of the previous month.
        spinDate.add(Calendar.MONTH, -1);
        // Adding a month back returns to day 1 of the shown month, so one day less is the previous
        // month's last day. Example: with minDate March 1 while March is shown, the probe is the
        // last day of February, before minDate, so prev is disabled.
        spinDate.add(Calendar.DATE, -1);

        if (null != minDate && spinDate.before(minDate)) {
            prevButton.setDisabled();
            prevButton.setOnClickListener(null);
        }

        // Both hide flags only set GONE here; their setters store the value without rendering, so
        // a change takes effect on the next render.
        if (hideWeekHeader) {
            weekHeader.setVisibility(GONE);
        }

        if (hideYear) {
            yearLabel.setVisibility(GONE);
        }
    }


    public final void shiftMonth(int val) {

        // Calendar.add rolls the year over and clamps the day, e.g. January 31 plus one month
        // gives the last day of February.
        currentMonth.add(Calendar.MONTH, val);

        render();
    }

    public final Calendar getSelectedDate() {
        return selectedDate;
    }

    /**
     * Keeps the given object as the selection; render compares only its date, month and year, so
     * its time of day does not matter.
     */
    public final void setSelectedDate(Calendar val) {
        selectedDate = val;
        render();
    }

    public final void setHideWeekHeader(Boolean val) {
        hideWeekHeader = val;
    }

    // Other names the callers use.
    public final void setCurrentDate(Calendar val) {
        setCurrentMonth(val);
    }

    public final void setDisplayedDate(Calendar val) {
        setCurrentMonth(val);
    }

    public final void setToday(Calendar val) {
        setCurrentMonth(val);
    }

    public final void setStartDate(Calendar val) {
        setMinDate(val);
    }

    // A monthly pick needs only the day number, a yearly one no year.
    public final void setMonthMode(Boolean val) {
        setHideWeekHeader(val);
    }

    public final void setYearMode(Boolean val) {
        setHideYear(val);
    }

    public final void setDateSelectedCallback(Runnable callback) {
        dateSelectedCallback = callback;
    }
} // ZmCalendarView
