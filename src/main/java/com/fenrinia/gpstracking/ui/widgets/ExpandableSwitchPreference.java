/*
 * Builds a switch preference whose summary can be folded away under its title. onCreateView
 * inflates preference_expandable_switch once and reuses it, and onBindView looks up the switch,
 * icon and title in that cached view on each bind. Flipping the switch updates the checked state
 * and notifies the change listener. Tapping the title or the icon toggles the summary and the
 * expanded flag, which keeps that state across later binds.
 */
package com.fenrinia.gpstracking.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.fenrinia.gpstracking.R;

public class ExpandableSwitchPreference extends CheckBoxPreference {
    public interface ExpandListener {

    }

    /**
     * Cached by onCreateView so every bind works on the same view and its current visibility
     * state.
     */
    protected View rootView;
    protected SwitchCompat switchView;
    protected ImageView expandIcon;
    protected TextView titleView;
    protected TextView summaryView;
    /**
     * True while the summary is shown; read at bind time so a rebind does not fold an expanded
     * summary.
     */
    protected boolean expanded = false;
    private ExpandListener expandListener = null;

    protected CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            self.setChecked(checked);
            self.callChangeListener(checked);
            if (expandListener != null) {
                ExpandListener listener = expandListener;
            }
        }
    };

    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Example: a visible summary becomes hidden, the icon becomes ic_expand and expanded
            // becomes false; the next tap reverses all three.
            if (summaryView.getVisibility() == View.VISIBLE) {
                summaryView.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.ic_expand);
                expanded = false;
            } else {
                summaryView.setVisibility(View.VISIBLE);
                expandIcon.setImageResource(R.drawable.ic_collapse);
                expanded = true;
            }
        }
    };

    protected ExpandableSwitchPreference self = this;

    public ExpandableSwitchPreference(Context context) {
        super(context);
    }

    public ExpandableSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public ExpandableSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is created but not used; only rootView is returned.
        super.onCreateView(parent);
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.preference_expandable_switch, parent, false);
        }

        return rootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        switchView = rootView.findViewById(android.R.id.checkbox);
        switchView.setOnCheckedChangeListener(checkedListener);

        expandIcon = rootView.findViewById(R.id.ivCollapseExpand);
        titleView = rootView.findViewById(android.R.id.title);
        // With an empty summary there is nothing to fold, so the icon is hidden and no click
        // listener is attached. summaryView is only looked up in this branch, which is also the
        // only one that installs the click listener that uses it.
        if (!TextUtils.isEmpty(getSummary())) {
            expandIcon.setVisibility(View.VISIBLE);
            expandIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.light_grey));
            expandIcon.setOnClickListener(clickListener);
            titleView.setOnClickListener(clickListener);

            summaryView = rootView.findViewById(android.R.id.summary);
            // When expanded is true the summary keeps the visibility it already has.
            if (!expanded) {
                summaryView.setVisibility(View.GONE);
                expandIcon.setImageResource(R.drawable.ic_expand);
            }
        } else {
            expandIcon.setVisibility(View.GONE);
        }
    }
}
