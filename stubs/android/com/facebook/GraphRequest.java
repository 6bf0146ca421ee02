// Stand-in for Facebook's GraphRequest: the Graph API can't be reached, so a request runs nothing.
package com.facebook;

import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest() {
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    public void setParameters(android.os.Bundle parameters) {
    }

    public void executeAsync() {
    }
}
