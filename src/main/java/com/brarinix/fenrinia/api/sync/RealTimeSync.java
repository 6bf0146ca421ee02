package com.brarinix.fenrinia.api.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brarinix.fenrinia.api.r.ResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Real-time sharing through the server's realTime endpoint. A request is known by its id (the
 * requester's Unix time, which the target sees as the cTime of its notification). The target
 * sends its positions; the requester fetches them and gets each newest one on its handler as
 * message 1 with "response" = {"data": position}, or MSG_CANCEL_ERROR when the request was
 * declined and MSG_SYNC_ERROR when it ended or can't be reached.
 */
public final class RealTimeSync extends SyncTask {

    public static final int MSG_SYNC_ERROR = 4;
    public static final int MSG_CANCEL_ERROR = 5;

    private String deviceId;
    private Handler handler;
    private int requestId;

    public RealTimeSync(Context context) {
        super(context);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Fetches the positions of the last request this client named. */
    @Override
    public void runSync() {
        fetchRealTime(requestId);
    }

    /** Asks the device set by setDeviceId to share its position. */
    public void requestRealTime(int requestId) {
        this.requestId = requestId;
        call(new Reply(), "request", "targetDeviceId", deviceId, "requestId", String.valueOf(requestId));
    }

    public void sendLocation(int requestId, String position) {
        session("position", requestId, new Reply(), "data", position);
    }

    public void fetchRealTime(int requestId) {
        this.requestId = requestId;
        session("fetch", requestId, new Reply() {
            @Override
            void onData(JSONObject data) throws Exception {
                JSONObject session = data.getJSONObject("session");
                String status = session.optString("status");
                JSONArray positions = session.optJSONArray("positions");
                if ("declined".equals(status)) {
                    send(MSG_CANCEL_ERROR, null);
                } else if (!"requested".equals(status) && !"active".equals(status)) {
                    send(MSG_SYNC_ERROR, null);
                } else if (positions != null && positions.length() > 0) {
                    send(1, new JSONObject().put("data", positions.getJSONObject(positions.length() - 1)).toString());
                }
            }
        });
    }

    /** Keeps the request open on the server for another five minutes. */
    public void refreshRealTime(int requestId) {
        session("refresh", requestId, new Reply());
    }

    public void cancelRealTime(int requestId) {
        session("cancel", requestId, new Reply());
    }

    public void declineRealTime(int requestId) {
        session("decline", requestId, new Reply());
    }

    /**
     * Opens (or, with the token of an earlier one, changes) the public link to this device's
     * positions from start for duration seconds (0: closed). The reply holds token, start_time
     * and duration.
     */
    public void openPublic(long start, long duration, String token, ResponseHandler handler) {
        call(handler, "openPublic", "start", String.valueOf(start), "duration", String.valueOf(duration),
                "token", token);
    }

    private void session(String act, int requestId, ResponseHandler reply, String... more) {
        String[] params = new String[more.length + 2];
        params[0] = "requestId";
        params[1] = String.valueOf(requestId);
        System.arraycopy(more, 0, params, 2, more.length);
        call(reply, act, params);
    }

    /** Posts the act with the given parameters, leaving out those whose value is null. */
    private void call(ResponseHandler reply, String act, String... params) {
        List<String> given = new ArrayList<>(Arrays.asList("act", act));
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                given.add(params[i]);
                given.add(params[i + 1]);
            }
        }
        post("realTime", reply, "POST", given.toArray(new String[0]));
    }

    private void send(int what, String response) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /** A failed call tells the handler that real time is not available. */
    private class Reply extends DataHandler {

        Reply() {
            super(0, 0);
        }

        @Override
        void onData(JSONObject data) throws Exception {
        }

        @Override
        public void onFailure() {
            send(MSG_SYNC_ERROR, null);
        }
    }
}
