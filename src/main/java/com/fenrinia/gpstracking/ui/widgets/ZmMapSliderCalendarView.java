/*
 * Draws a calendar of the days from one month before the reference date up to it, highlights days
 * that have stored readings, and marks the selected day with a floating badge. loadCalendar binds
 * the child views, so the layout must already be inflated, then starts LoadEventsTask. That task
 * queries readings day by day in the background and records days with data in eventDays. When it
 * finishes, it fills the table cells and places the badge over the selected day after layout.
 * Tapping a day moves the badge and forwards the click to the listener from
 * setOnDateClickListener.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.fenrinia.gpstracking.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ZmMapSliderCalendarView extends RelativeLayout {

	private TableLayout calendarTable;
	private TextView monthLabel;
	TextView selectedDateView;
	private ProgressBar loadingBar;
	/**
	 * Set to the current time when the view is created; it ends both the queried and the drawn
	 * range and is drawn bold.
	 */
	private Calendar currentCalendar = Calendar.getInstance();
	/**
	 * Days with readings, keyed "year-month-day" with a 1-based month and no zero padding; written
	 * by the background loop and read when cells are drawn.
	 */
	private HashMap<String, Boolean> eventDays = new HashMap<String, Boolean>();
	private Locale locale;

	public ZmMapSliderCalendarView(Context context) {
		super(context);
	}

	public ZmMapSliderCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZmMapSliderCalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	Date selectedDate;
	RelativeLayout rootView;
	/**
	 * "yyyyMMdd" strings are fixed width, so comparing them as text orders days chronologically;
	 * both loops rely on this.
	 */
	SimpleDateFormat keyFormat;
	/**
	 * Maps each drawn day's keyFormat string to its cell; rebuilt every time the task finishes.
	 */
	HashMap<String, TextView> dayViews;

	public final void loadCalendar() {
		calendarTable = (TableLayout) findViewById(R.id.tlCalendarTable);
		monthLabel = (TextView) findViewById(R.id.tvMonth0);
		selectedDateView = (TextView) findViewById(R.id.tvSelectedDate);

		rootView = (RelativeLayout) findViewById(R.id.rlRootView);

		loadingBar = (ProgressBar) findViewById(R.id.pgrReadings);
		int mainColor = ContextCompat.getColor(getContext(), R.color.base_color_primary);
		loadingBar.getIndeterminateDrawable().setColorFilter(mainColor, android.graphics.PorterDuff.Mode.SRC_IN);
		loadingBar.getProgressDrawable().setColorFilter(mainColor, android.graphics.PorterDuff.Mode.SRC_IN);
		locale = Locale.getDefault();
		// Must be set before the task starts, since doInBackground formats with it.
		keyFormat = new SimpleDateFormat("yyyyMMdd");

		// Range start is one month back; the task advances this copy, leaving currentCalendar
		// untouched.
		Calendar rangeEnd = Calendar.getInstance();
		rangeEnd.setTime(currentCalendar.getTime());
		rangeEnd.add(Calendar.MONTH, -1);

		new LoadEventsTask(rangeEnd, currentCalendar).execute();
	}



	public final void setSelectedDate(Date selectedDate) {
		this.selectedDate = selectedDate;
	}

	/**
	 * Reads the tapped cell's Date tag, moves the badge over the matching cell, then always
	 * forwards the click, so dateClickListener must be set before the first tap.
	 */
	View.OnClickListener dayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedDate = (Date)v.getTag();
			TextView widget = dayViews.get(keyFormat.format(selectedDate));
			if (widget != null) {
				int[] rootViewLoc = new int[2];
				rootView.getLocationInWindow(rootViewLoc);

				int[] widgetViewLoc = new int[2];
				widget.getLocationInWindow(widgetViewLoc);

				// Subtracting the root's window position gives the cell's offset inside the root,
				// which is what the margins use.
				float widgetLeft = widgetViewLoc[0] - rootViewLoc[0];
				float widgetTop = widgetViewLoc[1] - rootViewLoc[1];

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)selectedDateView.getLayoutParams();
				// Badge offset: a cell at x 120 with a 60 px wide badge gives leftMargin 120 + 20
				// = 140; the top moves up a tenth of the badge height.
				layoutParams.leftMargin = (int)widgetLeft + (selectedDateView.getWidth() / 3);
				layoutParams.topMargin = ((int)widgetTop) - (selectedDateView.getHeight() / 10);
				selectedDateView.setLayoutParams(layoutParams);
				selectedDateView.setText(widget.getText());
				selectedDateView.setOnClickListener(dateClickListener);
				selectedDateView.setTag(selectedDate);

			}

			dateClickListener.onClick(v);
		}
	};

	View.OnClickListener noLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getContext(), getContext().getString(R.string.main_no_location), Toast.LENGTH_SHORT).show();
		}
	};

	public final void setOnDateClickListener(OnClickListener onDateClickListener) {
		this.dateClickListener = onDateClickListener;
	}

	public final Date getSelectedDate() {
		return selectedDate;
	}



	OnClickListener dateClickListener;

	public final class LoadEventsTask extends AsyncTask {

		private Calendar cursorCalendar;
		private Calendar endCalendar;
		private ReadingService dataSource;

		public LoadEventsTask(Calendar cursorCalendar, Calendar endCalendar) {
			this.cursorCalendar = cursorCalendar;
			this.endCalendar = endCalendar;
			dataSource = ReadingServiceFactory.create(getContext());
		}

		@Override
		protected final void onPreExecute() {
			loadingBar.setVisibility(View.VISIBLE);
			selectedDateView.setVisibility(View.GONE);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			loadingBar.setVisibility(View.GONE);
			selectedDateView.setVisibility(View.VISIBLE);

			if (calendarTable != null) {
				ReadingServiceFactory.create(getContext());
				dayViews = new HashMap<String, TextView>();
				Locale locale = Locale.getDefault();
				keyFormat = new SimpleDateFormat("yyyyMMdd");
				// Drawing restarts one month back from currentCalendar, independent of the task's
				// cursor, which the background loop has moved past the end.
				Calendar cursorCalendar = Calendar.getInstance();
				cursorCalendar.setTime(currentCalendar.getTime());
				cursorCalendar.add(Calendar.MONTH, -1);
				// Full month name from "%tB" in the default locale, with its first letter
				// uppercased.
				monthLabel.setText(String.format(locale, "%tB", cursorCalendar).substring(0, 1).toUpperCase(locale) + String.format(locale, "%tB", cursorCalendar).substring(1));

				// Row 0 holds weekday headers; getShortWeekdays is indexed from Calendar.SUNDAY =
				// 1, so i + 1, and column 0 is Sunday.
				TableRow weekdaysRow = ((TableRow)calendarTable.getChildAt(0));
				String[] weekdayNames = new DateFormatSymbols(locale).getShortWeekdays();
				for (int i=0; i<7; i++) {
					((TextView)weekdaysRow.getChildAt(i)).setText(weekdayNames[i+1]);
				}

				// Week rows sit at odd indices with month label rows between them: the first week
				// is row 1, after a Saturday the next is row 3, and row 2 can hold a label.
				int week = 1;
				while (keyFormat.format(cursorCalendar.getTime()).compareTo(keyFormat.format(currentCalendar.getTime())) <= 0) {

					String widgetSelectedDateStr = cursorCalendar.get(Calendar.YEAR) + "-" + (cursorCalendar.get(Calendar.MONTH) + 1) + "-" + cursorCalendar.get(Calendar.DAY_OF_MONTH);

					boolean bereq = false;
					if (eventDays != null && eventDays.size() >= 0) {
						if (eventDays.get(widgetSelectedDateStr) != null) {
							bereq = true;
						}
					}

					// On the 1st of a month, unless still in the first week row, the label row
					// just above the current week row shows the month name.
					if (cursorCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
						if (week > 1) {
							((TextView) calendarTable.getChildAt(week - 1)).setVisibility(View.VISIBLE);
							((TextView) calendarTable.getChildAt(week - 1)).setText(String.format(locale, "%tB", cursorCalendar).substring(0, 1).toUpperCase(locale) + String.format(locale, "%tB", cursorCalendar).substring(1));
						}
					}

					TableRow row = ((TableRow) calendarTable.getChildAt(week));
					if (row.getVisibility() != View.VISIBLE) {
						row.setVisibility(View.VISIBLE);
					}

					int dayOfWeek = cursorCalendar.get(Calendar.DAY_OF_WEEK);
					// Column is DAY_OF_WEEK - 1: Sunday 0 through Saturday 6.
					TextView widget = ((TextView) row.getChildAt(dayOfWeek - 1));
					widget.setText("" + cursorCalendar.get(Calendar.DAY_OF_MONTH));
					// getTime returns a new Date, so the tag keeps this day after the cursor
					// advances.
					widget.setTag(cursorCalendar.getTime());
					dayViews.put(keyFormat.format(cursorCalendar.getTime()), widget);
					// Days with readings and the reference day are bold; the rest are grey.
					if (!(bereq)&& keyFormat.format(cursorCalendar.getTime()).compareTo(keyFormat.format(currentCalendar.getTime())) != 0) {
						widget.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_light_text));
					} else {
						widget.setTypeface(null, Typeface.BOLD);
					}


					widget.setOnClickListener(dayClickListener);
					// week rows alternate with month label rows
					if (dayOfWeek == Calendar.SATURDAY) week += 2;
					cursorCalendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}

			// Posted so positions and badge size are read after layout; selectedDate must be set
			// by then, since it is formatted directly.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					TextView selectedDateWidget = dayViews.get(keyFormat.format(selectedDate));
					if (selectedDateWidget != null) {
						int[] rootViewLoc = new int[2];
						rootView.getLocationInWindow(rootViewLoc);

						int[] widgetViewLoc = new int[2];
						selectedDateWidget.getLocationInWindow(widgetViewLoc);

						float widgetLeft = widgetViewLoc[0] - rootViewLoc[0];
						float widgetTop = widgetViewLoc[1] - rootViewLoc[1];

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedDateView.getLayoutParams();
						layoutParams.leftMargin = (int) widgetLeft + (selectedDateView.getWidth() / 3);
						layoutParams.topMargin = ((int) widgetTop) - (selectedDateView.getHeight() / 10);
						selectedDateView.setLayoutParams(layoutParams);
						selectedDateView.setText(selectedDateWidget.getText());
						selectedDateView.setOnClickListener(dateClickListener);
						selectedDateView.setTag(selectedDate);
					}
				}
			});
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Inclusive loop, one query per day, so about a month of queries; it advances the
			// calendar passed in.
			while (keyFormat.format(this.cursorCalendar.getTime()).compareTo(keyFormat.format(this.endCalendar.getTime())) <= 0) {


				boolean bereq = false;
				// Calendar months are 0-based, hence + 1 for the query and the key.
				List<Reading> readings = dataSource.getReadingsForDate(this.cursorCalendar.get(Calendar.YEAR), this.cursorCalendar.get(Calendar.MONTH) + 1, this.cursorCalendar.get(Calendar.DAY_OF_MONTH));
				if (readings != null && readings.size() > 0) {
					bereq = true;
				}
				if (bereq) {
					// Key format must match the one built in onPostExecute, or marked days will
					// not be found.
					eventDays.put(this.cursorCalendar.get(Calendar.YEAR) + "-" + (this.cursorCalendar.get(Calendar.MONTH) + 1) + "-" + this.cursorCalendar.get(Calendar.DAY_OF_MONTH), Boolean.TRUE);
				}
				this.cursorCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			return null;
		}
	}

}
