/*
 * Shows one calendar as the screen by setting the main layout, inflating a ZmCalendarView on its
 * own and appending it to the root container. The calendar opens on the current month, with today
 * as both the latest enabled date and the selected date.
 */
package com.brarinix.fenrinia.calendarview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.Layouts.mainLayout);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        ZmCalendarView myCalendar = (ZmCalendarView) inflater.inflate
                (ResourceIds.Layouts.calendarViewLayout, null);
        LinearLayout layout = (LinearLayout) this.findViewById(ResourceIds.Views.rootContainer);

        // Each setter gets a fresh Calendar because the view keeps and changes the object it is
        // given; sharing one would let month navigation move the max date too.
        myCalendar.setCurrentMonth(Calendar.getInstance());
        myCalendar.setMaxDate(Calendar.getInstance());

        myCalendar.applyHighlightColor();
        myCalendar.setSelectedDate(Calendar.getInstance());
        layout.addView(myCalendar);
    }
}
