/*
 * Carries a phone number and method that Gson reads from the keys phoneNumber and method; the
 * empty constructor leaves both null until Gson fills them.
 */
package com.brarinix.fenrinia.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PhoneVerificationRequest {
    @Expose
	@SerializedName("phoneNumber")
    private String phoneNumber;
    @Expose
	@SerializedName("method")
    private String method;

    public PhoneVerificationRequest() {}

    public final String getPhoneNumber() {
        return phoneNumber;
    }
    public final String getMethod() {
        return method;
    }
}
