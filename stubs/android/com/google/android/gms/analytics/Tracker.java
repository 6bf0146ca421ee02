// Stand-in for Google Analytics' Tracker: hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
