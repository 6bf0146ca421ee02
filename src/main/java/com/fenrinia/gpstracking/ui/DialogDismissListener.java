/*
 * Dialog button handler that only dismisses its dialog; addMember uses it as the cancel button of
 * the phone-verification prompt.
 */
package com.fenrinia.gpstracking.ui;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    final MapTimelineFragment fragment;

    DialogDismissListener(MapTimelineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
