/*
 * Replaces the ListPreference dialog with an AlertDialog fed by RowAdapter, which inflates one
 * preference_custom_list_row per entry. Entries and values are read each time the dialog opens,
 * and a row's radio button starts checked when its value equals the current value. Checking a
 * button unchecks the others in radioButtons, stores the value, shows the entry as summary,
 * notifies the change listener and dismisses the dialog.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrinia.gpstracking.R;

import java.util.ArrayList;

/**
 * A ListPreference whose dialog shows custom rows with radio buttons.
 *
 */
public class ListCustomPreference extends ListPreference {
    protected Context context;
    protected LayoutInflater inflater;
    protected CharSequence[] entries;
    /**
     * Collects every radio button the adapter binds, so that a new choice can clear the rest.
     */
    protected ArrayList<RadioButton> radioButtons;
    protected CharSequence[] entryValues;
    protected Dialog dialog;
    protected ListCustomPreference self;

    public ListCustomPreference(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.context = context;
        inflater = LayoutInflater.from(this.context);
        radioButtons = new ArrayList<>();
        self = this;
    }

    @Override
    protected void showDialog(Bundle state) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        entries = this.getEntries();
        entryValues = this.getEntryValues();
        builder.setTitle(this.getTitle());
        // The adapter click callback does nothing; selection is handled by each row's
        // CheckedListener instead.
        builder.setAdapter(new RowAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        dialog = builder.create();
        if (state != null) {
            // A non-null state is a saved dialog bundle, restored before the dialog is shown.
            dialog.onRestoreInstanceState(state);
        }

        // The preference itself is the dismiss listener, so the superclass's dismiss handling runs
        // when the dialog closes.
        dialog.setOnDismissListener(this);
        dialog.show();
    }
    private final class RowAdapter extends BaseAdapter {
        public RowAdapter() {
        }

        public int getCount() {
            // Relies on showDialog having loaded entries before the adapter is used.
            return entries.length;
        }

        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is filled every time it is shown, so a recycled convertView is rebound to the
         * text and radio button of its new position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.preference_custom_list_row, parent, false);
            }
            convertView.setTag(new ViewHolder(convertView, position));

            return convertView;
        }

        final class ViewHolder {
            private TextView textView = null;
            private RadioButton radioButton = null;

            ViewHolder(View view, int position) {
                this.textView = view.findViewById(R.id.custom_list_view_row_text_view);
                this.textView.setText(entries[position]);
                radioButton = view.findViewById(R.id.custom_list_view_row_radio_button);
                radioButton.setId(position);
                // The listener is removed before setting the checked state so that binding a row
                // does not count as a selection; a fresh one for this position is attached
                // afterwards.
                radioButton.setOnCheckedChangeListener(null);
                // Example: with values {"1","2"} and current value "2", only row 1 starts checked.
                radioButton.setChecked(entryValues[position].equals(self.getValue()));
                radioButtons.add(radioButton);
                radioButton.setOnCheckedChangeListener(new CheckedListener(position));
                // Tapping anywhere on the row checks its button, which fires CheckedListener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        radioButton.setChecked(true);

                    }
                });
            }

            class CheckedListener implements CompoundButton.OnCheckedChangeListener {
                private int position = 0;

                public CheckedListener(final int position) {
                    this.position = position;
                }

                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Unchecking events are ignored, so only the newly checked button drives the
                    // update. Example: tapping row 0 in the case above unchecks row 1, sets value
                    // "1", shows entry 0 as summary and dismisses.
                    if (checked) {
                        for (RadioButton radioButton: radioButtons) {
                            if (compoundButton != radioButton)
                                radioButton.setChecked(false);
                        }

                        // These casts require the entry values and entries to be Strings.
                        String value = (String) entryValues[this.position];
                        String label = (String) entries[this.position];
                        self.setValue(value);
                        self.setSummary(label);
                        self.callChangeListener(value);

                        dialog.dismiss();
                    }
                }
            }
        }
    }
}
