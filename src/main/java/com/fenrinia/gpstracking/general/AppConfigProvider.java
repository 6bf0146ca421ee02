/*
 * Returns the PackageSettings entry of a newly built AppConfig that matches the running package
 * name, using the fixed name "com.fenrinia.gpstracking" when no Context is given.
 */
package com.fenrinia.gpstracking.general;

import android.content.Context;

import com.fenrinia.config.AppConfig;
import com.fenrinia.config.AppConfig.PackageSettings;

public final class AppConfigProvider {

    /**
     * Safe method for returning current package settings
     */
    public static PackageSettings getConfigForPackage(Context context) {
        String currentPackage;

        if (context != null) {
            currentPackage = context.getPackageName();
        }else{
            currentPackage = "com.fenrinia.gpstracking";
        }

        AppConfig config = new AppConfig();

        // Each fallback returns a new default PackageSettings, so callers never get null: a null
        // package name, a null or empty map, and a package missing from the map all end in one.
        if (currentPackage == null) {
            return config.new PackageSettings();
        }
        if (config.settingsByPackage == null) {
            return config.new PackageSettings();
        }
        if (config.settingsByPackage.size() <= 0) {
            return config.new PackageSettings();
        }

        PackageSettings pckgSettings = config.settingsByPackage.get(currentPackage);

        if (pckgSettings != null) {
            return pckgSettings;
        }else{
            return config.new PackageSettings();
        }
    }

}
