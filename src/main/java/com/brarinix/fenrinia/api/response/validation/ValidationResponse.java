/*
 * Pairs the inherited status with a ValidationData object parsed from the data key; getData is
 * null if the reply had no data.
 */
package com.brarinix.fenrinia.api.response.validation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.fenrinia.api.response.BaseResponse;

/**
 * Validation response: the status plus its {@code data}.
 */
public class ValidationResponse extends BaseResponse
{
    @Expose
	@SerializedName("data")
    private ValidationData data;

    public final ValidationData getData()
    {
        return data;
    }
}
