package com.fenrinia.gpstracking.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmMainService;

/**
 * Tells the user, in the notification bar, what became of an invitation: "sent" to a name and
 * phone number (InviteFragment, InviteFragment2).
 */
public final class InviteNotifier {

    private final Context context;

    public InviteNotifier(Context context) {
        this.context = context;
    }

    public void notifyInvite(String status, String name, String phoneNumber) {
        ZmMainService.createChannel(context);
        String title = "sent".equals(status) ? context.getString(R.string.sms_invite_sent_succesfully)
                : context.getString(R.string.sms_invite_not_sent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ZmMainService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_send)
                .setContentTitle(title)
                .setContentText(name + " (" + phoneNumber + ")")
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(("invite" + phoneNumber).hashCode(), builder.build());
    }
}
