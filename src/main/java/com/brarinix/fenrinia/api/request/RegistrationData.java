/*
 * Holds the data part of a registration reply as Gson reads it: three status and hash strings, a
 * nested DeviceRegistrationRequest under deviceInfo and a list of AuthMethod under invites.
 * getInvites returns the stored list itself, so changes made through it alter this object, and the
 * list is null when the key was absent.
 */
package com.brarinix.fenrinia.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class RegistrationData {
    @Expose
	@SerializedName("tokenStatus")
    private String tokenStatus;
    @Expose
	@SerializedName("firebaseStatus")
    private String firebaseStatus;
    @Expose
	@SerializedName("phoneNumberValidationHash")
    private String phoneNumberValidationHash;
    @Expose
	@SerializedName("deviceInfo")
    private DeviceRegistrationRequest deviceInfo;
    @Expose
	@SerializedName("invites")
    private List<AuthMethod> invites;

    public final String getTokenStatus() {
        return tokenStatus;
    }

    public final String getFirebaseStatus() {
        return firebaseStatus;
    }

    public final String getPhoneNumberValidationHash() {
        return phoneNumberValidationHash;
    }

    public final DeviceRegistrationRequest getDeviceInfo() {
        return deviceInfo;
    }

    public final List<AuthMethod> getInvites() {
        return invites;
    }
}
