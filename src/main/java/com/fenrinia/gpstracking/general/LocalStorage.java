package com.fenrinia.gpstracking.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

/** Keeps the avatar the user picked as a file in the app's files folder. */
public final class LocalStorage {

    private final Context context;

    public LocalStorage(Context context) {
        this.context = context;
    }

    public UserPreferences getUserPreferences() {
        UserPreferences preferences = new UserPreferences();
        File file = avatarFile();
        if (file.exists()) {
            preferences.customAvatar = BitmapFactory.decodeFile(file.getPath());
        }
        Device device = DeviceManager.getInstance(context).getDevice();
        if (device != null) {
            preferences.defaultAvatar = device.getAvatar(context);
        }
        return preferences;
    }

    public UserPreferences getPreferences() {
        return getUserPreferences();
    }

    public void saveCustomAvatar(Bitmap avatar) {
        try {
            FileOutputStream out = new FileOutputStream(avatarFile());
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "saveCustomAvatar(): " + e.getMessage());
        }
    }

    private File avatarFile() {
        return new File(context.getFilesDir(), "customAvatar.png");
    }
}
