package com.fenrinia.gpstracking.agenda;

import android.view.View;

import com.brarinix.fenrinia.api.agenda.GroupFilter;

/**
 * Methods of an agenda editor; AgendaEditorBase defines the first four with matching signatures; onDismiss finds the views, getMonthNames sets the default times, onItemDeleted takes the range and start of an event, onItemSelected shows it, fillDefaultField saves the editor into it.
 */
public interface AgendaCallback {

    boolean isRangeValid();

    View getView();

    void fillDefaultField(GroupFilter filter);

    void onItemSelected(GroupFilter filter);

    void refreshData();

    void onItemDeleted(GroupFilter item);

    void onDismiss();

    void getMonthNames();
}
