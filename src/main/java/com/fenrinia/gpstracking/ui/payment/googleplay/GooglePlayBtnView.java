/*
 * Inflates the google_play_btn_view layout into itself and records the caller's label, price and
 * logo flags, product id and mode. The activity goes into a static field, so every instance shares
 * the one passed to the most recently constructed view.
 */
package com.fenrinia.gpstracking.ui.payment.googleplay;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;

public final class GooglePlayBtnView extends LinearLayout {
    
    private Context context = null;
    private static Activity activity = null;
    private boolean hasPrice = true;
    private boolean hasLogo  = true;
    private String productId = null;
    private String label     = null;
    private int mode         = 1;
    private int width        = 278;
    private int height       = 194;
    

    public GooglePlayBtnView(final Context context, final Activity act, final String label, final boolean hasPrice, 
                             final boolean hasLogo, String productId, final int mode) {
        
        super(context);
        Logger.debug("Billing", "GooglePlayBtnView()");
        this.context = context;
        GooglePlayBtnView.activity = act;
        this.label = label;
        this.hasPrice = hasPrice;
        this.hasLogo  = hasLogo;
        this.productId = productId;
        this.mode = mode;
        // Inflating with this view as root attaches the layout's children directly under it.
        inflate(context, R.layout.google_play_btn_view, this);
    }

}
