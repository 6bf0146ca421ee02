package com.brarinix.fenrinia.api.r;

import android.content.Context;

import com.brarinix.fenrinia.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.fenrinia.api.util.PackageGuard;

public final class ApiRequestFactory {

    public static ApiRequest create(Context context, String baseUrl) throws ZmFactoryAccessDeniedException {
        // The package name of this class goes to PackageGuard before any request is built.
        PackageGuard.requireNonEmpty(ApiRequestFactory.class.getPackage().getName());

        return new ApiRequestImpl(context, baseUrl);
    }
}
