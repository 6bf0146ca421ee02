/*
 * Checks a password against the usePasswordHash value in the configuration of the device whose id
 * is stored under deviceId in settings. The expected string is rebuilt from the stored
 * accountCTime, that device id and the password through ApiUtils.md5, then compared by exact
 * string equality.
 */
package com.brarinix.fenrinia.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

public class PasswordValidator
{
    /**
     * Returns false as soon as any input, setting, device, config value or hash step is null, or
     * the password is empty. Only an exact match returns true.
     */
    public static boolean isPasswordValid(String password, Context context)
    {
        if (context == null)
        {
            return false;
        }

        if (password == null)
        {
            return false;
        }

        if (TextUtils.isEmpty(password))
        {
            return false;
        }

        SettingsStore settings = SettingsStoreFactory.create(context);
        final String MdfId = settings.getValue("deviceId");

        if (MdfId == null)
        {
            return false;
        }

        Device device = DeviceManager.getInstance(context).getDevice(MdfId);
        if (device == null)
        {
            return false;
        }

        final String usePasswordHash = device.getCfgProperty("usePasswordHash");

        if (usePasswordHash == null)
        {
            return false;
        }

        // AccountAccessRules.saveAccountInfo writes accountCTime, so this check keeps failing
        // until account info has been saved.
        final String cTime = settings.getValue("accountCTime");

        if (cTime == null)
        {
            return false;
        }

        String cVal = ApiUtils.md5(cTime);

        if (cVal == null)
        {
            return false;
        }

        String mVal = ApiUtils.md5(MdfId);

        if (mVal == null)
        {
            return false;
        }

        String ePass = ApiUtils.md5(password);

        if (ePass == null)
        {
            return false;
        }

        // The password hash is nested inside a second hash, which also takes the raw cTime and
        // device id as plain text.
        ePass = ApiUtils.md5(cTime + MdfId + ePass);

        if (ePass == null)
        {
            return false;
        }

        // expected value: hash(cTime) + hash(deviceId) + hash(cTime + deviceId + hash(password))
        ePass = cVal + mVal + ePass;

        // TextUtils.equals compares exactly, so the stored value must match the hash text
        // character for character, including letter case.
        return TextUtils.equals(usePasswordHash, ePass);
    }


}
