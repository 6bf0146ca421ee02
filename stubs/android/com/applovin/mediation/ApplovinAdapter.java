// Stand-in for AppLovin's AdMob mediation adapter: only named as the key of network extras.
package com.applovin.mediation;

public final class ApplovinAdapter {
    private ApplovinAdapter() {
    }
}
