package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.NotificationDao;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.realtime.RealTimeRunnable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications for the family's other devices. Rows with status "n" are queued: they go up as
 * "q" and become "a" once the server has them, or "n" again when the upload fails. Downloaded
 * notifications are stored as "a". Message 91 tells that new ones arrived.
 */
public final class NotificationSync extends SyncTask {

    NotificationSync(Context context) {
        super(context);
        this.lastSyncKey = "notificationsLastSyncTime";
    }

    private NotificationDao dao() throws Exception {
        NotificationDao dao = StoreFactory.getMessageStore(context);
        dao.open();
        return dao;
    }

    private static JSONObject toJson(Notification3 notification) throws Exception {
        JSONObject item = new JSONObject();
        item.put("eventType", notification.getEventType2());
        item.put("cTime", notification.getCTime());
        item.put("foreignId", notification.getForeignId());
        item.put("data", notification.getJson());
        return item;
    }

    @Override
    public void purgeBefore(int timestamp) {
        try {
            dao().onVersion(timestamp);
        } catch (Exception e) {
            // Nothing to purge without a store.
        }
    }

    @Override
    public void runSync() {
        runInTurn();
    }

    @Override
    protected void sync() {
        try {
            final NotificationDao dao = dao();
            final List<Notification3> queued = dao.getNewNotifications();
            if (!queued.isEmpty()) {
                JSONArray items = new JSONArray();
                for (Notification3 notification : queued) {
                    items.put(toJson(notification));
                    notification.setStatus("q");
                    dao.saveNotification(notification);
                }
                post("notifications", new DataHandler(0, 0) {
                    @Override
                    void onData(JSONObject data) throws Exception {
                        for (Notification3 notification : queued) {
                            notification.setStatus("a");
                            dao.saveNotification(notification);
                        }
                    }

                    @Override
                    public void onFailure() {
                        dao.requeueQueuedNotifications();
                    }
                }, "POST", "data", items.toString());
            }
            post("notifications", new DataHandler(91, 0) {
                @Override
                void onData(JSONObject data) throws Exception {
                    JSONArray items = data.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if ("realTimeRequest".equals(item.optString("eventType"))) {
                            // Stored as the "realTimeRequested" notification, whose allow action starts the session.
                            RealTimeRunnable.sendRealTimeRequest(item.toString());
                            continue;
                        }
                        if ("checkinRequest".equals(item.optString("eventType"))) {
                            // Another member asks where this device is: a fresh fix, stored as a check-in
                            // reading (as CheckinPoller asks for its own, once the engine is there).
                            if (ZmApplication.getInstance().getDataAcquirer() != null) {
                                ZmApplication.getInstance().getDataAcquirer().acquireLocation(true);
                            }
                            continue;
                        }
                        Notification3 notification = new Notification3();
                        notification.setJson(item.optJSONObject("data") == null ? new JSONObject() : item.getJSONObject("data"));
                        notification.setEventType2(item.optString("eventType"));
                        notification.setForeignId(item.optString("foreignId"));
                        notification.setCTime(item.optInt("cTime"));
                        notification.setTimestamp(item.optInt("syncTime"));
                        notification.setStatus("a");
                        dao.saveNotification(notification);
                    }
                    saveLastSyncTime();
                }
            }, "GET");
        } catch (Exception e) {
            com.brarinix.fenrinia.api.util.Logger.error(getClass().getName(), "runSync(): " + e.getMessage());
        }
    }
}
