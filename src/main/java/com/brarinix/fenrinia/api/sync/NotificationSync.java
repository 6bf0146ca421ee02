package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.NotificationDao;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications for the family's other devices. Rows with status "n" are queued: they go up as
 * "q" and become "a" once the server has them, or "n" again when the upload fails. Downloaded
 * notifications are stored as "a" and each new one is handed to the app's NotificationAction.
 * Message 91 tells that new ones arrived. The store's refresh (as EventRepository.insertOrRefresh(..,
 * true) does) tells the open timeline's loader, which watches the notifications' provider URI, to
 * show what came and what the server took.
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
        item.put("eventType", notification.getEventType());
        item.put("cTime", notification.getCTime());
        item.put("foreignId", notification.getForeignId());
        item.put("data", notification.getJson());
        return item;
    }

    /**
     * Shows a newly fetched notification through the app's NotificationAction, on the relay's
     * looper: the draft's type is the notification's place ("device-panic" for a panic), its text
     * the message, its heading the title, its agenda id the event type and its event id the JSON.
     */
    private void handOn(final Notification3 notification) {
        MessageRelay.getHandler().post(new Runnable() {
            @Override
            public void run() {
                EventDraft draft = MessageRelay.nextSource();
                if (draft == null) {
                    return;
                }
                draft.setType("panic".equalsIgnoreCase(notification.getSeverity()) ? "device-panic" : notification.getPlace());
                draft.setTitle(notification.getMessage());
                draft.setLocation(notification.getTitle());
                draft.setDescription(notification.getUrl());
                draft.setAgendaId(notification.getEventType());
                draft.setEventId(notification.getJson().toString());
                draft.setEvent(notification);
                draft.setSender(DeviceManager.getStore(context).getByKey(notification.getSenderDeviceId()));
                try {
                    draft.clear();
                } catch (Exception e) {
                    Logger.error(NotificationSync.class.getName(), "handOn(): " + e.getMessage());
                }
            }
        });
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
                        dao.refresh();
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
                            // Message 94 stores it as the "realTimeRequested" notification, whose allow
                            // action starts the session.
                            Message msg = MessageRelay.getHandler().obtainMessage();
                            Bundle request = new Bundle();
                            request.putString("requestData", item.toString());
                            msg.setData(request);
                            msg.what = 94;
                            MessageRelay.postMessage(msg);
                            continue;
                        }
                        if ("checkinRequest".equals(item.optString("eventType"))) {
                            // Another member asks where this device is: message 95 asks for a fresh fix,
                            // stored as a check-in reading.
                            MessageRelay.sendEmpty(95);
                            continue;
                        }
                        Notification3 notification = new Notification3();
                        notification.setJson(item.optJSONObject("data") == null ? new JSONObject() : item.getJSONObject("data"));
                        notification.setEventType(item.optString("eventType"));
                        notification.setForeignId(item.optString("foreignId", null));
                        notification.setCTime(item.optInt("cTime"));
                        notification.setTimestamp(item.optInt("syncTime"));
                        notification.setStatus("a");
                        if (notification.getSenderDeviceId() == null) {
                            notification.setSenderDeviceId(item.optString("senderDeviceId", null));
                        }
                        long rowId = dao.saveNotification(notification);
                        // A row already stored under its foreign id was shown before.
                        if (notification.getRowId() <= 0) {
                            notification.setRowId(rowId);
                            handOn(notification);
                        }
                    }
                    if (items != null && items.length() > 0) {
                        dao.refresh();
                    }
                    saveLastSyncTime();
                }
            }, "GET");
        } catch (Exception e) {
            Logger.error(getClass().getName(), "runSync(): " + e.getMessage());
        }
    }
}
