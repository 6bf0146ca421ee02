/*
 * Runs when the delete confirmation is accepted. For an existing entry it logs the tap, hides the
 * entry through the message repository and reschedules alarms. Then, whether or not an event was
 * set, it starts the sync task on a background thread and pops the fragment's back stack to leave
 * the editor.
 */
package com.fenrinia.gpstracking.ui;

import android.content.DialogInterface;

import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.task.TaskFactory;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final EditAgendaFragment fragment;

    DeleteConfirmListener(EditAgendaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MessageRepository messageRepository = MessageRepositoryFactory.create(this.fragment.context);
        if (this.fragment.event != null) {
            EventReporter.sendEvent(this.fragment.context, "agenda", "calendarEventEdit", "tap", "delete");
            messageRepository.hideMessage(this.fragment.event);
            AgendaEditorBase.scheduleAlarms((int[]) null);
        }
        // The task runs on a plain background thread instead of the UI thread, and it also runs
        // when there was no event.
        new Thread() {
            public void run() {
                TaskFactory.create(DeleteConfirmListener.this.fragment.context).execute();
            }
        }.start();
        androidx.fragment.app.FragmentManager fragmentManager = this.fragment.getFragmentManager();
        // The back stack is popped only when it holds entries, so an empty stack is left alone.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }
}
