/*
 * Runs on the thread started by the send button. It prepares a Looper for that thread, then turns
 * on the event repository's sync.
 */
package com.fenrinia.gpstracking.ui;

import android.os.Looper;

final class PermissionRequestRunnable implements Runnable {
    final FamilyPermissionFragment fragment;

    PermissionRequestRunnable(FamilyPermissionFragment familyPermissionFragment) {
    	fragment = familyPermissionFragment;
    }

    @Override
    public void run() {
	    Looper.prepare();
	    fragment.permissionManager.setSyncEnabled(true);
    }
}
