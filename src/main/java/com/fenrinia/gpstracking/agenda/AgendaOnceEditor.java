/*
 * Edits a one-time agenda entry, held as a GroupFilter, through date and time text views, and
 * saves it to the MessageRepository with schedule type 4. Four Calendars from the base class are
 * shared across all methods: selectedStart/selectedEnd hold the chosen instants, and
 * rangeStart/rangeEnd hold the same span widened to whole days. onDismiss looks up and wires the
 * views, so every method that touches views relies on it having run first. getMonthNames sets a
 * fresh entry's defaults, onItemSelected loads an existing one, and fillDefaultField validates and
 * writes it.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;

import java.util.Calendar;

public final class AgendaOnceEditor extends AgendaEditorBase implements AgendaCallback {

	/**
	 * Both branches keep the "to" row visible; only the two time fields are hidden while the
	 * all-day box is checked, leaving the date fields.
	 */
	CompoundButton.OnCheckedChangeListener allDayListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				views.timeDateToLayout.setVisibility(View.VISIBLE);
				views.timeTo.setVisibility(View.GONE);
				views.timeFrom.setVisibility(View.GONE);
			} else {
				views.timeDateToLayout.setVisibility(View.VISIBLE);
				views.timeFrom.setVisibility(View.VISIBLE);
				views.timeTo.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Every field stays null until onDismiss looks it up in the inflated layout.
	 */
	private final class ViewHolder {
		TextView dateFrom;
		TextView timeFrom;
		TextView dateTo;
		TextView timeTo;
		CheckBox allDayCheck;
		LinearLayout timeDateToLayout;
	}

	private ViewHolder views = new ViewHolder();

	public AgendaOnceEditor(Context context) {
		super(context, R.layout.agenda_once);
		// The layout is inflated again here with no parent, and the result is what onDismiss
		// searches.
		this.view = this.inflater.inflate(R.layout.agenda_once, null);
		this.mode = 1;
	}

	@Override
	public final void fillDefaultField(GroupFilter message) {
		// An invalid range returns without saving or signalling anything; the check also
		// recomputes rangeStart/rangeEnd as a side effect.
		if (!isRangeValid())
			return;
		super.fillDefaultField(message);

		MessageRepository messageRepository = MessageRepositoryFactory.create(context);
		message.setScheduleType(Integer.valueOf(4));
		// All-day snaps the shared selected Calendars themselves, so the change outlives this
		// call, e.g. 14:30 to 15:30 on one day becomes 00:00:00 to 23:59:59 of that day.
		if (views.allDayCheck.isChecked()) {
			message.setAllDay(true);
			selectedStart.set(Calendar.SECOND, selectedStart.getActualMinimum(Calendar.SECOND));
			selectedStart.set(Calendar.HOUR_OF_DAY, selectedStart.getActualMinimum(Calendar.HOUR_OF_DAY));
			selectedStart.set(Calendar.MINUTE, selectedStart.getActualMinimum(Calendar.MINUTE));
			selectedEnd.set(Calendar.HOUR_OF_DAY, selectedEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
			selectedEnd.set(Calendar.MINUTE, selectedEnd.getActualMaximum(Calendar.MINUTE));
			selectedEnd.set(Calendar.SECOND, selectedEnd.getActualMaximum(Calendar.SECOND));
		} else {
			message.setAllDay(false);
		}
		// Copies are truncated so the selected Calendars are not changed again; the start date
		// becomes midnight of the start day and the end date the last second of the end day.
		Calendar onceStartTime = Calendar.getInstance();
		onceStartTime.setTimeInMillis(selectedStart.getTimeInMillis());
		onceStartTime.set(Calendar.SECOND, onceStartTime.getActualMinimum(Calendar.SECOND));
		onceStartTime.set(Calendar.HOUR_OF_DAY, onceStartTime.getActualMinimum(Calendar.HOUR_OF_DAY));
		onceStartTime.set(Calendar.MINUTE, onceStartTime.getActualMinimum(Calendar.MINUTE));

		Calendar onceEndTime = Calendar.getInstance();
		onceEndTime.setTimeInMillis(selectedEnd.getTimeInMillis());
		onceEndTime.set(Calendar.HOUR_OF_DAY, onceEndTime.getActualMaximum(Calendar.HOUR_OF_DAY));
		onceEndTime.set(Calendar.MINUTE, onceEndTime.getActualMaximum(Calendar.MINUTE));
		onceEndTime.set(Calendar.SECOND, onceEndTime.getActualMaximum(Calendar.SECOND));

		message.setStartDate(ApiUtils.millisToSeconds(onceStartTime.getTimeInMillis()));
		message.setEndDate(ApiUtils.millisToSeconds(onceEndTime.getTimeInMillis()));

		// The time fields keep the exact selected instants, already snapped to day bounds above
		// when all-day is checked.
		message.setStartTime(ApiUtils.toUnixSeconds(selectedStart));
		message.setEndTime(Integer.valueOf(ApiUtils.toUnixSeconds(selectedEnd)));
		messageRepository.addMessage(message);
	}

	@Override
	public final void getMonthNames() {
		// Each call moves the end one hour past whatever it holds, e.g. 10:00 becomes 11:00, so
		// calling it twice gives two hours.
		selectedEnd.add(Calendar.HOUR, 1);

		// The range is widened to whole days: midnight for the start, 23:59:59 for the end.
		rangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		rangeStart.set(Calendar.SECOND, rangeStart.getActualMinimum(Calendar.SECOND));
		rangeStart.set(Calendar.MINUTE, rangeStart.getActualMinimum(Calendar.MINUTE));

		rangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		rangeEnd.set(Calendar.SECOND, rangeEnd.getActualMaximum(Calendar.SECOND));
		rangeEnd.set(Calendar.MINUTE, rangeEnd.getActualMaximum(Calendar.MINUTE));

		views.dateFrom.setText(formatDate(selectedStart));
		views.timeFrom.setText(formatTime(selectedStart));

		views.dateTo.setText(formatDate(selectedEnd));
		views.timeTo.setText(formatTime(selectedEnd));
	}

	@Override
	public final void onDismiss() {
		views.dateFrom = (TextView) this.view.findViewById(R.id.tvDateFrom);
		views.timeFrom = (TextView) this.view.findViewById(R.id.tvTimeFrom);
		views.dateTo = (TextView) this.view.findViewById(R.id.tvDateTo);
		views.timeTo = (TextView) this.view.findViewById(R.id.tvTimeTo);
		views.allDayCheck = (CheckBox) this.view.findViewById(R.id.chkAllDay);
		views.timeDateToLayout = (LinearLayout) this.view.findViewById(R.id.llTimeDateTo);

		// The tags tell the shared day and time click listeners which Calendar each view edits,
		// start or end.
		views.allDayCheck.setOnCheckedChangeListener(allDayListener);

		views.dateFrom.setTag(selectedStart);
		views.dateFrom.setOnClickListener(dayClickListener);

		views.dateTo.setTag(selectedEnd);
		views.dateTo.setOnClickListener(dayClickListener);

		views.timeFrom.setTag(selectedStart);
		views.timeFrom.setOnClickListener(timeClickListener);

		views.timeTo.setTag(selectedEnd);
		views.timeTo.setOnClickListener(timeClickListener);
	}

	@Override
	public final boolean isRangeValid() {
		// The current selection is copied and widened to whole days before the base class
		// validates it, so the base check sees day bounds rather than exact times.
		rangeStart.setTimeInMillis(selectedStart.getTimeInMillis());
		rangeStart.set(Calendar.SECOND, rangeStart.getActualMinimum(Calendar.SECOND));
		rangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		rangeStart.set(Calendar.MINUTE, rangeStart.getActualMinimum(Calendar.MINUTE));

		rangeEnd.setTimeInMillis(selectedEnd.getTimeInMillis());
		rangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		rangeEnd.set(Calendar.MINUTE, rangeEnd.getActualMaximum(Calendar.MINUTE));
		rangeEnd.set(Calendar.SECOND, rangeEnd.getActualMaximum(Calendar.SECOND));
		return super.isRangeValid();
	}

	@Override
	public final void onItemSelected(GroupFilter message) {
		// This first shows the current start and end, and then the end fields are overwritten from
		// the message.
		refreshData();

		// Stored end times are in seconds and are converted back to milliseconds.
		if (message.getEndTime() != null) {
			selectedEnd.setTimeInMillis(ApiUtils.secondsToMillis(message.getEndTime().intValue()));
			views.dateTo.setText(formatDate(selectedEnd));
			views.timeTo.setText(formatTime(selectedEnd));
		} else {
			// selectedEnd falls back to the selected start, while both end fields are blanked.
			selectedEnd.setTimeInMillis(selectedStart.getTimeInMillis());
			views.dateTo.setText("");
			views.timeTo.setText("");
		}

		views.allDayCheck.setChecked(message.isAllDay());
		// A read-only editor only disables the checkbox here; it does not enable it.
		if (!this.editable)
			views.allDayCheck.setEnabled(false);
	}

	@Override
	public final void onItemDeleted(GroupFilter message) {
		// The start and end dates are unboxed, so they must be non-null; selectedEnd is left
		// unchanged.
		rangeStart.setTimeInMillis(ApiUtils.secondsToMillis(message.getStartDate().intValue()));
		rangeEnd.setTimeInMillis(ApiUtils.secondsToMillis(message.getEndDate().intValue()));
		selectedStart.setTimeInMillis(ApiUtils.secondsToMillis(message.getStartTime()));
	}

	@Override
	public final void refreshData() {
		// The base refresh runs first, then all four text views are rewritten from the selected
		// Calendars.
		super.refreshData();
		views.dateFrom.setText(formatDate(selectedStart));
		views.timeFrom.setText(formatTime(selectedStart));

		views.dateTo.setText(formatDate(selectedEnd));
		views.timeTo.setText(formatTime(selectedEnd));
	}
}
