/*
 * Confirm-button handler of the phone-verification prompt from addMember. It splits the current
 * device's stored phone number into country code and national number, then opens
 * PhoneInputActivity with them plus the deviceId and deviceKey settings.
 */
package com.fenrinia.gpstracking.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brarinix.fenrinia.api.util.Logger;

final class PhoneInputDialogListener implements DialogInterface.OnClickListener {
    final MapTimelineFragment fragment;

    PhoneInputDialogListener(MapTimelineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String countryCode = "";
        dialog.dismiss();

        String phoneNumber = this.fragment.currentDevice.getPhoneNumber();
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // With an empty region, libphonenumber parses only numbers in international form:
            // "+15551234567" gives country code 1 and national number 5551234567. Anything else
            // throws, the catch logs it, and the raw number is sent with an empty country code.
            Phonenumber.PhoneNumber phoneNumberConverted = phoneNumberUtil.parse(phoneNumber, "");
            int code = phoneNumberConverted.getCountryCode();
            phoneNumber = String.valueOf(phoneNumberConverted.getNationalNumber());
            countryCode = String.valueOf(code);
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Error to load phone Number!");
        }

        Intent intent = new Intent(this.fragment.context, PhoneInputActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("ignorePermissions", true);
        intent.putExtra("deviceId", this.fragment.settings.getValue("deviceId"));
        intent.putExtra("deviceKey", this.fragment.settings.getValue("deviceKey"));

        this.fragment.context.startActivity(intent);
    }
}
