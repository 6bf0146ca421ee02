/*
 * Edits a yearly repeating agenda entry: selectedStart and selectedEnd hold the day, month and
 * time of each occurrence, and rangeStart and rangeEnd bound the years in which it repeats.
 * onDismiss finds the views, installs the repeat-end radio listener and ties each label to its
 * Calendar by tag. getMonthNames snaps the range to whole years and fills the labels,
 * onItemDeleted loads a stored filter, and refreshData rewrites the labels. fillDefaultField
 * checks the range, snaps it to whole years again, converts each Calendar to seconds and saves the
 * filter through a MessageRepository. The holder's views are assigned only in onDismiss, so the
 * methods that read them need it to have run first.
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

public final class EveryYearAgendaView extends AgendaEditorBase implements AgendaCallback
{
/**
 * Holds the view references; every field in it is null until onDismiss fills it.
 */
private EveryYearAgendaView.EveryYearHolder holder = new EveryYearAgendaView.EveryYearHolder();
/**
 * Hides both time labels (GONE) while all-day is checked and shows them (VISIBLE) otherwise.
 */
CompoundButton.OnCheckedChangeListener allDayListener = new CompoundButton.OnCheckedChangeListener()
{
@Override
public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
{
  if (isChecked)
  {
    EveryYearAgendaView.this.holder.startTime.setVisibility(8);
    EveryYearAgendaView.this.holder.endTime.setVisibility(8);
    return;
  }
  EveryYearAgendaView.this.holder.startTime.setVisibility(0);
  EveryYearAgendaView.this.holder.endTime.setVisibility(0);
}
};

  /**
   * Passes the layout id to the base class and also inflates it into view with no parent, the view
   * that onDismiss searches.
   */
  public EveryYearAgendaView(Context context)
  {
    super(context, R.layout.agenda_everyyear);
    this.view = this.inflater.inflate(R.layout.agenda_everyyear, null);
    this.mode = 5;
  }

  @Override
  public final void fillDefaultField(GroupFilter filter)
  {
    // The base check is called directly; the override below only delegates to it, so the result is
    // the same. On failure nothing is written or saved.
    if (!super.isRangeValid())
      return;
    super.fillDefaultField(filter);
    MessageRepository repository = MessageRepositoryFactory.create(this.context);
    filter.setRepeatType(Integer.valueOf(3));
    // rangeStart becomes 1 January at 00:00:00 of its own year; MONTH (field 2) is set to January
    // before DAY_OF_MONTH is snapped.
    this.rangeStart.set(2, this.rangeStart.getActualMinimum(2));
    this.rangeStart.set(5, this.rangeStart.getActualMinimum(5));
    this.rangeStart.set(11, this.rangeStart.getActualMinimum(11));
    this.rangeStart.set(12, this.rangeStart.getActualMinimum(12));
    this.rangeStart.set(13, this.rangeStart.getActualMinimum(13));
    // rangeEnd takes its maxima from rangeStart: MONTH 11 is DECEMBER, and because rangeStart is
    // now in January its day maximum is 31, so rangeEnd becomes 31 December 23:59:59 of rangeEnd's
    // own year.
    this.rangeEnd.set(2, this.rangeStart.getActualMaximum(2));
    this.rangeEnd.set(5, this.rangeStart.getActualMaximum(5));
    this.rangeEnd.set(11, this.rangeStart.getActualMaximum(11));
    this.rangeEnd.set(12, this.rangeStart.getActualMaximum(12));
    this.rangeEnd.set(13, this.rangeStart.getActualMaximum(13));
    // When all-day is checked, the start goes to the minimum and the end to the maximum of HOUR_OF_DAY,
    // MINUTE and SECOND before they are saved.
    if (this.holder.allDay.isChecked())
    {
      this.selectedStart.set(11, this.selectedStart.getActualMinimum(11));
      this.selectedStart.set(12, this.selectedStart.getActualMinimum(12));
      this.selectedStart.set(13, this.selectedStart.getActualMinimum(13));
      this.selectedEnd.set(11, this.selectedEnd.getActualMaximum(11));
      this.selectedEnd.set(12, this.selectedEnd.getActualMaximum(12));
      this.selectedEnd.set(13, this.selectedEnd.getActualMaximum(13));
    }
    // Each Calendar is converted from milliseconds to seconds; the range end written here is set
    // again below from the radio buttons.
    filter.setRangeStart(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeStart.getTimeInMillis()))));
    filter.setRangeEnd(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeEnd.getTimeInMillis()))));
    filter.setStartTime(ApiUtils.millisToSeconds(Long.valueOf(this.selectedStart.getTimeInMillis())));
    filter.setEndTime(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.selectedEnd.getTimeInMillis()))));
    // The all-day flag comes from the checkbox, the same one that decided the time widening above.
    filter.setAllDay(this.holder.allDay.isChecked());
    // a range end of 0 marks a repetition without end
    if (this.holder.foreverButton.isChecked())
      filter.setRangeEnd(Integer.valueOf(0));
    else
      filter.setRangeEnd(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeEnd.getTimeInMillis()))));
    // Saving comes last, after every field has been written.
    repository.save(filter);
  }

  @Override
  public final void getMonthNames()
  {
    // Applies the same whole-year snapping as fillDefaultField without saving, e.g. rangeStart 1
    // January 00:00:00 and rangeEnd 31 December 23:59:59, then fills the six labels from the
    // calendars.
    this.rangeStart.set(2, this.rangeStart.getActualMinimum(2));
    this.rangeStart.set(5, this.rangeStart.getActualMinimum(5));
    this.rangeStart.set(11, this.rangeStart.getActualMinimum(11));
    this.rangeStart.set(12, this.rangeStart.getActualMinimum(12));
    this.rangeStart.set(13, this.rangeStart.getActualMinimum(13));
    this.rangeEnd.set(2, this.rangeStart.getActualMaximum(2));
    this.rangeEnd.set(5, this.rangeStart.getActualMaximum(5));
    this.rangeEnd.set(11, this.rangeStart.getActualMaximum(11));
    this.rangeEnd.set(12, this.rangeStart.getActualMaximum(12));
    this.rangeEnd.set(13, this.rangeStart.getActualMaximum(13));
    this.holder.startYear.setText(formatYear(this.rangeStart));
    this.holder.startDay.setText(formatDayMonth(this.selectedStart));
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.endDay.setText(formatDayMonth(this.selectedEnd));
    this.holder.endTime.setText(formatTime(this.selectedEnd));
    this.holder.untilYear.setText(formatYear(this.rangeEnd));
  }

  /**
   * Adds nothing to the base check and moves no Calendar field.
   */
  @Override
  public final boolean isRangeValid()
  {
    return super.isRangeValid();
  }

  @Override
  public final void onDismiss()
  {
    this.holder.endDay = ((TextView)this.view.findViewById(R.id.tvEndDayEveryYear));
    this.holder.endTime = ((TextView)this.view.findViewById(R.id.tvEndTimeEveryYear));
    this.holder.startDay = ((TextView)this.view.findViewById(R.id.tvStartDayEveryYear));
    this.holder.startTime = ((TextView)this.view.findViewById(R.id.tvStartTimeEveryYear));
    this.holder.startYear = ((TextView)this.view.findViewById(R.id.tvStartYearEveryYear));
    this.holder.untilYear = ((TextView)this.view.findViewById(R.id.tvUntilYearEveryYear));
    this.holder.allDay = ((CheckBox)this.view.findViewById(R.id.chkAllDayEveryYear));
    this.holder.repeatGroup = ((RadioGroup)this.view.findViewById(R.id.rgRepeatUntil));
    this.holder.endDateButton = ((RadioButton)this.view.findViewById(R.id.rbEndDate));
    this.holder.foreverButton = ((RadioButton)this.view.findViewById(R.id.rbForever));
    // Shows untilYear for an end date and hides it (GONE) for forever; any other checked id is
    // ignored.
    this.holder.repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId)
      {
        if (checkedId == R.id.rbEndDate)
        {
          EveryYearAgendaView.this.holder.untilYear.setVisibility(0);
          return;
        }
        if (checkedId == R.id.rbForever)
          EveryYearAgendaView.this.holder.untilYear.setVisibility(8);
      }
    });
    this.holder.icon = ((ImageView)this.view.findViewById(R.id.ivAgendaIcon));
    this.holder.icon.setColorFilter(ContextCompat.getColor(this.context, R.color.agenda_icons_color_filter));
    // The year labels are tagged with rangeStart or rangeEnd and share monthOnlyClickListener; the
    // day labels share yearOnlyClickListener and the time labels timeClickListener, each tagged
    // with selectedStart or selectedEnd.
    this.holder.startYear.setTag(this.rangeStart);
    this.holder.startYear.setOnClickListener(this.monthOnlyClickListener);
    this.holder.untilYear.setTag(this.rangeEnd);
    this.holder.untilYear.setOnClickListener(this.monthOnlyClickListener);
    this.holder.startTime.setTag(this.selectedStart);
    this.holder.startTime.setOnClickListener(this.timeClickListener);
    this.holder.endTime.setTag(this.selectedEnd);
    this.holder.endTime.setOnClickListener(this.timeClickListener);
    this.holder.startDay.setTag(this.selectedStart);
    this.holder.startDay.setOnClickListener(this.yearOnlyClickListener);
    this.holder.endDay.setTag(this.selectedEnd);
    this.holder.endDay.setOnClickListener(this.yearOnlyClickListener);
    this.holder.allDay.setOnCheckedChangeListener(this.allDayListener);
  }

  @Override
  public final void onItemSelected(GroupFilter filter)
  {
    // refreshData runs first, so the labels show the calendars before the flags from the filter
    // are applied.
    refreshData();
    // Times are hidden for all-day entries. The checkbox itself is set from the filter here.
    if (filter.isAllDay())
    {
      this.holder.allDay.setChecked(true);
      this.holder.startTime.setVisibility(8);
      this.holder.endTime.setVisibility(8);
    }
    // Only the all-day checkbox is disabled for a read-only entry.
    if (!this.editable)
      this.holder.allDay.setEnabled(false);
    // A stored range end of 0 selects forever, which hides untilYear through the group listener;
    // getRangeEnd must not be null, because equals is called on it.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
    {
      this.holder.foreverButton.setChecked(true);
      // rangeEnd is replaced by a new Calendar at the current time, and untilYear still holds the
      // old instance from onDismiss, so it is tagged again to follow the field.
      this.rangeEnd = Calendar.getInstance();
      this.holder.untilYear.setTag(this.rangeEnd);
      return;
    }
    this.holder.endDateButton.setChecked(true);
  }

  @Override
  public final void refreshData()
  {
    // Only the label text is rewritten; visibility and check states are left alone.
    super.refreshData();
    this.holder.startYear.setText(formatYear(this.rangeStart));
    this.holder.startDay.setText(formatDayMonth(this.selectedStart));
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.endDay.setText(formatDayMonth(this.selectedEnd));
    this.holder.endTime.setText(formatTime(this.selectedEnd));
    this.holder.untilYear.setText(formatYear(this.rangeEnd));
  }

  @Override
  public final void onItemDeleted(GroupFilter filter)
  {
    // The stored seconds are turned back into milliseconds; rangeStart is loaded before the
    // fallback below reads its maxima.
    this.selectedStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getStartTime()));
    this.selectedEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getEndTime().intValue()));
    this.rangeStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeStart().intValue()));
    // With a range end of 0 there is no stored date, so rangeEnd becomes the current year with
    // month, day and time at rangeStart's maxima: a rangeStart in January gives a day maximum of
    // 31, so rangeEnd becomes 31 December 23:59:59.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
    {
      this.rangeEnd = Calendar.getInstance();
      this.rangeEnd.set(2, this.rangeStart.getActualMaximum(2));
      this.rangeEnd.set(5, this.rangeStart.getActualMaximum(5));
      this.rangeEnd.set(11, this.rangeStart.getActualMaximum(11));
      this.rangeEnd.set(12, this.rangeStart.getActualMaximum(12));
      this.rangeEnd.set(13, this.rangeStart.getActualMaximum(13));
      return;
    }
    this.rangeEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeEnd().intValue()));
  }

  /**
   * Groups the views looked up in onDismiss so the listeners and methods reach them without
   * further searches.
   */
  private final class EveryYearHolder
  {
    CheckBox allDay;
    TextView endDay;
    RadioButton endDateButton;
    TextView endTime;
    RadioButton foreverButton;
    ImageView icon;
    RadioGroup repeatGroup;
    TextView startDay;
    TextView startTime;
    TextView startYear;
    TextView untilYear;

    private EveryYearHolder()
    {
    }
  }
}
