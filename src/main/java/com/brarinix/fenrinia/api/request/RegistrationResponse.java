/*
 * Pairs the inherited status with registration details parsed from the data key into a
 * RegistrationData.
 */
package com.brarinix.fenrinia.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.fenrinia.api.response.BaseResponse;

public class RegistrationResponse extends BaseResponse {

    @Expose
	@SerializedName("data")
    private RegistrationData data;

    public final RegistrationData getData()
    {
        return data;
    }
}
