/*
 * Dialog button handler that only dismisses its own dialog; the weekday picker uses it for its
 * cancel button.
 */
package com.fenrinia.gpstracking.agenda;

import android.content.DialogInterface;

final class AgendaDismissListener implements DialogInterface.OnClickListener {

  final AgendaEditorBase editor;

  AgendaDismissListener(AgendaEditorBase agendaeditorbase) {
    editor = agendaeditorbase;
  }

  @Override
  public final void onClick(DialogInterface dialoginterface, int i) {
    dialoginterface.dismiss();
  }
}
