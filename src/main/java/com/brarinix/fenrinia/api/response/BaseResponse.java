/*
 * Holds the status object that every reply type extending it shares, read by Gson from the status
 * key.
 */
package com.brarinix.fenrinia.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Basic response structure with status code. */
public abstract class BaseResponse
{
    @Expose
	@SerializedName("status")
    private StatusInfo status;

    public final StatusInfo getStatus()
    {
        return status;
    }
}
