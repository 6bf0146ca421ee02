/*
 * Edits a monthly repeating agenda entry kept in a GroupFilter, using four inherited Calendar
 * objects: rangeStart and rangeEnd bound the months the repetition covers, and selectedStart and
 * selectedEnd hold the day and time of each occurrence. onDismiss finds the views and ties each
 * label to its Calendar through a tag and a click listener. getMonthNames seeds the calendars from
 * the current time, onItemDeleted loads them from a stored filter, and refreshData writes them
 * back to the labels. fillDefaultField snaps the range to whole months, converts each Calendar to
 * seconds and saves the filter through a MessageRepository. The holder's views are assigned only
 * in onDismiss, so every other method that reads them needs it to have run first.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;

import java.util.Calendar;

public final class EveryMonthAgendaView extends AgendaEditorBase implements AgendaCallback
{
/**
 * Holds the view references; every field in it is null until onDismiss fills it.
 */
private EveryMonthAgendaView.EveryMonthHolder holder = new EveryMonthAgendaView.EveryMonthHolder();
/**
 * Hides both time labels while all-day is checked and shows them again when it is unchecked;
 * visibility 8 is GONE, which also frees their layout space, and 0 is VISIBLE.
 */
CompoundButton.OnCheckedChangeListener allDayListener = new CompoundButton.OnCheckedChangeListener()
{
@Override
public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
{
  if (isChecked)
  {
    EveryMonthAgendaView.this.holder.startTime.setVisibility(8);
    EveryMonthAgendaView.this.holder.endTime.setVisibility(8);
    return;
  }
  EveryMonthAgendaView.this.holder.startTime.setVisibility(0);
  EveryMonthAgendaView.this.holder.endTime.setVisibility(0);
}
};

  /**
   * Passes the layout id to the base class and also inflates it here into view with no parent;
   * every findViewById in onDismiss searches this view.
   */
  public EveryMonthAgendaView(Context context)
  {
    super(context, R.layout.agenda_everymonth);
    this.view = this.inflater.inflate(R.layout.agenda_everymonth, null);
    this.mode = 4;
  }

  @Override
  public final void fillDefaultField(GroupFilter filter)
  {
    // super.fillDefaultField runs before the range check, so it has already run even when the
    // method returns below without saving.
    super.fillDefaultField(filter);
    MessageRepository repository = MessageRepositoryFactory.create(this.context);
    // isRangeValid rewrites rangeStart, rangeEnd and the month and year of both selected calendars
    // before its base check, so these calendars change even when it returns false.
    if (!isRangeValid())
      return;
    filter.setRepeatType(Integer.valueOf(2));
    // Fields 5, 11, 12 and 13 are DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
    this.rangeStart.set(5, this.rangeStart.getActualMinimum(5));
    this.rangeStart.set(11, this.rangeStart.getActualMinimum(11));
    this.rangeStart.set(12, this.rangeStart.getActualMinimum(12));
    this.rangeStart.set(13, this.rangeStart.getActualMinimum(13));
    // rangeEnd moves to the last second of its own month: in a month of 30 days it becomes day 30
    // at 23:59:59, while rangeStart above becomes day 1 at 00:00:00.
    this.rangeEnd.set(5, this.rangeEnd.getActualMaximum(5));
    // The hour, minute and second maxima (23, 59, 59) are the same whichever calendar they are
    // read from, so reading them from rangeStart gives the same end time.
    this.rangeEnd.set(11, this.rangeStart.getActualMaximum(11));
    this.rangeEnd.set(12, this.rangeStart.getActualMaximum(12));
    this.rangeEnd.set(13, this.rangeStart.getActualMaximum(13));
    // The all-day flag is read from the filter here, not from the checkbox.
    if (filter.isAllDay())
    {
      this.selectedStart.set(11, this.selectedStart.getActualMinimum(11));
      this.selectedStart.set(12, this.selectedStart.getActualMinimum(12));
      this.selectedStart.set(13, this.selectedStart.getActualMinimum(13));
      // An all-day occurrence stored as 09:15 to 10:15 is widened to 00:00:00 on its start day
      // through 23:59:59 on its end day.
      this.selectedEnd.set(11, this.selectedEnd.getActualMaximum(11));
      this.selectedEnd.set(12, this.selectedEnd.getActualMaximum(12));
      this.selectedEnd.set(13, this.selectedEnd.getActualMaximum(13));
    }
    filter.setRangeStart(Integer.valueOf(ApiUtils.toUnixSeconds(this.rangeStart)));
    filter.setRangeEnd(Integer.valueOf(ApiUtils.toUnixSeconds(this.rangeEnd)));
    filter.setStartTime(ApiUtils.toUnixSeconds(this.selectedStart));
    filter.setEndTime(Integer.valueOf(ApiUtils.toUnixSeconds(this.selectedEnd)));
    // a range end of 0 marks a repetition without end
    if (this.holder.foreverButton.isChecked())
      filter.setRangeEnd(Integer.valueOf(0));
    else
      filter.setRangeEnd(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeEnd.getTimeInMillis()))));
    // Saving comes last, after every field of the filter, including the range end chosen by the
    // radio buttons, has been written.
    repository.save(filter);
  }

  /**
   * Seeds a new entry from the current time: the range covers the current month from day 1 at
   * 00:00:00 to its last day at 23:59:59, and the occurrence runs from now until one hour later,
   * before all six labels are filled.
   */
  @Override
  public final void getMonthNames()
  {
    Calendar calendar = Calendar.getInstance();
    this.rangeEnd.setTimeInMillis(calendar.getTimeInMillis());
    this.rangeEnd.set(5, calendar.getActualMaximum(5));
    this.rangeEnd.set(11, calendar.getActualMaximum(11));
    this.rangeEnd.set(12, calendar.getActualMaximum(12));
    this.rangeEnd.set(13, calendar.getActualMaximum(13));
    this.rangeStart.setTimeInMillis(calendar.getTimeInMillis());
    this.rangeStart.set(5, calendar.getActualMinimum(5));
    this.rangeStart.set(11, calendar.getActualMinimum(11));
    this.rangeStart.set(12, calendar.getActualMinimum(12));
    this.rangeStart.set(13, calendar.getActualMinimum(13));
    this.selectedStart.setTimeInMillis(calendar.getTimeInMillis());
    this.selectedEnd.setTimeInMillis(calendar.getTimeInMillis());
    // Field 10 is HOUR, so the end lies one hour after the start, e.g. 14:20 to 15:20; a start of
    // 23:30 rolls the end over to 00:30 on the next day.
    this.selectedEnd.add(10, 1);
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.endTime.setText(formatTime(this.selectedEnd));
    this.holder.startDay.setText(formatDay(this.selectedStart));
    this.holder.endDay.setText(formatDay(this.selectedEnd));
    this.holder.startMonth.setText(formatMonthYear(this.rangeStart));
    this.holder.untilMonth.setText(formatMonthYear(this.rangeEnd));
    this.selectedStart.setTimeInMillis(this.selectedStart.getTimeInMillis());
    this.selectedEnd.setTimeInMillis(this.selectedEnd.getTimeInMillis());
    // Checking the end-date button also fires the group listener installed in onDismiss, which
    // makes untilMonth visible.
    this.holder.endDateButton.setChecked(true);
  }

  @Override
  public final void onDismiss()
  {
    // Each day and time label is tagged with the Calendar it edits, selectedStart or selectedEnd,
    // and shares the click listener for its kind; the month labels below get rangeStart and
    // rangeEnd with yearMonthClickListener.
    this.holder.endDay = ((TextView)this.view.findViewById(R.id.tvEndDayEveryMonth));
    this.holder.endDay.setTag(this.selectedEnd);
    this.holder.endDay.setOnClickListener(this.monthClickListener);
    this.holder.endTime = ((TextView)this.view.findViewById(R.id.tvEndTimeEveryMonth));
    this.holder.endTime.setTag(this.selectedEnd);
    this.holder.endTime.setOnClickListener(this.timeClickListener);
    this.holder.startDay = ((TextView)this.view.findViewById(R.id.tvStartDayEveryMonth));
    this.holder.startDay.setTag(this.selectedStart);
    this.holder.startDay.setOnClickListener(this.monthClickListener);
    this.holder.startMonth = ((TextView)this.view.findViewById(R.id.tvStartMonthEveryMonth));
    this.holder.startTime = ((TextView)this.view.findViewById(R.id.tvStartTimeEveryMonth));
    this.holder.startTime.setTag(this.selectedStart);
    this.holder.startTime.setOnClickListener(this.timeClickListener);
    this.holder.untilMonth = ((TextView)this.view.findViewById(R.id.tvUntilMonthEveryMonth));
    this.holder.allDay = ((CheckBox)this.view.findViewById(R.id.chkAllDayEveryMonth));
    this.holder.icon = ((ImageView)this.view.findViewById(R.id.ivAgendaIcon));
    // Tints the icon with the agenda color resource.
    this.holder.icon.setColorFilter(ContextCompat.getColor(this.context, R.color.agenda_icons_color_filter));
    this.holder.startMonth.setTag(this.rangeStart);
    this.holder.startMonth.setOnClickListener(this.yearMonthClickListener);
    this.holder.untilMonth.setTag(this.rangeEnd);
    this.holder.untilMonth.setOnClickListener(this.yearMonthClickListener);
    this.holder.allDay.setOnCheckedChangeListener(this.allDayListener);
    this.holder.repeatGroup = ((RadioGroup)this.view.findViewById(R.id.rgRepeatUntil));
    this.holder.endDateButton = ((RadioButton)this.view.findViewById(R.id.rbEndDate));
    this.holder.foreverButton = ((RadioButton)this.view.findViewById(R.id.rbForever));
    // Shows untilMonth for an end date and hides it (GONE) for forever; any other checked id
    // leaves it unchanged.
    this.holder.repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId)
      {
        if (checkedId == R.id.rbEndDate)
        {
          EveryMonthAgendaView.this.holder.untilMonth.setVisibility(0);
          return;
        }
        if (checkedId == R.id.rbForever)
          EveryMonthAgendaView.this.holder.untilMonth.setVisibility(8);
      }
    });
  }

  /**
   * refreshData runs first, so the labels show the calendars before the flags from the filter are
   * applied.
   */
  @Override
  public final void onItemSelected(GroupFilter filter)
  {
    refreshData();
    // setChecked also fires allDayListener when the value changes; the block below hides the times
    // directly, so they are hidden even when the box was already checked.
    this.holder.allDay.setChecked(filter.isAllDay());
    if (filter.isAllDay())
    {
      this.holder.startTime.setVisibility(8);
      this.holder.endTime.setVisibility(8);
    }
    // Only the all-day checkbox is disabled here for a read-only entry.
    if (!this.editable)
      this.holder.allDay.setEnabled(false);
    // A stored range end of 0 selects forever, which hides untilMonth through the group listener;
    // getRangeEnd must not be null, because equals is called on it.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
    {
      this.holder.foreverButton.setChecked(true);
      return;
    }
    this.holder.endDateButton.setChecked(true);
  }

  @Override
  public final void refreshData()
  {
    // Only the label text is rewritten from the calendars; visibility and check states are left
    // alone.
    super.refreshData();
    this.holder.endDay.setText(formatDay(this.selectedEnd));
    this.holder.startDay.setText(formatDay(this.selectedStart));
    this.holder.startMonth.setText(formatMonthYear(this.rangeStart));
    this.holder.untilMonth.setText(formatMonthYear(this.rangeEnd));
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.endTime.setText(formatTime(this.selectedEnd));
  }

  @Override
  public final boolean isRangeValid()
  {
    // Snaps rangeStart to day 1 at 00:00:00 and rangeEnd to its last day at 23:59:59.
    this.rangeStart.set(5, this.rangeStart.getActualMinimum(5));
    this.rangeStart.set(11, this.rangeStart.getActualMinimum(11));
    this.rangeStart.set(12, this.rangeStart.getActualMinimum(12));
    this.rangeStart.set(13, this.rangeStart.getActualMinimum(13));
    this.rangeEnd.set(5, this.rangeEnd.getActualMaximum(5));
    this.rangeEnd.set(11, this.rangeEnd.getActualMaximum(11));
    this.rangeEnd.set(12, this.rangeEnd.getActualMaximum(12));
    this.rangeEnd.set(13, this.rangeEnd.getActualMaximum(13));
    // Fields 2 and 1 are MONTH and YEAR: both selected calendars move into rangeStart's month and
    // year and keep their day and time. Under Calendar's default lenient handling, day 31 moved
    // into a 30-day month rolls over to day 1 of the next month.
    this.selectedStart.set(2, this.rangeStart.get(2));
    this.selectedStart.set(1, this.rangeStart.get(1));
    this.selectedEnd.set(2, this.rangeStart.get(2));
    this.selectedEnd.set(1, this.rangeStart.get(1));
    return super.isRangeValid();
  }

  @Override
  public final void onItemDeleted(GroupFilter filter)
  {
    // A range end of 0 has no end date to load, so rangeEnd falls back to the current time;
    // otherwise the stored seconds are turned back into milliseconds.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
      this.rangeEnd.setTimeInMillis(System.currentTimeMillis());
    else
      this.rangeEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeEnd().intValue()));
    this.selectedStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getStartTime()));
    this.selectedEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getEndTime().intValue()));
    this.rangeStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeStart().intValue()));
  }

  /**
   * Groups the views looked up in onDismiss so the listeners and methods reach them without
   * further searches.
   */
  private final class EveryMonthHolder
  {
    CheckBox allDay;
    TextView endDay;
    RadioButton endDateButton;
    TextView endTime;
    RadioButton foreverButton;
    ImageView icon;
    RadioGroup repeatGroup;
    TextView startDay;
    TextView startMonth;
    TextView startTime;
    TextView untilMonth;

    private EveryMonthHolder()
    {
    }
  }
}
