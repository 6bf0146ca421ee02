/*
 * Base for providers that load a native ad into a holder, keeping the ad unit id and activity.
 */
package com.fenrinia.gpstracking.ads.nativead;

import com.fenrinia.gpstracking.ads.nativead.holder.NativeAdHolder;
import com.fenrinia.gpstracking.app.ZmActivity;

public abstract class NativeAdProvider {
	protected String adUnitId;
	protected ZmActivity activity;
	public abstract void load(ZmActivity activity, NativeAdHolder holder);
}
