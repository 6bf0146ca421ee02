package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarinix.fenrinia.api.agenda.NotificationStore;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.fenrinia.api.r.ApiRequest;
import com.brarinix.fenrinia.api.r.ApiRequestFactory;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.sync2.AgendaContainer;
import com.brarinix.fenrinia.api.sync2.DeviceCommandContainer;
import com.brarinix.fenrinia.api.sync2.DeviceMessageSync;
import com.brarinix.fenrinia.api.sync2.NoteSync;
import com.brarinix.fenrinia.api.sync2.SyncContainer;
import com.brarinix.fenrinia.api.sync2.SyncEntity;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceCommSync extends SyncTask {
    /**
     * Static and created once on the main looper, so it is shared by every instance.
     */
    private static Handler mainHandler;

    private List<SyncEntity> syncItems;

    private List<SyncContainer> syncModules;

    DeviceCommSync(Context context) {
        super(context);

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        this.lastSyncKey = "deviceCommunicationLastSyncTime";
        this.syncModules = new ArrayList<>();

        // The order of this list sets the order in which items are concatenated for upload and in
        // which containers process downloaded data.
        this.syncModules.add(new DeviceMessageSync(this.context));
        this.syncModules.add(new AgendaContainer(this.context));
        this.syncModules.add(new NoteSync(this.context));
        this.syncModules.add(new DeviceCommandContainer(this.context));
    }

    @Override
    public void purgeBefore(int timestamp) {
        NotificationStore dao = getDao();
        if (dao == null) {
            return;
        }

        dao.prepare();
        dao.deleteBefore(timestamp);
    }

    /**
     * Returns an empty array rather than null when there is nothing to send.
     */
    private JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        if (!hasItems()) {
            return result;
        }

        for (SyncEntity entity : syncItems) {
            result.put(entity.toJson());
        }
        return result;
    }

    private boolean hasItems() {
        if (syncItems == null) {
            return false;
        }

        return syncItems.size() != 0;
    }

    /**
     * Returns null when access is denied, so callers must check before use.
     */
    private NotificationStore getDao() {
        try {
            return StoreFactory.getProfileStore(context);
        } catch (ZmFactoryAccessDeniedException e) {
            Logger.error(getClass().getName(),
                    "Error getting Dao: " + e.getMessage());
            return null;
        }
    }

    /**
     * Never returns null. The "data" member is read as a string holding JSON array text. A
     * malformed body or a missing key yields an empty array.
     */
    private static JSONArray parseData(String result) {
        JSONArray dataArray;
        try {
            JSONObject root = new JSONObject(result);
            dataArray = new JSONArray(root.getString("data"));
        } catch (JSONException e) {
            dataArray = new JSONArray();
        }

        return dataArray;
    }

    @Override
    public void runSync() {
        // Rebuilt on each run. The callbacks read this field when they fire, not a copy taken at
        // send time.
        this.syncItems = new ArrayList<>();

        for (SyncContainer container : syncModules) {
            List<SyncEntity> items = container.getEntitiesToSend();

            // Containers may return null or an empty list; both are skipped.
            if (items != null && items.size() > 0) {
                this.syncItems.addAll(items);
            }
        }

        if (hasItems()) {
            getDao();
        }

        // POST
        if (hasItems()) {
            try {
                ApiRequest request = ApiRequestFactory.create(this.context, StringKeys.getEndpoint("deviceComm"));
                request.setHandler(new PostCallback());
                request.addParam("cmd", "POST");
                request.addParam("data", toJsonArray().toString());

                // When enabled, the request is sent asynchronously and the callback runs later.
                // Otherwise the call blocks for up to 4000 ms.
                if (this.enabled) {
                    request.sendAsyncWithTimeout(4000);
                } else {
                    request.sendWithTimeout(4000);
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "get() ERROR: "
                        + e.getMessage());
            }
        }

        //GET
        try {
            ApiRequest request = ApiRequestFactory.create(this.context, StringKeys.getEndpoint("deviceComm"));

            request.setHandler(new GetCallback());
            request.addParam("cmd", "GET");
            if (this.enabled) {
                request.sendAsyncWithTimeout(4000);
            } else {
                request.sendWithTimeout(4000);
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "get() ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private final class PostCallback extends ResponseHandler {
        @Override
        public void onConnectionError() {
            super.onConnectionError();

            Logger.error(this.getClass().getName(), "Error post timeout!");
            MessageRelay.broadcast(67);
        }

        @Override
        public void onFailure() {
            super.onFailure();

            // Each container gets the whole combined list, not only its own items, so every
            // container must ignore entities it does not own. Marking them new lets the next run
            // send them again.
            for (SyncContainer container : syncModules) {
                container.markAsNew(syncItems);
            }

            Logger.error(this.getClass().getName(), "Error parsing http response: " + responseBody);
            MessageRelay.broadcast(66);
        }

        @Override
        public void onSuccess() {
            super.onSuccess();
            Logger.info(this.getClass().getName(),
                    "Commiting Device Communication sync, responde: "
                            + responseBody);

            // Same combined list as on failure. The containers switch their own items to active so
            // they are not sent again.
            for (SyncContainer container : syncModules) {
                container.markAsActive(syncItems);
            }

            MessageRelay.broadcast(65);
        }
    }

    private final class GetCallback extends ResponseHandler {
        @Override
        public void onConnectionError() {
            super.onConnectionError();

            Logger.error(this.getClass().getName(), "Error get timeout!");
            MessageRelay.broadcast(72);
        }

        @Override
        public void onFailure() {
            super.onFailure();
            MessageRelay.broadcast(71);
            Logger.error(this.getClass().getName(), "Error parsing http response: " + responseBody);
        }

        @Override
        public void onSuccess() {
            super.onSuccess();

            JSONArray data = DeviceCommSync.parseData(responseBody);
            if (data == null) {
                MessageRelay.broadcast(70);
            } else {
                // An empty result is dispatched to no container. Every container receives the
                // whole array and must pick out its own entries.
                if (data.length() > 0) {
                    for (SyncContainer container : syncModules) {
                        container.processJsonArray(data);
                    }

                    saveLastSyncTime();
                    MessageRelay.broadcast(69);
                } else {
                    MessageRelay.broadcast(70);
                }
            }

            saveLastSyncTime();
        }
    }
}
