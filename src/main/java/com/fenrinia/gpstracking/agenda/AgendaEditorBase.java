/*
 * Builds the editing UI for an agenda item. Click listeners read a Calendar from a view's tag,
 * open a date, month-and-year, time or weekday dialog, write the choice back into that same
 * Calendar and relabel the view. Four shared Calendars (rangeStart, rangeEnd, selectedStart and
 * selectedEnd) are edited in place. After a change, the dialogs pull the other end of a pair along
 * when the two have crossed, and call refreshData each time they do. The mode field chooses which
 * pair the date picker checks. Static helpers format dates, schedule one alarm broadcast for
 * stored messages and build status titles from item JSON.
 */
package com.fenrinia.gpstracking.agenda;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.calendarview.ZmCalendarView;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AgendaEditorBase {

    /**
     * When false, every click listener below refuses to open a picker: four of them show a warning
     * toast and three return silently.
     */
    public boolean editable;
    protected Context context;
    /**
     * Chooses which Calendar pair the date picker checks after a change: 1 checks selectedStart
     * against selectedEnd, 2 checks rangeStart against rangeEnd, and any other value skips both
     * checks. It starts at 0, so neither check runs until it is set, and isRangeValid checks only
     * in mode 1.
     */
    protected int mode;
    protected LayoutInflater inflater;
    protected View view;

    /**
     * All four Calendars start at the current moment and are the objects the listeners expect as
     * view tags. The pickers tell start from end by comparing the tag with these references, so a
     * copy of selectedStart used as a tag would be handled as the end side.
     */
    protected Calendar rangeStart;
    protected Calendar rangeEnd;
    protected Calendar selectedStart;
    protected Calendar selectedEnd;

    // DIALOGS
    private Dialog weekdayDialog;
    /**
     * Each dialog field holds the last dialog of its kind that was shown.
     */
    private Dialog dialog;
    private Dialog yearMonthDialog;

    /**
     * Reassigned on every date-picker open; the OK handler reads the selection from this field, so
     * it always sees the view most recently inflated.
     */
    private ZmCalendarView calendarView;

    private SettingsStore api;

    public AgendaEditorBase(Context context, int mainLayout) {
        this.context = context;

        editable = true;

        // The inflater is kept because every picker dialog inflates its own layout from it.
        inflater = LayoutInflater.from(context);
        view = inflater.inflate(mainLayout, null);

        rangeStart = Calendar.getInstance();
        rangeEnd = Calendar.getInstance();
        selectedStart = Calendar.getInstance();
        selectedEnd = Calendar.getInstance();

        api = SettingsStoreFactory.create(context);
    }

    /**
     * Uses the default locale's short date style, so the text and the order of fields depend on
     * the device locale.
     */
    public static String formatDate(Calendar cal) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        return df.format(cal.getTime());
    }

    /**
     * Twelve-hour clock with a marker, so 14:05 is shown as 02:05 PM in an English locale. Each
     * helper here builds a new formatter per call, so no SimpleDateFormat instance is shared
     * between calls.
     */
    public static String formatTime(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(cal.getTime());
    }

    public static String formatWeekday(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        return sdf.format(cal.getTime());
    }

    public static String formatDay(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(cal.getTime());
    }

    /**
     * Day, then full month name (for example 05/March), used for yearly dates where the year is
     * left out.
     */
    public static String formatDayMonth(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMMM");
        return sdf.format(cal.getTime());
    }

    /**
     * Month name and year (for example March/2025), used for the month-and-year picker label.
     */
    protected static String formatMonthYear(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM/yyyy");
        return sdf.format(cal.getTime());
    }

    protected static String formatYear(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(cal.getTime());
    }

    /**
     * Returns the twelve month names of the default locale in Calendar order, so index 0 is
     * January and a list index can be written straight into Calendar.MONTH. Stepping one month at
     * a time from January covers all twelve, because Calendar.add keeps the day of month within
     * shorter months and so skips no name.
     */
    private static List<String> getMonthNames() {
        SimpleDateFormat month_date;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        List<String> months = new ArrayList<String>();

        for (int i = 0; i < 12; i++) {
            month_date = new SimpleDateFormat("MMMM");
            String month_name = month_date.format(cal.getTime());
            months.add(month_name);
            cal.add(Calendar.MONTH, 1);
        }
        return months;
    }

    public final View getView() {
        return view;
    }

    /**
     * The three entry points differ only in their flags: plain date, day-of-month only (month
     * mode), or day and month only (year mode).
     */
    protected final void showDatePicker(TextView textView, Calendar cal) {
        showDatePickerDialog(textView, cal, false, false);
    }

    protected final void showDatePickerFromMonthStart(TextView textView, Calendar cal) {
        showDatePickerDialog(textView, cal, true, false);
    }

    protected final void showDatePickerFromYearStart(TextView textView, Calendar cal) {
        showDatePickerDialog(textView, cal, false, true);
    }

    private void showDatePickerDialog(final TextView textView, final Calendar cal, final Boolean fromMonth,
                                      final Boolean fromYear) {
        calendarView = (ZmCalendarView) inflater.inflate(R.layout.zm_calendar, null);

        // The calendar view's first shown date is January 1 of this year in year mode, the first
        // of this month in month mode, and today otherwise.
        if (fromYear) {
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.MONTH, rangeStart.getActualMinimum(Calendar.MONTH));
            rangeStart.set(Calendar.DAY_OF_MONTH, rangeStart.getActualMinimum(Calendar.DAY_OF_MONTH));

            calendarView.setStartDate(rangeStart);
        } else if (fromMonth) {
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.DATE, 1);

            calendarView.setStartDate(rangeStart);
        } else {
            calendarView.setStartDate(Calendar.getInstance());
        }

        calendarView.setToday(Calendar.getInstance());

        calendarView.setMonthMode(fromMonth);
        calendarView.setYearMode(fromYear);

        // With a null cal the dialog opens on today instead of the tag's date.
        if (cal == null) {
            calendarView.setSelectedDate(Calendar.getInstance());
        } else {
            calendarView.setSelectedDate(cal);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        b.setView(calendarView);

        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();

                Calendar tmp = calendarView.getSelectedDate();

                // Compared by identity, because Calendar.equals compares the instant and calendar
                // settings and cannot tell start from end when both hold equal values.
                boolean isStart = cal == selectedStart;

                if (isStart) {
                } else if (cal.equals(selectedEnd)) {
                }

                tmp.set(Calendar.HOUR_OF_DAY, 0);
                tmp.set(Calendar.MINUTE, 0);
                tmp.set(Calendar.SECOND, 0);

                // Only year, month and date are copied, so cal keeps its own hour, minute and
                // second; the time fields cleared on tmp above do not reach it.
                cal.set(Calendar.YEAR, tmp.get(Calendar.YEAR));
                cal.set(Calendar.MONTH, tmp.get(Calendar.MONTH));
                cal.set(Calendar.DATE, tmp.get(Calendar.DATE));

                // In mode 1, the check compares year, month and day and ignores time. If the
                // selected start now falls after the selected end, the side not being edited is
                // moved to the edited date and keeps its own time. For example, setting start to
                // 10 March while end is 5 March moves end to 10 March. Any cal that is not
                // selectedStart is handled as the end side.
                if (mode == 1) {
                    if (selectedStart.get(Calendar.YEAR) > selectedEnd.get(Calendar.YEAR)
                            || (selectedStart.get(Calendar.YEAR) == selectedEnd.get(Calendar.YEAR)
                            && selectedStart.get(Calendar.MONTH) > selectedEnd.get(Calendar.MONTH))
                            || (
                            selectedStart.get(Calendar.YEAR) == selectedEnd.get(Calendar.YEAR)
                                    && selectedStart.get(Calendar.MONTH) == selectedEnd.get(Calendar.MONTH)
                                    && selectedStart.get(Calendar.DATE) > selectedEnd.get(Calendar.DATE)
                    )
                            ) {
                        if (isStart) {
                            selectedEnd.set(Calendar.YEAR, selectedStart.get(Calendar.YEAR));
                            selectedEnd.set(Calendar.MONTH, selectedStart.get(Calendar.MONTH));
                            selectedEnd.set(Calendar.DATE, selectedStart.get(Calendar.DATE));

                            refreshData();
                        } else {
                            selectedStart.set(Calendar.YEAR, selectedEnd.get(Calendar.YEAR));
                            selectedStart.set(Calendar.MONTH, selectedEnd.get(Calendar.MONTH));
                            selectedStart.set(Calendar.DATE, selectedEnd.get(Calendar.DATE));

                            refreshData();
                        }
                    }
                } else if (mode == 2) {
                    // Mode 2 repeats the same check for the range pair, telling rangeStart from
                    // the rest by identity.
                    boolean isRange = false;

                    if (cal == rangeStart) {
                        isRange = true;
                    } else if (cal.equals(rangeEnd)) {
                    }

                    if (rangeStart.get(Calendar.YEAR) > rangeEnd.get(Calendar.YEAR)
                            || (rangeStart.get(Calendar.YEAR) == rangeEnd.get(Calendar.YEAR)
                            && rangeStart.get(Calendar.MONTH) > rangeEnd.get(Calendar.MONTH))
                            || (
                            rangeStart.get(Calendar.YEAR) == rangeEnd.get(Calendar.YEAR)
                                    && rangeStart.get(Calendar.MONTH) == rangeEnd.get(Calendar.MONTH)
                                    && rangeStart.get(Calendar.DATE) > rangeEnd.get(Calendar.DATE)
                    )
                            ) {
                        if (isRange) {
                            rangeEnd.set(Calendar.YEAR, rangeStart.get(Calendar.YEAR));
                            rangeEnd.set(Calendar.MONTH, rangeStart.get(Calendar.MONTH));
                            rangeEnd.set(Calendar.DATE, rangeStart.get(Calendar.DATE));

                            refreshData();
                        } else {
                            rangeStart.set(Calendar.YEAR, rangeEnd.get(Calendar.YEAR));
                            rangeStart.set(Calendar.MONTH, rangeEnd.get(Calendar.MONTH));
                            rangeStart.set(Calendar.DATE, rangeEnd.get(Calendar.DATE));

                            refreshData();
                        }
                    }
                }

                // The label and a further check depend on the picker kind, and these checks
                // compare selectedStart with selectedEnd whatever the mode is.
                if (fromYear) {
                    textView.setText(formatDayMonth(cal));

                    // Year mode ignores the year and compares only month and day, as for a date
                    // that repeats every year. Setting start to 20/July while end is 10/May moves
                    // end to 20/July and leaves end's year unchanged.
                    if (isStart) {
                        if (selectedStart.get(Calendar.MONTH) > selectedEnd.get(Calendar.MONTH)
                                || (selectedStart.get(Calendar.MONTH) == selectedEnd.get(Calendar.MONTH)
                                && selectedStart.get(Calendar.DATE) > selectedEnd.get(Calendar.DATE))
                                ) {
                            selectedEnd.set(Calendar.MONTH, selectedStart.get(Calendar.MONTH));
                            selectedEnd.set(Calendar.DATE, selectedStart.get(Calendar.DATE));

                            refreshData();
                        }
                    } else {
                        if (selectedStart.get(Calendar.MONTH) > selectedEnd.get(Calendar.MONTH)
                                || (selectedStart.get(Calendar.MONTH) == selectedEnd.get(Calendar.MONTH)
                                && selectedStart.get(Calendar.DATE) > selectedEnd.get(Calendar.DATE))
                                ) {
                            selectedStart.set(Calendar.MONTH, selectedEnd.get(Calendar.MONTH));
                            selectedStart.set(Calendar.DATE, selectedEnd.get(Calendar.DATE));

                            refreshData();
                        }
                    }
                } else if (fromMonth) {
                    // Check range
                    textView.setText(formatDay(cal));

                    // Month mode compares the day of month alone: a start on the 25th against an
                    // end on the 12th moves end to the 25th, without touching the moved side's
                    // month or year.
                    if (isStart) {
                        if (selectedStart.get(Calendar.DATE) > selectedEnd.get(Calendar.DATE)) {
                            selectedEnd.set(Calendar.DATE, selectedStart.get(Calendar.DATE));

                            refreshData();
                        }
                    } else {
                        if (selectedStart.get(Calendar.DATE) > selectedEnd.get(Calendar.DATE)) {
                            selectedStart.set(Calendar.DATE, selectedEnd.get(Calendar.DATE));

                            refreshData();
                        }
                    }
                } else {
                    // The plain picker only relabels; any ordering for it comes from the mode
                    // check above.
                    textView.setText(formatDate(cal));
                }
            }
        });

        // Cancel does nothing beyond closing the dialog, so cal keeps its previous value.
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Tapping outside closes the dialog the same way Cancel does, leaving cal unchanged.
        dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * When month is true, the month wheel is hidden and the label shows only the year. The wheel's
     * value is still written back, but it starts at cal's month, so the month stays as it was.
     */
    protected final void showYearMonthPicker(final TextView textView, final Calendar cal, final boolean month) {
        View v = inflater.inflate(R.layout.agenda_dialog_year_month, null);

        AlertDialog.Builder b = new AlertDialog.Builder(context);

        final NumberPicker monthPicker = (NumberPicker) v.findViewById(R.id.npStartMonthEveryMonth);
        final NumberPicker yearPicker = (NumberPicker) v.findViewById(R.id.npStartYearEveryMonth);

        if (month) {
            monthPicker.setVisibility(View.GONE);
        }

        b.setView(v);

        List<String> months = getMonthNames();

        // Values 0 to 11 match Calendar.MONTH, with the localized names shown in their place.
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(months.size() - 1);
        monthPicker.setDisplayedValues(months.toArray(new String[months.size()]));

        Calendar currentDate = Calendar.getInstance();

        // The year wheel spans the current year minus 100 to plus 100, 201 values in all.
        yearPicker.setMinValue(currentDate.get(Calendar.YEAR) - 100);
        yearPicker.setMaxValue(currentDate.get(Calendar.YEAR) + 100);

        // The current year is set first and then overwritten by cal's own month and year, so the
        // wheels open on cal.
        yearPicker.setValue(currentDate.get(Calendar.YEAR));
        monthPicker.setValue(cal.get(Calendar.MONTH));
        yearPicker.setValue(cal.get(Calendar.YEAR));

        b.setNegativeButton(R.string.cancel, null);

        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Decided before cal changes, by identity for the same reason as in the date
                // picker.
                boolean isRange = false;

                if (cal == rangeStart) {
                    isRange = true;
                } else if (cal.equals(rangeEnd)) {
                }

                // Month is set before year and the day of month is left as is. With a lenient
                // Calendar, a day that does not exist in the new month rolls forward when the
                // fields are next computed; for example, day 31 set into a 30-day month becomes
                // the 1st of the next month.
                cal.set(Calendar.MONTH, monthPicker.getValue());
                cal.set(Calendar.YEAR, yearPicker.getValue());

                if (month) {
                    textView.setText(formatYear(cal));
                } else {
                    textView.setText(formatMonthYear(cal));
                }

                // The year is fixed first so the month check that follows sees equal years. For
                // example, with start at June of year Y+1 and end at March of year Y, end's year
                // becomes Y+1, then June after March moves end to June. Any cal other than
                // rangeStart is treated as the end side, whatever the mode.
                if (isRange) {
                    if (rangeStart.get(Calendar.YEAR) > rangeEnd.get(Calendar.YEAR)) {
                        rangeEnd.set(Calendar.YEAR, rangeStart.get(Calendar.YEAR));
                        refreshData();
                    }

                    if (rangeStart.get(Calendar.YEAR) == rangeEnd.get(Calendar.YEAR)
                            && rangeStart.get(Calendar.MONTH) > rangeEnd.get(Calendar.MONTH)) {
                        rangeEnd.set(Calendar.MONTH, rangeStart.get(Calendar.MONTH));
                        refreshData();
                    }
                } else {
                    // In the mirror case, an end earlier than start pulls start back, first its
                    // year and then its month; days are not compared.
                    if (rangeEnd.get(Calendar.YEAR) < rangeStart.get(Calendar.YEAR)) {
                        rangeStart.set(Calendar.YEAR, rangeEnd.get(Calendar.YEAR));
                        refreshData();
                    }

                    if (rangeEnd.get(Calendar.YEAR) == rangeStart.get(Calendar.YEAR)
                            && rangeEnd.get(Calendar.MONTH) < rangeStart.get(Calendar.MONTH)) {
                        rangeStart.set(Calendar.MONTH, rangeEnd.get(Calendar.MONTH));
                        refreshData();
                    }
                }
            }
        });

        yearMonthDialog = b.create();
        yearMonthDialog.setCanceledOnTouchOutside(true);
        yearMonthDialog.show();
    }

    /**
     * Each click listener reads the Calendar tag of the tapped view and edits that object in
     * place, ignoring views that have no tag. This one opens the plain date picker.
     */
    View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();

                return;
            }

            TextView tv = (TextView) v;

            if (tv.getTag() == null) {
                return;
            }

            Calendar cal = (Calendar) tv.getTag();

            showDatePicker(tv, cal);
        }
    };

    /**
     * Opens the day-of-month picker for the tagged Calendar.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            TextView tv = (TextView) v;

            if (tv.getTag() == null) {
                return;
            }

            Calendar cal = (Calendar) tv.getTag();

            showDatePickerFromMonthStart(tv, cal);
        }
    };

    /**
     * Opens the month-and-year picker with both wheels shown.
     */
    View.OnClickListener yearMonthClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            if (v.getTag() == null) {
                return;
            }

            final Calendar cal = (Calendar) v.getTag();

            showYearMonthPicker((TextView) v, cal, false);
        }
    };

    /**
     * Edits the time of day of the tagged Calendar through a 24-hour time dialog, although
     * formatTime writes the label in 12-hour form.
     */
    View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            if (v.getTag() == null) {
                return;
            }

            final Calendar cal = (Calendar) v.getTag();

            final TextView textView = (TextView) v;

            TimePickerDialog d = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    boolean isStart = cal == selectedStart;

                    if (isStart) {
                    } else if (cal.equals(selectedEnd)) {
                    }

                    // Seconds are zeroed, so the second-level comparisons below only matter when
                    // the other side has non-zero seconds, such as an end produced by the
                    // plus-one-second rule.
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);

                    // Do range check
                    if (isStart) {
                        // When the new start time is past the end time, end takes start's time
                        // plus one second. For example, start 14:30 against end 13:00 gives end
                        // 14:30:01. At 23:59:59 the added second rolls end into the next day.
                        if (cal.get(Calendar.HOUR_OF_DAY) > selectedEnd.get(Calendar.HOUR_OF_DAY)
                                ||
                                (cal.get(Calendar.HOUR_OF_DAY) == selectedEnd.get(Calendar.HOUR_OF_DAY)
                                        && cal.get(Calendar.MINUTE) > selectedEnd.get(Calendar.MINUTE))
                                ||
                                (cal.get(Calendar.HOUR_OF_DAY) == selectedEnd.get(Calendar.HOUR_OF_DAY)
                                        && cal.get(Calendar.MINUTE) == selectedEnd.get(Calendar.MINUTE) &&
                                        cal.get(Calendar.SECOND) > selectedEnd.get(Calendar.SECOND))) {
                            selectedEnd.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                            selectedEnd.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                            selectedEnd.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                            selectedEnd.add(Calendar.SECOND, 1);

                            refreshData();
                        }
                    } else {
                        // When the new end time is before start's time, start takes end's time
                        // minus one second. For example, end 08:00 against start 09:15 gives start
                        // 07:59:59, and an end of 00:00 rolls start back into the previous day.
                        // Only the time of day is compared, never the date.
                        if (cal.get(Calendar.HOUR_OF_DAY) < selectedStart.get(Calendar.HOUR_OF_DAY)
                                || (cal.get(Calendar.HOUR_OF_DAY) == selectedStart.get(Calendar.HOUR_OF_DAY)
                                && cal.get(Calendar.MINUTE) < selectedStart.get(Calendar.MINUTE))
                                ||
                                (cal.get(Calendar.HOUR_OF_DAY) == selectedStart.get(Calendar.HOUR_OF_DAY)
                                        && cal.get(Calendar.MINUTE) == selectedStart.get(Calendar.MINUTE)
                                && cal.get(Calendar.SECOND) < selectedStart.get(Calendar.SECOND))) {
                            selectedStart.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                            selectedStart.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                            selectedStart.set(Calendar.SECOND, cal.get(Calendar.SECOND));
                            selectedStart.add(Calendar.SECOND, -1);

                            refreshData();
                        }
                    }

                    // The label is set after the check and from cal, so it shows the chosen time
                    // even when the other side moved.
                    textView.setText(formatTime(cal));
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

            d.show();
        }
    };

    /**
     * Shows a wheel of localized weekday names for the tagged Calendar; AgendaWeekdayListener
     * applies the choice.
     */
    View.OnClickListener weekdayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                return;
            }

            final TextView tv = (TextView) v;

            if (tv.getTag() == null) {
                return;
            }

            final Calendar cal = (Calendar) tv.getTag();

            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            final NumberPicker picker = new NumberPicker(context);

            Calendar mycal = Calendar.getInstance();

            // The name list starts at the minimum DAY_OF_WEEK, Calendar.SUNDAY, so list position 0
            // lines up with picker value 1.
            mycal.set(Calendar.DAY_OF_WEEK, mycal.getActualMinimum(Calendar.DAY_OF_WEEK));

            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

            sdf.format(mycal.getTime());

            ArrayList<String> days = new ArrayList<String>();
            // Adds one name per day from the minimum to the maximum DAY_OF_WEEK, seven in all,
            // stepping the calendar one day each time.
            for (int i = mycal.getActualMinimum(Calendar.DAY_OF_WEEK); i <= mycal
                    .getActualMaximum(Calendar.DAY_OF_WEEK); i++) {
                days.add(sdf.format(mycal.getTime()));
                mycal.add(Calendar.DAY_OF_WEEK, 1);
            }

            // The picker values are the DAY_OF_WEEK constants themselves, so the chosen value can
            // be set on the Calendar without conversion.
            picker.setMinValue(mycal.getActualMinimum(Calendar.DAY_OF_WEEK));
            picker.setMaxValue(mycal.getActualMaximum(Calendar.DAY_OF_WEEK));
            picker.setDisplayedValues(days.toArray(new String[days.size()]));

            picker.setValue(cal.get(Calendar.DAY_OF_WEEK));

            alert.setView(picker);

            // Cancel only closes the dialog. OK hands the calendar, wheel, label and formatter to
            // the listener, which relabels the view with this same weekday-name formatter.
            alert.setNegativeButton(R.string.cancel, new AgendaDismissListener(AgendaEditorBase.this));

            alert.setPositiveButton(R.string.ok,
                    new AgendaWeekdayListener(AgendaEditorBase.this, cal, picker, tv, sdf));

            weekdayDialog = alert.create();
            weekdayDialog.setCanceledOnTouchOutside(true);
            weekdayDialog.show();
        }
    };

    /**
     * Opens the month-and-year picker with month set to true, which hides the month wheel, so only
     * the year changes and the label shows the year.
     */
    View.OnClickListener monthOnlyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                return;
            }

            if (v.getTag() == null) {
                return;
            }

            final Calendar cal = (Calendar) v.getTag();

            showYearMonthPicker((TextView) v, cal, true);
        }
    };

    /**
     * Opens the date picker in year mode, where the label shows only day and month and only those
     * are compared.
     */
    View.OnClickListener yearOnlyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!editable) {
                return;
            }

            if (v.getTag() == null) {
                return;
            }

            final Calendar cal = (Calendar) v.getTag();

            showDatePickerFromYearStart((TextView) v, cal);
        }
    };

    /**
     * In mode 1 the item is valid only if all four checks pass, each comparing full instants in
     * milliseconds: start is not after end, the range start is strictly before the range end, and
     * the selection lies within the range. Every other mode returns true without checking.
     */
    public boolean isRangeValid() {
        if (mode == 1) {
            if (!(selectedStart.getTimeInMillis() <= selectedEnd.getTimeInMillis()))
                return false;

            if (!(rangeStart.getTimeInMillis() < rangeEnd.getTimeInMillis()))
                return false;

            if (!(selectedStart.getTimeInMillis() >= rangeStart.getTimeInMillis()))
                return false;

            if (!(selectedEnd.getTimeInMillis() <= rangeEnd.getTimeInMillis()))
                return false;
        }

        return true;
    }

    /**
     * Passing null makes scheduleAlarms read all messages instead of filtering by type.
     */
    public static void scheduleAllAlarms() {
        scheduleAlarms(null);
    }

    /**
     * Collects the ids of the matching messages into an int array under the extra list and sets
     * one wake-up alarm at the alarm time of the first message. Request code 0 with
     * FLAG_CANCEL_CURRENT makes each call replace the previous pending broadcast, so only one such
     * alarm is pending at a time.
     */
    public static void scheduleAlarms(int[] types) {
        MessageRepository api = MessageRepositoryFactory.create(ZmApplication.appContext);

        List<GroupFilter> filters = types != null ? api.getMessagesByTypes(types) : api.getAllMessages();

        if (filters.size() > 0) {
            AlarmManager am = (AlarmManager) ZmApplication.appContext.getSystemService(Context.ALARM_SERVICE);

            int[] scheduledMessages = new int[filters.size()];

            for (int i = 0; i < filters.size(); i++) {
                scheduledMessages[i] = filters.get(i).getId().intValue();
            }

            Intent i = new Intent(ZmApplication.appContext, AlarmAgendaBroadcastReceiver.class);
            i.putExtra("list", scheduledMessages);

            PendingIntent pi = PendingIntent.getBroadcast(ZmApplication.appContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Alarm times are stored in seconds and converted to milliseconds for AlarmManager.
            // Only index 0 is read, so the order the repository returns decides which alarm is
            // set.
            Long nextAlarmTime = ApiUtils.secondsToMillis(filters.get(0).getAlarmTime().intValue());
            Calendar nextAlarmDate = Calendar.getInstance();

            nextAlarmDate.setTimeInMillis(nextAlarmTime);

            am.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pi);
        } else {
            // With no messages, any pending broadcast is cancelled. PendingIntent matching ignores
            // extras, so this intent without the list still matches the one set above.
            AlarmManager am = (AlarmManager) ZmApplication.appContext.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(ZmApplication.appContext, AlarmAgendaBroadcastReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(ZmApplication.appContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            am.cancel(pi);
        }
    }

    /**
     * Fills the owner id from the message repository's current owner only when it is null or only
     * whitespace; an owner that is already set is kept.
     */
    public void fillDefaultField(GroupFilter item) {
        if (item.getOwnerId() == null || item.getOwnerId().trim().equals("")) {
            item.setOwnerId(MessageRepositoryFactory.create(context).getCurrentOwnerId());
        }
    }

    public void onItemSelected(GroupFilter item) {

    }

    /**
     * Reads title and statusPermission from the item's JSON data and joins them with a dash. The
     * codes p, a and d become the localized pending, granted and declined strings, and any other
     * code is shown as stored. For example, title Visit with status a gives Visit - followed by
     * the granted text. Any failure, such as unparsable data or a missing key, returns an empty
     * string.
     */
    public static String getStatusTitle(GroupFilter item) {
        String title = "";
        try {
            JSONObject jo = new JSONObject(item.getData());
            String status = jo.getString("statusPermission");

            if (status.equals("p")) {
                status = ZmApplication.appContext.getString(R.string.pending);
            } else if (status.equals("a")) {
                status = ZmApplication.appContext.getString(R.string.granted);
            } else if (status.equals("d")) {
                status = ZmApplication.appContext.getString(R.string.declined);
            }

            title = jo.getString("title") + " - " + status;
        } catch (Exception ex) {
        }

        return title;
    }

    /**
     * Empty here, but the pickers call it whenever they move the other end of a pair, so an
     * override can redraw the affected fields.
     */
    public void refreshData() {
    }

}
