package com.brarinix.fenrinia.api.r;

import org.apache.http.HttpResponse;

/**
 * POST request built from key/value parameters, with the outcome reported to a ResponseHandler.
 */
public interface ApiRequest {

    void setHandler(ResponseHandler handler);

    void addParam(String key, String value);

    void sendAsync();

    void sendAsyncWithTimeout(Integer timeout);

    void send();

    void sendWithTimeout(Integer timeout);

    HttpResponse getResponse();

    void cancel();
}
