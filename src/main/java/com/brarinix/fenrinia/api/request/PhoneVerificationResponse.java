/*
 * Adds to the inherited status a data object, parsed from the data key into a
 * PhoneVerificationRequest.
 */
package com.brarinix.fenrinia.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.fenrinia.api.response.BaseResponse;

public class PhoneVerificationResponse extends BaseResponse {
    @Expose
	@SerializedName("data")
    private PhoneVerificationRequest data;

    public final PhoneVerificationRequest getData()
    {
        return data;
    }
}
