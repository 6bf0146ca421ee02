/*
 * Holds one string, read by Gson from the validationHash key and exposed only through its getter.
 */
package com.brarinix.fenrinia.api.response.validation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class ValidationData
{
    @Expose
	@SerializedName("validationHash")
    private String validationHash;

    public final String getValidationHash()
    {
        return validationHash;
    }
}
