// Stand-in for Facebook's GraphResponse.
package com.facebook;

public final class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
