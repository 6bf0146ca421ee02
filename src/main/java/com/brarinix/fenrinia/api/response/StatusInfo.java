package com.brarinix.fenrinia.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common JSON response status represented as a Java object.
 */
public final class StatusInfo
{
	@Expose
    @SerializedName("code")
    private Integer code;

    /**
     * Boxed, so a missing "code" reads as null rather than zero.
     */
    public final Integer getCode()
    {
        return code;
    }
}
