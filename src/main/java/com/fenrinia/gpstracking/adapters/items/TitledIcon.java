/*
 * Bundles a title, subtitle, drawable and color for display, resolving resource ids into real
 * values once, at construction.
 */
package com.fenrinia.gpstracking.adapters.items;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class TitledIcon {
    public String title;
    public String subtitle;
    public Drawable icon;
    public int color;

    public TitledIcon() {

    }

    /**
     * All four ints are resource ids, resolved immediately through the context. The empty
     * constructor leaves nulls and a color of 0.
     */
    public TitledIcon(Context context, int title, int subtitle, int icon, int color) {
        this.title = context.getResources().getString(title);
        this.subtitle = context.getResources().getString(subtitle);
        this.icon = ContextCompat.getDrawable(context, icon);
        this.color = ContextCompat.getColor(context, color);
    }
}
