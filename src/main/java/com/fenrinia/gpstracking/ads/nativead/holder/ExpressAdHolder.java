/*
 * Holds the LinearLayout that an ExpressAdProvider fills with its ad view, and switches that
 * layout between VISIBLE and GONE.
 */
package com.fenrinia.gpstracking.ads.nativead.holder;

import android.view.View;
import android.widget.LinearLayout;

public final class ExpressAdHolder extends NativeAdHolder {
	public LinearLayout container;
	
	public ExpressAdHolder(LinearLayout container) {
		this.container = container; 
	}
	
	public final void show() {
		container.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hide() {
		container.setVisibility(View.GONE);
	}
}
