/*
 * Daily-recurring agenda form built on AgendaEditorBase, working on four shared calendars:
 * rangeStart and rangeEnd hold the first and last day, and selectedStart and selectedEnd hold the
 * time of day. onDismiss must run first, because it binds the views and listeners that
 * getMonthNames, refreshData and onItemSelected write to. onItemDeleted loads the calendars from a
 * stored agenda, isRangeValid snaps them to whole days before the base check, and fillDefaultField
 * copies them into the agenda in seconds and saves it.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;

import java.util.Calendar;

public final class EveryDayAgendaForm extends AgendaEditorBase implements AgendaCallback {
	
	/**
	 * Holder for the bound child views; its fields stay null until onDismiss fills them.
	 */
	EveryDayViews views;
	
	public EveryDayAgendaForm(Context context) {
		super(context, R.layout.agenda_everyday);
		
		views = new EveryDayViews();
		// All later findViewById calls search this inflated tree.
		view = inflater.inflate(R.layout.agenda_everyday, null);
		mode = 2;
	}

	/**
	 * The time rows are bound in onDismiss before this listener is attached, so the callback never
	 * sees them null.
	 */
	CompoundButton.OnCheckedChangeListener allDayListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton check, boolean checked) {
			
			if ( checked ) {
				views.endTimeLayout.setVisibility(View.GONE);
				views.startTimeLayout.setVisibility(View.GONE);
			} else {
				views.endTimeLayout.setVisibility(View.VISIBLE);
				views.startTimeLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	private final class EveryDayViews {
		TextView dateView;
		TextView timeFromView;
		TextView timeToView;
		TextView repeatUntilView;
		TextView startTimeLabel;
		TextView endTimeLabel;

		LinearLayout endTimeLayout;
		LinearLayout startTimeLayout;

		CheckBox allDayCheck;
		RadioGroup repeatGroup;
		RadioButton endDateRadio;
		RadioButton foreverRadio;
	}

	@Override
	public final void onDismiss() {
	
		views.dateView = (TextView) view.findViewById(R.id.tvDateEveryDay);
		views.timeFromView = (TextView) view.findViewById(R.id.tvTimeFromEveryDay);
		views.timeToView = (TextView) view.findViewById(R.id.tvTimeToEveryDay);
		views.repeatUntilView = (TextView) view.findViewById(R.id.tvRepeatUntilEveryDay);
		views.allDayCheck = (CheckBox) view.findViewById(R.id.chkAllDayEveryDay);
		views.endTimeLabel = (TextView) view.findViewById(R.id.tvAgendaEndTimeLabel);
		views.startTimeLabel = (TextView) view.findViewById(R.id.tvAgendaStartTimeLabel);
		

		// Each clickable view is tagged with the Calendar it shows, so one listener instance
		// serves both date views and another serves both time views, with the tag telling them
		// apart.
		views.dateView.setTag(rangeStart);
		views.dateView.setOnClickListener(dayClickListener);
		views.repeatUntilView.setTag(rangeEnd);
		views.repeatUntilView.setOnClickListener(dayClickListener);
		views.endTimeLayout = (LinearLayout) view.findViewById(R.id.llEndTime);
		views.startTimeLayout = (LinearLayout) view.findViewById(R.id.llStartTime);
		
		views.timeFromView.setTag(selectedStart);
		views.timeFromView.setOnClickListener(timeClickListener);
		views.timeToView.setTag(selectedEnd);
		views.timeToView.setOnClickListener(timeClickListener);
		views.allDayCheck.setOnCheckedChangeListener(allDayListener);
		views.repeatGroup = (RadioGroup) view.findViewById(R.id.rgRepeatUntil);
		views.endDateRadio = (RadioButton) view.findViewById(R.id.rbEndDate);
		views.foreverRadio = (RadioButton) view.findViewById(R.id.rbForever);

		// Also fires when code checks a radio, as getMonthNames and onItemSelected do.
		views.repeatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group,int checkedId) {

				if (checkedId == R.id.rbEndDate) {
					views.repeatUntilView.setVisibility(View.VISIBLE);

				} else if (checkedId == R.id.rbForever) {
					views.repeatUntilView.setVisibility(View.GONE);

				}

			}
		});
	}

	@Override
	public final void getMonthNames() {
		// Each call pushes the end one hour further: if selectedEnd reads 10:00 it becomes 11:00,
		// and a second call would make it 12:00.
		selectedEnd.add(Calendar.HOUR, 1);

		views.dateView.setText(formatDate(rangeStart));
		views.repeatUntilView.setText(formatDate(rangeEnd));
		views.timeFromView.setText(formatTime(selectedStart));
		views.timeToView.setText(formatTime(selectedEnd));
		views.timeToView.setVisibility(View.VISIBLE);
		views.timeFromView.setVisibility(View.VISIBLE);
		views.endTimeLabel.setVisibility(View.VISIBLE);
		views.startTimeLabel.setVisibility(View.VISIBLE);
		views.endDateRadio.setChecked(true);
	}

	@Override
	public final void refreshData() {
		// Only rewrites the texts; visibility and checked states stay as they are.
		views.dateView.setText(formatDate(rangeStart));
		views.repeatUntilView.setText(formatDate(rangeEnd));
		views.timeFromView.setText(formatTime(selectedStart));
		views.timeToView.setText(formatTime(selectedEnd));
	}

	@Override
	public final void fillDefaultField(GroupFilter agenda) {
		super.fillDefaultField(agenda);
		// An invalid range returns without saving, but isRangeValid has already normalized the
		// calendars either way.
		if ( isRangeValid() == false )
			return;
		
		MessageRepository messageRepository = MessageRepositoryFactory.create(context);

		agenda.setRecurrenceType(Integer.valueOf(0));


		// The start day snaps to 00:00:00 and the end day to 23:59:59, as isRangeValid already
		// set; milliseconds keep their previous value.
		rangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		rangeStart.set(Calendar.MINUTE, rangeStart.getActualMinimum(Calendar.MINUTE));
		rangeStart.set(Calendar.SECOND, rangeStart.getActualMinimum(Calendar.SECOND));

		rangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		rangeEnd.set(Calendar.MINUTE, rangeEnd.getActualMaximum(Calendar.MINUTE));
		rangeEnd.set(Calendar.SECOND, rangeEnd.getActualMaximum(Calendar.SECOND));

		// An all-day event spans its whole day, so a 09:30 to 17:00 selection is saved as 00:00:00
		// to 23:59:59.
		if ( views.allDayCheck.isChecked() ) {
			selectedStart.set(Calendar.HOUR_OF_DAY, selectedStart.getActualMinimum(Calendar.HOUR_OF_DAY));
			selectedStart.set(Calendar.MINUTE, selectedStart.getActualMinimum(Calendar.MINUTE));
			selectedStart.set(Calendar.SECOND, selectedStart.getActualMinimum(Calendar.SECOND));

			selectedEnd.set(Calendar.HOUR_OF_DAY, selectedEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
			selectedEnd.set(Calendar.MINUTE, selectedEnd.getActualMaximum(Calendar.MINUTE));
			selectedEnd.set(Calendar.SECOND, selectedEnd.getActualMaximum(Calendar.SECOND));
		}

		agenda.setAllDay(views.allDayCheck.isChecked());
		agenda.setStartDate(ApiUtils.millisToSeconds(rangeStart.getTimeInMillis()));

		// A repeat-until of 0 marks a series with no end; onItemSelected and onItemDeleted read 0
		// the same way.
		if ( views.foreverRadio.isChecked() ) {
			agenda.setRepeatUntil(0);
		} else {
			agenda.setRepeatUntil(ApiUtils.millisToSeconds(rangeEnd.getTimeInMillis()));
		}
		
		// The times are stored as full timestamps on the first day, since isRangeValid moved them
		// onto rangeStart's date.
		agenda.setStartTime(ApiUtils.millisToSeconds(selectedStart.getTimeInMillis()));
		agenda.setEndTime(Integer.valueOf(ApiUtils.millisToSeconds(selectedEnd.getTimeInMillis())));
		
		messageRepository.addMessage(agenda);
	}

	@Override
	public final boolean isRangeValid() {

		rangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		rangeStart.set(Calendar.MINUTE, rangeStart.getActualMinimum(Calendar.MINUTE));
		rangeStart.set(Calendar.SECOND, rangeStart.getActualMinimum(Calendar.SECOND));

		rangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		rangeEnd.set(Calendar.MINUTE, rangeEnd.getActualMaximum(Calendar.MINUTE));
		rangeEnd.set(Calendar.SECOND, rangeEnd.getActualMaximum(Calendar.SECOND));

		// Both times move to the start day and keep their hour and minute, e.g. rangeStart 5 March
		// with selectedEnd 7 March 16:00 gives 5 March 16:00.
		selectedStart.set(Calendar.YEAR,rangeStart.get(Calendar.YEAR));
		selectedStart.set(Calendar.MONTH,rangeStart.get(Calendar.MONTH));
		selectedStart.set(Calendar.DATE,rangeStart.get(Calendar.DATE));

		selectedEnd.set(Calendar.YEAR,rangeStart.get(Calendar.YEAR));
		selectedEnd.set(Calendar.MONTH,rangeStart.get(Calendar.MONTH));
		selectedEnd.set(Calendar.DATE,rangeStart.get(Calendar.DATE));

		return super.isRangeValid();
	}

	@Override
	public final void onItemSelected(GroupFilter agenda) {
		refreshData();
		
		// When the checked state changes, allDayListener also runs, so the time rows follow the
		// saved all-day flag.
		if ( agenda.isAllDay() ) {
			views.timeToView.setVisibility(View.GONE);
			views.timeFromView.setVisibility(View.GONE);
			views.endTimeLabel.setVisibility(View.GONE);
			views.startTimeLabel.setVisibility(View.GONE);
			
			views.allDayCheck.setChecked(true);
		} else {
			views.timeToView.setVisibility(View.VISIBLE);
			views.timeFromView.setVisibility(View.VISIBLE);
			views.endTimeLabel.setVisibility(View.VISIBLE);
			views.startTimeLabel.setVisibility(View.VISIBLE);
			views.allDayCheck.setChecked(false);
		}
		
		if ( !editable )
			views.allDayCheck.setEnabled(false);

		// Checking forever fires the group listener, which hides the repeat-until date.
		if ( agenda.getRepeatUntil().equals(0) ) {
			views.foreverRadio.setChecked(true);
		} else {
			views.endDateRadio.setChecked(true);
		}
	}

	@Override
	public final void onItemDeleted(GroupFilter agenda) {
		
		// With no stored end date, the form proposes today at 23:59:59 as the end.
		if ( agenda.getRepeatUntil().equals(0) ) {
			rangeEnd.setTimeInMillis(System.currentTimeMillis());
			rangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
			rangeEnd.set(Calendar.MINUTE, rangeEnd.getActualMaximum(Calendar.MINUTE));
			rangeEnd.set(Calendar.SECOND, rangeEnd.getActualMaximum(Calendar.SECOND));
		} else {
			rangeEnd.setTimeInMillis(ApiUtils.secondsToMillis(agenda.getRepeatUntil().intValue()));
		}
		
		// The agenda stores seconds, which are converted back to milliseconds for the calendars.
		selectedStart.setTimeInMillis(ApiUtils.secondsToMillis(agenda.getStartTime()));
		selectedEnd.setTimeInMillis(ApiUtils.secondsToMillis(agenda.getEndTime().intValue()));
		
		rangeStart.setTimeInMillis(ApiUtils.secondsToMillis(agenda.getStartDate().intValue()));
	}
}
