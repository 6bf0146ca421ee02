package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.brarinix.fenrinia.api.account.AccountAccessRules;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.r.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account and its devices. A device without a "deviceId" setting registers first (joining
 * the family of the "familyCode" setting, if any) and keeps the ids and key the server gives.
 * Then the family's devices are fetched into the device store; the devices saved on this phone
 * (Store.save) since the last fetch are posted first, so that the fetch does not overwrite them.
 * Message 1 tells that the devices were refreshed, 2 that the sync failed, 48 that the account
 * was saved, 78 that the family's devices include one waiting to join (status "w"), whose request
 * the account's owner answers.
 */
public final class DeviceSync extends SyncTask {

    /** Setting with the ids of the devices saved on this phone that the server has not had yet. */
    private static final String TO_POST = "accountDevicesToPost";

    /** The handler of the last register or sign-in, which keeps the server's reply. */
    private ResponseHandler lastReply;

    DeviceSync(Context context) {
        super(context);
        this.lastSyncKey = "accountLastSyncTime";
    }

    private Store store() {
        return DeviceManager.getStore(context);
    }

    private static JSONObject json(Device device) {
        return device == null || device.getValue() == null ? new JSONObject() : device.getValue();
    }

    @Override
    public void runSync() {
        if (TextUtils.isEmpty(settings.getValue("deviceId"))) {
            register();
        } else {
            fetchDevices();
        }
    }

    /** Registers this device; extra holds further parameters (name, value...), e.g. validationHash. */
    public void register(String... extra) {
        Device device = null;
        try {
            device = store().getDevice();
        } catch (Exception e) {
            // Nothing stored yet: the device registers with empty data.
        }
        String[] params = new String[4 + extra.length];
        params[0] = "data";
        params[1] = json(device).toString();
        params[2] = "familyCode";
        params[3] = settings.getValue("familyCode");
        System.arraycopy(extra, 0, params, 4, extra.length);
        lastReply = new DataHandler(1, 2) {
            @Override
            void onData(JSONObject data) throws Exception {
                settings.setValue("deviceId", data.getString("deviceId"));
                settings.setValue("deviceKey", data.getString("deviceKey"));
                saveAccount(data);
            }
        };
        post("register", lastReply, "POST", params);
    }

    /** Posts the devices saved on this phone since the last fetch, then fetches the family. */
    public void fetchDevices() {
        postSavedDevices();
        post("account", accountReply(), "GET");
    }

    /** Store.save calls this: the device is posted before the family is fetched again. */
    public void postLater(String deviceId) {
        String saved = TextUtils.isEmpty(settings.getValue(TO_POST)) ? "" : settings.getValue(TO_POST);
        if (!(" " + saved + " ").contains(" " + deviceId + " ")) {
            settings.setValue(TO_POST, (saved + " " + deviceId).trim());
        }
    }

    /**
     * Each device saved on this phone goes to the server with its data, which the server keeps
     * (cfg merged), so the fetch that follows brings it back instead of overwriting it. The
     * callers block, so the posts are answered before the fetch. A device whose post fails is
     * posted at the next sync.
     */
    private void postSavedDevices() {
        String saved = settings.getValue(TO_POST);
        if (TextUtils.isEmpty(saved)) {
            return;
        }
        settings.setValue(TO_POST, "");
        for (final String deviceId : saved.split(" ")) {
            Device device = store().getByKey(deviceId);
            if (device == null || device.getValue() == null) {
                continue;
            }
            post("account", new DataHandler(0, 2) {
                @Override
                void onData(JSONObject data) throws Exception {
                    store().saveJson(deviceId, data.getJSONObject("device"));
                }

                @Override
                public void onFailure() {
                    postLater(deviceId);
                    super.onFailure();
                }
            }, "POST", "data", json(device).toString(), "targetDeviceId", deviceId);
        }
    }

    /** Signs in with the stored deviceId and deviceKey: a new token and the account. */
    public void signIn() {
        lastReply = accountReply();
        post("signIn", lastReply, "POST");
    }

    /**
     * The status code of the last register or sign-in reply (200 done, 404 no such family code or
     * invite, 409 the family is full, 421 unknown device...), -1 when no reply came.
     */
    public int getLastStatus() {
        return lastReply == null ? -1 : lastReply.getStatusCode();
    }

    private DataHandler accountReply() {
        return new DataHandler(1, 2) {
            @Override
            void onData(JSONObject data) throws Exception {
                saveAccount(data);
            }
        };
    }

    /** Stores the account block, the family code and every device of the family. */
    private void saveAccount(JSONObject data) throws Exception {
        if (data.has("account")) {
            AccountAccessRules.saveAccountInfo(data.getJSONObject("account"), context);
            MessageRelay.broadcast(48);
        }
        if (data.has("familyCode")) {
            settings.setValue("familyCode", data.getString("familyCode"));
        }
        saveDevices(data.optJSONArray("devices"));
        if (!store().getUnread().isEmpty()) {
            MessageRelay.broadcast(78);
        }
        saveLastSyncTime();
    }

    private void saveDevices(JSONArray devices) throws Exception {
        if (devices == null) {
            return;
        }
        Store store = store();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            store.saveJson(device.getString("deviceId"), device);
            JSONObject cfg = device.optJSONObject("cfg");
            if (cfg != null && device.getString("deviceId").equals(settings.getValue("deviceId"))) {
                // This device's cfg properties are its settings (e.g. the location engine's).
                for (Iterator<String> keys = cfg.keys(); keys.hasNext();) {
                    String key = keys.next();
                    settings.setValue(key, cfg.getString(key));
                }
            }
        }
    }

    private DataHandler deviceReply() {
        return deviceReply(1, 2);
    }

    private DataHandler deviceReply(int successCode, int failureCode) {
        return new DataHandler(successCode, failureCode) {
            @Override
            void onData(JSONObject data) throws Exception {
                if (data.has("device")) {
                    JSONObject device = data.getJSONObject("device");
                    store().saveJson(device.getString("deviceId"), device);
                }
                saveDevices(data.optJSONArray("devices"));
            }
        };
    }

    public void postDevice(Device device) {
        post("account", deviceReply(), "POST", "data", json(device).toString(),
                "targetDeviceId", device.getDeviceId());
    }

    /** Posts this device's own data (which carries its push id). */
    public void postCurrentDevice(boolean withPushId) {
        Device device = store().getDevice();
        if (device != null) {
            post("account", deviceReply(), "POST", "data", json(device).toString());
        }
    }

    public void deleteDevice(Device device) {
        post("account", new DataHandler(1, 2) {
            @Override
            void onData(JSONObject data) throws Exception {
                StoreFactory.getDeviceStore(context).deleteRecords("_deviceId = ?", new String[] { device.getDeviceId() });
                saveDevices(data.optJSONArray("devices"));
            }
        }, "DELETE", "targetDeviceId", device.getDeviceId());
    }

    public void changeDeviceStatus(Device device, String status) {
        post("account", deviceReply(3, 4), "STATUS", "targetDeviceId", device.getDeviceId(), "status", status);
    }

    public void uploadAvatar(Device device, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        post("account", new DataHandler(1, 2) {
            @Override
            void onData(JSONObject data) throws Exception {
                device.setAvatarId(data.getString("avatarId"));
                store().save(device);
            }
        }, "AVATAR", "avatar", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }
}
