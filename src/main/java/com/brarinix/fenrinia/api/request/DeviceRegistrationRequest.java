/*
 * Gson maps the JSON keys deviceId and installationKey onto these private fields; the class offers
 * only getters and no setters.
 */
package com.brarinix.fenrinia.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class DeviceRegistrationRequest {
    @Expose
	@SerializedName("deviceId")
    private String deviceId;
    @Expose
	@SerializedName("installationKey")
    private String installationKey;

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getInstallationKey() {
        return installationKey;
    }
}
