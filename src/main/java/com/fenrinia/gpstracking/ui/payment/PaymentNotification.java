package com.fenrinia.gpstracking.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenrinia.gpstracking.R;

/**
 * The popup a payment gateway's notification opens on (FortumoNotificationActivity): the payment
 * was received. Its close runs the caller's callback.
 */
public final class PaymentNotification {

    /** The notification's kind (53: Fortumo's). */
    private static Integer type;

    private PaymentNotification() {
    }

    public static void setType(Integer notificationType) {
        type = notificationType;
    }

    public static void show(Context context, Activity activity, final Runnable closeCallback) {
        new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(R.string.payment_success_text)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        closeCallback.run();
                    }
                })
                .show();
    }
}
