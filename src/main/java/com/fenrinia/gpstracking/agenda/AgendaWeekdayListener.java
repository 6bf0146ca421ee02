/*
 * Positive-button handler for the weekday picker: it closes the dialog, sets the day of week of
 * the tagged Calendar to the picker's value and relabels the view with the weekday name.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class AgendaWeekdayListener
  implements android.content.DialogInterface.OnClickListener
{

    AgendaWeekdayListener(AgendaEditorBase agendaeditorbase, Calendar calendar, NumberPicker numberpicker, TextView textview, SimpleDateFormat simpledateformat)
    {
        editor = agendaeditorbase;
        cal = calendar;
        picker = numberpicker;
        tv = textview;
        sdf = simpledateformat;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        if(!cal.equals(editor.selectedStart))
            cal.equals(editor.selectedEnd);
        // Field 7 is Calendar.DAY_OF_WEEK, and the picker's values use the same 1 to 7 numbering,
        // so the value is stored as is and the date moves to that day within its current week.
        cal.set(7, picker.getValue());
        tv.setText(sdf.format(cal.getTime()));
    }

    final AgendaEditorBase editor;
    final Calendar cal;
    final NumberPicker picker;
    final TextView tv;
    final SimpleDateFormat sdf;
}
