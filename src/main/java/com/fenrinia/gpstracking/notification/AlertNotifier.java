package com.fenrinia.gpstracking.notification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.AlertDao;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmConstants;
import com.fenrinia.gpstracking.general.ZmMainService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs after each alerts sync (message 37): a notice for every active alert that watches this
 * device and has not been announced yet. The announced alert ids are kept in the
 * "notifiedAlertIds" setting.
 */
public final class AlertNotifier implements Runnable {

    private static final int NOTIFICATION_ID = 14;

    private final ZmApplication app;

    public AlertNotifier(ZmApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        try {
            SettingsStore settings = SettingsStoreFactory.create(app);
            String deviceId = settings.getValue("deviceId");
            String known = settings.getValue("notifiedAlertIds");
            Set<String> notified = new HashSet<>();
            if (known != null && !known.isEmpty()) {
                notified.addAll(Arrays.asList(known.split(",")));
            }
            AlertDao dao = StoreFactory.getSettingsStore(app);
            dao.open();
            for (AlertConfig alert : dao.getAll()) {
                if (!"a".equals(alert.getStatus()) || alert.getAlertId() == null
                        || notified.contains(alert.getAlertId()) || deviceId == null
                        || !alert.getDevices().contains(Integer.valueOf(deviceId))) {
                    continue;
                }
                notified.add(alert.getAlertId());
                boolean speed = Arrays.asList(ZmConstants.speedEvents).contains(alert.getType());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_inverse)
                        .setContentTitle(app.getString(speed ? R.string.speed_alert_default_title : R.string.alert_place_setup))
                        .setContentText(alert.getTitle())
                        .setAutoCancel(true);
                NotificationManagerCompat.from(app).notify(alert.getAlertId(), NOTIFICATION_ID, builder.build());
            }
            settings.setValue("notifiedAlertIds", android.text.TextUtils.join(",", notified));
        } catch (Exception e) {
            Logger.error(AlertNotifier.class.getName(), "run(): " + e.getMessage());
        }
    }
}
