/*
 * Edits a weekly repeating agenda entry: selectedStart and selectedEnd give the weekday and time
 * of each occurrence, and rangeEnd gives the date on which the repetition stops. onDismiss finds
 * the views and tags each label with the Calendar it edits. getMonthNames seeds defaults that
 * reach a week past the current one, onItemDeleted loads a stored filter into the calendars, and
 * refreshData copies the calendars to the labels. fillDefaultField checks the range first, then
 * writes the range, start, end and all-day fields in seconds and saves through a
 * MessageRepository. The holder's views are assigned only in onDismiss, so the methods that read
 * them need it to have run first.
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

public final class EveryWeekAgendaView extends AgendaEditorBase implements AgendaCallback
{
/**
 * Holds the view references; every field in it is null until onDismiss fills it.
 */
private EveryWeekAgendaView.EveryWeekHolder holder = new EveryWeekAgendaView.EveryWeekHolder();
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
        EveryWeekAgendaView.this.holder.startTime.setVisibility(8);
        EveryWeekAgendaView.this.holder.endTime.setVisibility(8);
        return;
      }
      EveryWeekAgendaView.this.holder.startTime.setVisibility(0);
      EveryWeekAgendaView.this.holder.endTime.setVisibility(0);
    }
  };

  /**
   * Passes the layout id to the base class and also inflates it into view with no parent, the view
   * that onDismiss searches.
   */
  public EveryWeekAgendaView(Context context)
  {
    super(context, R.layout.agenda_everyweek);
    this.view = this.inflater.inflate(R.layout.agenda_everyweek, null);
    this.mode = 3;
  }

  @Override
  public final void fillDefaultField(GroupFilter filter)
  {
    // The check comes before anything else, so a failing range leaves the filter untouched and
    // unsaved.
    if (!isRangeValid())
      return;
    super.fillDefaultField(filter);
    MessageRepository repository = MessageRepositoryFactory.create(this.context);
    filter.setRepeatType(Integer.valueOf(1));
    // The range start is taken from the current time, not from rangeStart. Its HOUR_OF_DAY (11), MINUTE
    // (12) and SECOND (13) are set to their minimum.
    Calendar calendar = Calendar.getInstance();
    calendar.set(11, calendar.getActualMinimum(11));
    calendar.set(12, calendar.getActualMinimum(12));
    calendar.set(13, calendar.getActualMinimum(13));
    // If it is 16:45:12 now, the range start becomes today at 00:00:00, whatever rangeStart holds.
    filter.setRangeStart(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(calendar.getTimeInMillis()))));
    filter.setRangeEnd(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeEnd.getTimeInMillis()))));
    // Unlike the range, the all-day flag is taken from the checkbox.
    filter.setAllDay(this.holder.allDay.isChecked());
    if (this.holder.allDay.isChecked())
    {
      // An all-day occurrence is widened to 00:00:00 on the start day through 23:59:59 on the end
      // day before the conversion to seconds.
      this.selectedStart.set(11, this.selectedStart.getActualMinimum(11));
      this.selectedStart.set(12, this.selectedStart.getActualMinimum(12));
      this.selectedStart.set(13, this.selectedStart.getActualMinimum(13));
      this.selectedEnd.set(11, this.selectedEnd.getActualMaximum(11));
      this.selectedEnd.set(12, this.selectedEnd.getActualMaximum(12));
      this.selectedEnd.set(13, this.selectedEnd.getActualMaximum(13));
    }
    filter.setStartTime(ApiUtils.millisToSeconds(Long.valueOf(this.selectedStart.getTimeInMillis())));
    filter.setEndTime(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.selectedEnd.getTimeInMillis()))));
    // a range end of 0 marks a repetition without end
    if (this.holder.foreverButton.isChecked())
      filter.setRangeEnd(Integer.valueOf(0));
    else
      filter.setRangeEnd(Integer.valueOf(ApiUtils.millisToSeconds(Long.valueOf(this.rangeEnd.getTimeInMillis()))));
    // Saving comes last, after the range end has been set from the radio buttons.
    repository.save(filter);
  }

  /**
   * Seeds defaults from the calendars as they stand: rangeStart goes to the lowest DAY_OF_WEEK
   * value (field 7, SUNDAY) at 00:00:00 and rangeEnd to the highest (SATURDAY) at 23:59:59, both
   * within the calendar week, whose first day depends on the locale.
   */
  @Override
  public final void getMonthNames()
  {
    this.rangeStart.set(7, this.rangeStart.getActualMinimum(7));
    this.rangeStart.set(11, this.rangeStart.getActualMinimum(11));
    this.rangeStart.set(12, this.rangeStart.getActualMinimum(12));
    this.rangeStart.set(13, this.rangeStart.getActualMinimum(13));
    this.rangeEnd.set(7, this.rangeEnd.getActualMaximum(7));
    this.rangeEnd.set(11, this.rangeEnd.getActualMaximum(11));
    this.rangeEnd.set(12, this.rangeEnd.getActualMaximum(12));
    this.rangeEnd.set(13, this.rangeEnd.getActualMaximum(13));
    // Field 5 is DAY_OF_MONTH, so rangeEnd moves seven days past that SATURDAY, to the same
    // weekday a week later.
    this.rangeEnd.add(5, 7);
    this.selectedStart.setTimeInMillis(this.selectedStart.getTimeInMillis());
    // Field 10 is HOUR: selectedEnd moves one hour on from its current value, e.g. 09:00 to 10:00,
    // while selectedStart is not changed.
    this.selectedEnd.add(10, 1);
    this.holder.startWeekDay.setText(formatWeekday(this.selectedStart));
    this.holder.endWeekDay.setText(formatWeekday(this.selectedEnd));
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.endTime.setText(formatTime(this.selectedEnd));
    this.holder.repeatUntil.setText(formatDate(this.rangeEnd));
    // Checking the end-date button fires the group listener installed in onDismiss, which makes
    // repeatUntil visible.
    this.holder.endDateButton.setChecked(true);
  }

  @Override
  public final void onDismiss()
  {
    // The weekday and time labels are tagged with selectedStart or selectedEnd, and repeatUntil
    // with rangeEnd and dayClickListener; the tags hold the Calendar instances that exist when
    // this method runs.
    this.holder.endTime = ((TextView)this.view.findViewById(R.id.tvEndTimeyEveryWeek));
    this.holder.endWeekDay = ((TextView)this.view.findViewById(R.id.tvEndWeekDayEveryWeek));
    this.holder.repeatUntil = ((TextView)this.view.findViewById(R.id.tvRepeatUntilEveryWeek));
    this.holder.startTime = ((TextView)this.view.findViewById(R.id.tvStartTimeEveryWeek));
    this.holder.startWeekDay = ((TextView)this.view.findViewById(R.id.tvStartWeekDayEveryWeek));
    this.holder.allDay = ((CheckBox)this.view.findViewById(R.id.chkAllDayEveryWeek));
    this.holder.icon = ((ImageView)this.view.findViewById(R.id.ivAgendaIcon));
    this.holder.icon.setColorFilter(ContextCompat.getColor(this.context, R.color.agenda_icons_color_filter));
    this.holder.endTime.setTag(this.selectedEnd);
    this.holder.endTime.setOnClickListener(this.timeClickListener);
    this.holder.endWeekDay.setTag(this.selectedEnd);
    this.holder.endWeekDay.setOnClickListener(this.weekdayClickListener);
    this.holder.startTime.setTag(this.selectedStart);
    this.holder.startTime.setOnClickListener(this.timeClickListener);
    this.holder.startWeekDay.setTag(this.selectedStart);
    this.holder.startWeekDay.setOnClickListener(this.weekdayClickListener);
    this.holder.repeatUntil.setTag(this.rangeEnd);
    this.holder.repeatUntil.setOnClickListener(this.dayClickListener);
    this.holder.allDay.setOnCheckedChangeListener(this.allDayListener);
    this.holder.repeatGroup = ((RadioGroup)this.view.findViewById(R.id.rgRepeatUntil));
    this.holder.endDateButton = ((RadioButton)this.view.findViewById(R.id.rbEndDate));
    this.holder.foreverButton = ((RadioButton)this.view.findViewById(R.id.rbForever));
    // Shows repeatUntil for an end date and hides it (GONE) for forever; any other checked id is
    // ignored.
    this.holder.repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(RadioGroup group, int checkedId)
      {
        if (checkedId == R.id.rbEndDate)
        {
          EveryWeekAgendaView.this.holder.repeatUntil.setVisibility(0);
          return;
        }
        if (checkedId == R.id.rbForever)
          EveryWeekAgendaView.this.holder.repeatUntil.setVisibility(8);
      }
    });
  }

  @Override
  public final void onItemSelected(GroupFilter filter)
  {
    // refreshData runs first, so the labels show the calendars before the flags from the filter
    // are applied.
    refreshData();
    this.holder.allDay.setChecked(filter.isAllDay());
    if (filter.isAllDay())
    {
      this.holder.startTime.setVisibility(8);
      this.holder.endTime.setVisibility(8);
    }
    // Only the all-day checkbox is disabled for a read-only entry.
    if (!this.editable)
      this.holder.allDay.setEnabled(false);
    // A stored range end of 0 selects forever, which hides repeatUntil; getRangeEnd must not be
    // null, because equals is called on it.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
    {
      this.holder.foreverButton.setChecked(true);
      // rangeEnd is replaced by a new Calendar at the current time, and repeatUntil still holds
      // the old instance from onDismiss, so it is tagged again to follow the field.
      this.rangeEnd = Calendar.getInstance();
      this.holder.repeatUntil.setTag(this.rangeEnd);
      return;
    }
    this.holder.endDateButton.setChecked(true);
  }

  @Override
  public final void refreshData()
  {
    // Only the label text is rewritten; visibility and check states are left alone.
    super.refreshData();
    this.holder.endTime.setText(formatTime(this.selectedEnd));
    this.holder.endWeekDay.setText(formatWeekday(this.selectedEnd));
    this.holder.repeatUntil.setText(formatDate(this.rangeEnd));
    this.holder.startTime.setText(formatTime(this.selectedStart));
    this.holder.startWeekDay.setText(formatWeekday(this.selectedStart));
  }

  @Override
  public final void onItemDeleted(GroupFilter filter)
  {
    // The stored seconds are turned back into milliseconds for each Calendar.
    this.selectedStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getStartTime()));
    this.selectedEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getEndTime().intValue()));
    this.rangeStart.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeStart().intValue()));
    // With a range end of 0 there is no stored date, so rangeEnd becomes a new Calendar at
    // SATURDAY 23:59:59 of the current calendar week.
    if (filter.getRangeEnd().equals(Integer.valueOf(0)))
    {
      this.rangeEnd = Calendar.getInstance();
      this.rangeEnd.set(7, this.rangeEnd.getActualMaximum(7));
      this.rangeEnd.set(11, this.rangeEnd.getActualMaximum(11));
      this.rangeEnd.set(12, this.rangeEnd.getActualMaximum(12));
      this.rangeEnd.set(13, this.rangeEnd.getActualMaximum(13));
      return;
    }
    this.rangeEnd.setTimeInMillis(ApiUtils.secondsToMillis(filter.getRangeEnd().intValue()));
  }

  /**
   * Groups the views looked up in onDismiss so the listeners and methods reach them without
   * further searches.
   */
  private final class EveryWeekHolder
  {
    CheckBox allDay;
    RadioButton endDateButton;
    TextView endTime;
    TextView endWeekDay;
    RadioButton foreverButton;
    ImageView icon;
    RadioGroup repeatGroup;
    TextView repeatUntil;
    TextView startTime;
    TextView startWeekDay;

    private EveryWeekHolder()
    {
    }
  }
}
