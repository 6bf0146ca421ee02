package com.fenrinia.gpstracking.general;

import android.graphics.Bitmap;

/** The user's avatars, as LocalStorage reads them: the one picked (ImagePickerDialog) and this device's own. */
public final class UserPreferences {
    public Bitmap customAvatar;
    public Bitmap defaultAvatar;
}
