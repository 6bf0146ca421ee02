// Stand-in for Google Cloud Messaging's GCMRegistrar: registration never gives an id.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    /** No push service is reachable here: the request is logged and no id comes back. */
    public static void register(Context context, String... senderIds) {
        Log.w("GCMRegistrar", "push registration is not available: SERVICE_NOT_AVAILABLE");
    }

    public static void unregister(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }

    public static boolean isRegistered(Context context) {
        return false;
    }
}
