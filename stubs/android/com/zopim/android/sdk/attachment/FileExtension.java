// Stand-in for the Zopim chat SDK's FileExtension: a file's type from the ending of its name.
package com.zopim.android.sdk.attachment;

import java.io.File;
import java.util.Locale;

public enum FileExtension {
    JPEG, JPG, PNG, GIF, UNKNOWN;

    public static FileExtension getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        try {
            return valueOf(name.substring(dot + 1).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
