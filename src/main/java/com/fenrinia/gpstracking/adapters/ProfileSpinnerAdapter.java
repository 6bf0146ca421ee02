package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrinia.gpstracking.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles an invitation can give (labels, values and descriptions matched by index). Without
 * withoutPrompt, row 0 is a "pick a profile" prompt and profile i is row i + 1. The open list
 * shows each label with its description.
 */
public final class ProfileSpinnerAdapter extends BaseAdapter {

    private final Context context;
    private final boolean withoutPrompt;
    private final int itemLayout;
    private final int dropDownLayout;
    private List<String> labels = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();
    private List<String> descriptions = new ArrayList<String>();

    public ProfileSpinnerAdapter(Context context, boolean withoutPrompt, int itemLayout, int dropDownLayout) {
        this.context = context;
        this.withoutPrompt = withoutPrompt;
        this.itemLayout = itemLayout;
        this.dropDownLayout = dropDownLayout;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setDescriptions(List<String> descriptions) {
        this.descriptions = descriptions;
    }

    private int offset() {
        return withoutPrompt ? 0 : 1;
    }

    @Override
    public int getCount() {
        return labels.size() + offset();
    }

    /** The profile value of a row; null for the prompt. */
    @Override
    public String getItem(int position) {
        int index = position - offset();
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, itemLayout, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, dropDownLayout, true);
    }

    private View bind(int position, View view, ViewGroup parent, int layout, boolean withDescription) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        int index = position - offset();
        String text = index < 0 ? context.getString(R.string.select_profile) : labels.get(index);
        if (withDescription && index >= 0 && index < descriptions.size()) {
            text += "\n" + descriptions.get(index);
        }
        ((TextView) view.findViewById(R.id.tvTitleSpinner)).setText(text);
        return view;
    }
}
