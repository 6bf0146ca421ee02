package com.fenrinia.gpstracking.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.brarinix.fenrinia.api.invite.Invite;
import com.fenrinia.gpstracking.R;

import java.util.List;

/** The invites of InviteScreenList, one radio row each; a tap selects the row and runs the selection callback. */
public final class InviteListAdapter extends BaseAdapter {

    private final Context context;
    private final List invites;
    private Runnable selectionCallback;
    private int selected = -1;

    public InviteListAdapter(Context context, List invites) {
        this.context = context;
        this.invites = invites;
    }

    public void setSelectionCallback(Runnable selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    /** The invite chosen, or null. */
    public Invite getSelected() {
        return selected < 0 ? null : getItem(selected);
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public Invite getItem(int position) {
        return (Invite) invites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RadioButton row = convertView instanceof RadioButton ? (RadioButton) convertView : new RadioButton(context);
        row.setId(R.id.rbSelected);
        row.setText(getItem(position).getName() + "\n" + getItem(position).getAddress());
        row.setChecked(position == selected);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selected = position;
                if (selectionCallback != null) {
                    selectionCallback.run();
                }
            }
        });
        return row;
    }
}
