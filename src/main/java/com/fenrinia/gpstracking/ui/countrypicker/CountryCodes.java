package com.fenrinia.gpstracking.ui.countrypicker;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Dial codes of the countries, from libphonenumber's metadata: "49" for "DE".
 */
public final class CountryCodes
{

    private CountryCodes()
    {
    }

    /** The dial code (digits, no "+") of an ISO country code, or null when the country has none. */
    public static String getDialCode(String iso)
    {
        if (iso == null) return null;
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase());
        return code == 0 ? null : String.valueOf(code);
    }

    /** The main ISO country code of a dial code, or null when the dial code is unknown. */
    public static String getCountryIso(String dialCode)
    {
        try
        {
            String iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(dialCode.replace("+", "").trim()));
            return "ZZ".equals(iso) || "001".equals(iso) ? null : iso;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
