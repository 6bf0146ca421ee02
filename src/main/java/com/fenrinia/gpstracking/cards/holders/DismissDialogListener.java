/*
 * Dialog button handler that only dismisses its own dialog, whichever button fired.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    
    DismissDialogListener() {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
}
