package com.fenrinia.gpstracking.general;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;

import com.brarinix.fenrinia.api.util.Logger;

/** Texts one message to one number from this phone; a long message goes in parts. */
public final class SmsSender {

    private final Context context;
    private String number;
    private String message;

    public SmsSender(Context context) {
        this.context = context;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void send() {
        try {
            SmsManager sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
            sms.sendMultipartTextMessage(number, null, sms.divideMessage(message), null, null);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "send(): " + e.getMessage());
        }
    }
}
