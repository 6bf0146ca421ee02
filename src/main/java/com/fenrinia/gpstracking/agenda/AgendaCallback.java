package com.fenrinia.gpstracking.agenda;

import android.view.View;

import com.brarinix.fenrinia.api.agenda.GroupFilter;

/**
 * Methods of an agenda editor; AgendaEditorBase defines the first four with matching signatures.
 */
public interface AgendaCallback {

    boolean isRangeValid();

    View getView();

    void fillDefaultField(GroupFilter filter);

    void onItemSelected(GroupFilter filter);

    void loadViews();

    void onItemDeleted(GroupFilter item);

    void onDismiss();
}
