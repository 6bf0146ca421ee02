/*
 * A LinearLayout subclass that only subclasses can construct; its constructor passes a null
 * context to LinearLayout.
 */
package com.fenrinia.gpstracking.cards2;

import android.widget.LinearLayout;

public class CardLayout extends LinearLayout
{
    protected CardLayout()
    {
        super(null);
    }
}
