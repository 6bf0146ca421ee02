/*
 * Base for ad holders; hide lets providers collapse an ad that failed to load.
 */
package com.fenrinia.gpstracking.ads.nativead.holder;

public abstract class NativeAdHolder {
	public abstract void hide();
}
