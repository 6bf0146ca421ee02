package com.fenrinia.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-package configuration. The slot arrays are indexed by the account tier of
 * DeviceAccountStatus (0 free, 1 free trial expired, 2 paid); -1 turns the feature off for that
 * tier. Packages without an entry get the defaults of PackageSettings.
 */
public final class AppConfig {

    public Map<String, PackageSettings> settingsByPackage = new HashMap<String, PackageSettings>();

    public final class PackageSettings {
        public String appName = "Family Locator";
        /** Alerts. */
        public int[] morningSlots = {0, -1, 0};
        /** Alert occurrences. */
        public int[] afternoonSlots = {0, -1, 0};
        /** Premium features. */
        public int[] backoffSlots = {0, -1, 0};
        /** Product ids as PriceTable knows them. */
        public String flatAnnualAltSku = "com.fenrinia.base.family.flat.annual.nt.subscription";
        public String monthlyNoTrialSku = "com.fenrinia.base.family.flat.monthly.nt.subscription";
        public String premiumMonthlySku = "com.fenrinia.base.family.assistant.monthly.subscription.5";
        public String annualNoTrialSku = "com.fenrinia.base.family.flat.annual.nt.subscription";
        public String flatAnnualSku = "com.fenrinia.base.family.flat.annual.subscription";
    }
}
