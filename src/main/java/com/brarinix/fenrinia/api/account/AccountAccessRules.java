/*
 * Reads and writes account state kept as strings in the SettingsStore that SettingsStoreFactory
 * returns. saveAccountInfo takes an account JSON object and copies each known field into settings
 * under its own key, renaming some and writing defaults for others. It stores the nested
 * access-rule object as JSON text and then calls MessageRelay.sendEmpty(48). isAccessAllowed later
 * parses that stored text to decide whether one named rule applies now. The static
 * blockAfterRestart and restartCount are shared by every caller in the process and decide whether
 * saveAccountInfo touches the free-account flag.
 */
package com.brarinix.fenrinia.api.account;

import android.content.Context;

import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAccessRules
{
    /**
     * This flag is public and static, so any code may set it. While it is true, saveAccountInfo
     * leaves isFreeAccount unchanged, and saveAccountInfo itself sets it back to false once the
     * skip budget is spent.
     */
    public static boolean blockAfterRestart = false;

    /**
     * Sets how many blocked calls raise restartCount before the block is lifted.
     */
    private static int maxRestarts = 3;
    /**
     * Counts calls made while blocked. It is static and not persisted, so it starts from zero in
     * each new process.
     */
    private static int restartCount = 0;

    /**
     * Returns true only when the stored rule set lists the rule and that rule has no expiresDate,
     * an expiresDate of 0, or an expiresDate the current time has reached. Every other path
     * returns false, including a missing or unparsable rule string.
     */
    public static boolean isAccessAllowed(String rule,final Context context1)
    {
        SettingsStore settings = SettingsStoreFactory.create(context1);
        final String accessRules = settings.getValue("accountAccessRules");
        // saveAccountInfo has not stored any rules yet, so every rule is refused.
        if (accessRules == null) return false;

        try
        {
            JSONObject rules = new JSONObject(accessRules);

            if (!rules.has(rule)) return false; //rule not listed, don't allow by default

            JSONObject param = rules.getJSONObject(rule);

            if (!param.has("expiresDate")) return true; //rule allowed for all

            // getInt throws JSONException for a value that is not numeric; the catch below then
            // logs it and returns false.
            int expiresDate = param.getInt("expiresDate");

            if (expiresDate == 0) return true; //rule allowed for all

            long now = Calendar.getInstance().getTimeInMillis();

            // The seconds value is converted by ApiUtils.secondsToMillis so it can be compared
            // with the epoch milliseconds taken from Calendar.
            long expected = ApiUtils.secondsToMillis(expiresDate);

            // The comparison includes equality, so a rule is allowed when its moment is exactly
            // now.
            if (now >= expected)
            {
                return true;
            }

            return false;
        } catch (JSONException e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error checking rule: " + rule + ": " + e.getMessage());
            return false;
        }

    }

    /**
     * Each field is written inside its own try, so a missing or malformed field affects only its
     * own key and the remaining keys are still written. A field absent from the JSON keeps its
     * previously stored value, unless a default is written below.
     */
    public static void saveAccountInfo(final JSONObject jsonObject, Context context)
    {
        SettingsStore settings = SettingsStoreFactory.create(context);

        Logger.debug("RESTART","BLOCK_AFTER_APP_RESTARTED: " + blockAfterRestart);

        // while blocked, the free-account flag is left unchanged for a limited number of calls
        if (blockAfterRestart)
        {
            // With maxRestarts 3 and restartCount 0, calls one to three raise the count to 3, and
            // the fourth call resets both statics. Four calls in a row therefore skip the flag,
            // and the fifth call writes it.
            if (restartCount < maxRestarts)
            {
                restartCount++;
            }
            else
            {
                blockAfterRestart = false;
                restartCount = 0;
            }
        }
        else
        {
            try
            {

                // A missing freeAccount key is treated as a free account.
                if (jsonObject.has("freeAccount"))
                {
                    if (!jsonObject.getBoolean("freeAccount"))
                    {
                        settings.setValue("isFreeAccount", "no");
                    }
                    else
                    {
                        settings.setValue("isFreeAccount", "yes");
                    }
                }
                else
                {
                    settings.setValue("isFreeAccount", "yes");
                }

                Logger.debug("RESTART","Changed SET_IS_FREE_ACCOUNT to " + settings.getValue("isFreeAccount"));
            } catch (final Exception e)
            {
                Logger.error(AccountAccessRules.class.getName(), "Error saving freeAccount: " + e.getMessage());
                // This also handles a freeAccount value that cannot be read as a boolean; the
                // account is then marked free.
                settings.setValue("isFreeAccount", "yes");
            }
        }

        try
        {
            if (jsonObject.has("accessRules"))
            {
                // The object is stored as JSON text, which isAccessAllowed parses back. A
                // non-object value throws, and the previously stored rules stay in place.
                settings.setValue("accountAccessRules", jsonObject.getJSONObject("accessRules").toString());
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accessRules: " + e.getMessage());
        }

        try
        {
            if (jsonObject.has("accountCtime"))
            {
                settings.setValue("accountCTime", String.valueOf(jsonObject.getInt("accountCtime")));
            }
            else
            {
                // Without accountCtime, the general cTime setting is copied, and that setting may
                // itself be null. accountCTime also feeds the password hash checked by
                // PasswordValidator.
                settings.setValue("accountCTime", settings.getValue("cTime"));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountCtime: " + e.getMessage());
            settings.setValue("accountCTime", settings.getValue("cTime"));
        }

        try
        {
            if (jsonObject.has("accountId"))
            {
                settings.setValue("accountId", String.valueOf(jsonObject.getInt("accountId")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountId: " + e.getMessage());

        }

        try
        {
            if (jsonObject.has("accountInstalledDevices"))
            {
                settings.setValue("accountInstalledDevices", String.valueOf(jsonObject.getInt("accountInstalledDevices")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountInstalledDevices: " + e.getMessage());
        }

        try
        {
            if (jsonObject.has("accountDeviceSlots"))
            {
                // The value is stored under accountMaxDevices, not under the JSON field's name.
                settings.setValue("accountMaxDevices", String.valueOf(jsonObject.getInt("accountDeviceSlots")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountDeviceSlots: " + e.getMessage());
        }

        try
        {
            if (jsonObject.has("accountTrialDays"))
            {
                settings.setValue("accountTrialDays", String.valueOf(jsonObject.getInt("accountTrialDays")));
            }
            else
            { 
                // Trial days default to "0" when the field is absent; the catch below also writes
                // "0" when the field is unreadable.
                settings.setValue("accountTrialDays", "0");
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountTrialDays: " + e.getMessage());
            settings.setValue("accountTrialDays", "0");
        }

        try
        {
            if (jsonObject.has("accountTypeId"))
            {
                // The value is saved under the key accountType.
                settings.setValue("accountType", String.valueOf(jsonObject.getInt("accountTypeId")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountTypeId: " + e.getMessage());
        }

        try
        {
            if (jsonObject.has("accountTypeName"))
            {
                settings.setValue("accountTypeName", String.valueOf(jsonObject.getString("accountTypeName")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving accountTypeName: " + e.getMessage());
        }

        try
        {
            if (jsonObject.has("userType"))
            {
                settings.setValue("userType", String.valueOf(jsonObject.getString("userType")));
            }
        } catch (Exception e)
        {
            Logger.error(AccountAccessRules.class.getName(), "Error saving userType: " + e.getMessage());
        }
        // This is sent once after every write has been attempted. That includes the blocked path
        // and calls where some fields failed.
        MessageRelay.sendEmpty(48);
    }
}
