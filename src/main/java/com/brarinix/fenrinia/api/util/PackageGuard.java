package com.brarinix.fenrinia.api.util;

import android.text.TextUtils;

import com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException;

/**
 * Access check for factory calls.
 */
public final class PackageGuard {
    /** Throws a {@code ZmFactoryAccessDeniedException} if the given key is null or empty. */
    public static void requireNonEmpty(final String installationKey) throws ZmFactoryAccessDeniedException {
        // TextUtils.isEmpty treats both null and "" as empty, so either one is rejected.
        if (TextUtils.isEmpty(installationKey)) {
            // No message or cause is attached; callers learn only that access was denied.
            throw new ZmFactoryAccessDeniedException();
        }
    }

    /** Known client package names. */
    private static final String[] ALLOWED_PACKAGES = {
        "com.brarinix.fenrinia.api", "com.fenrinia.gpstracking",
        "com.fenrinia.familylocator"
    };
}
