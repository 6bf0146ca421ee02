package com.brarinix.fenrinia.api.sync;

import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.r.ResponseHandler;
import com.brarinix.fenrinia.api.util.Logger;

import org.json.JSONObject;

/**
 * Hands the "data" object of a successful reply to onData and broadcasts successCode; a failed
 * call broadcasts failureCode (0: none).
 */
abstract class DataHandler extends ResponseHandler {

    private final int successCode;
    private final int failureCode;

    DataHandler(int successCode, int failureCode) {
        this.successCode = successCode;
        this.failureCode = failureCode;
    }

    abstract void onData(JSONObject data) throws Exception;

    @Override
    public void onSuccess() {
        try {
            JSONObject data = getData();
            onData(data == null ? new JSONObject() : data);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Could not read the reply: " + e.getMessage());
            onFailure();
            return;
        }
        if (successCode != 0) {
            MessageRelay.broadcast(successCode);
        }
    }

    @Override
    public void onFailure() {
        if (failureCode != 0) {
            MessageRelay.broadcast(failureCode);
        }
    }
}
