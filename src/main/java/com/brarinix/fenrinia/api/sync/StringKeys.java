package com.brarinix.fenrinia.api.sync;

import com.brarinix.fenrinia.api.preferences.SettingsStore;

/**
 * The server's endpoints. Each one is "<base address>/api/<key>"; the base address is the
 * setting "apiBaseUrl" (read by every sync client when it is built), so a run or a test points
 * the app at its own server by writing that setting.
 */
public final class StringKeys {

    public static final String BASE_URL_SETTING = "apiBaseUrl";

    /** The host the app's own phone-validator addresses use, taken while no base is set. */
    private static final String DEFAULT_BASE_URL = "https://apis.service.example";

    private static volatile String baseUrl = DEFAULT_BASE_URL;

    private StringKeys() {
    }

    static void load(SettingsStore settings) {
        String value = settings.getValue(BASE_URL_SETTING);
        baseUrl = value == null || value.trim().isEmpty() ? DEFAULT_BASE_URL : value.trim().replaceAll("/+$", "");
    }

    public static String getEndpoint(String key) {
        return baseUrl + "/api/" + key;
    }
}
