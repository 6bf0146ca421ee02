package com.brarinix.fenrinia.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The month grid inflated from zm_calendar, as the agenda editors and the history slider use it. */
@RunWith(RobolectricTestRunner.class)
public class ZmCalendarViewTest {

	private ZmCalendarView calendar;

	private String label(int id) {
		return ((TextView) calendar.findViewById(id)).getText().toString();
	}

	private ZmCalendarCelView cell(String day) {
		TableLayout grid = calendar.findViewById(ResourceIds.Views.gridTable);
		for (int week = 1; week < 7; week++) {
			TableRow row = (TableRow) grid.getChildAt(week);
			for (int i = 0; i < 14; i += 2) {
				ZmCalendarCelView cel = (ZmCalendarCelView) row.getChildAt(i);
				if (cel.getVisibility() == View.VISIBLE && day.equals(cel.getText().toString())) {
					return cel;
				}
			}
		}
		throw new AssertionError("no day " + day);
	}

	@Test
	public void pagesMonthsAndPicksAnEnabledDay() {
		Locale.setDefault(Locale.US);
		calendar = (ZmCalendarView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.zm_calendar, null);
		calendar.setStartDate(new GregorianCalendar(2031, Calendar.FEBRUARY, 10));
		calendar.setDisplayedDate(new GregorianCalendar(2031, Calendar.FEBRUARY, 20));
		assertEquals("February", label(ResourceIds.Views.monthLabel));
		assertEquals("2031", label(ResourceIds.Views.yearLabel));
		cell("28");

		// Days before the start date can't be picked.
		assertFalse(cell("9").performClick());
		final int[] reported = new int[1];
		calendar.setDateSelectedCallback(new Runnable() {
			@Override
			public void run() {
				reported[0] = calendar.getSelectedDate().get(Calendar.DAY_OF_MONTH);
			}
		});
		assertTrue(cell("12").performClick());
		assertEquals(12, reported[0]);
		assertEquals(Calendar.FEBRUARY, calendar.getSelectedDate().get(Calendar.MONTH));

		calendar.findViewById(ResourceIds.Views.nextButton).performClick();
		assertEquals("March", label(ResourceIds.Views.monthLabel));
		cell("31");
		calendar.findViewById(ResourceIds.Views.prevButton).performClick();
		// January holds no day from the start date on, so it can't be paged to.
		calendar.findViewById(ResourceIds.Views.prevButton).performClick();
		assertEquals("February", label(ResourceIds.Views.monthLabel));
	}
}
