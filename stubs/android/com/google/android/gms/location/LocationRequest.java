// Stand-in for Play services' LocationRequest: what precision the code asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
