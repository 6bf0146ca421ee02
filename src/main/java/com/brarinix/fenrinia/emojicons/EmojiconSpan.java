/*
 * A DynamicDrawableSpan that shows a drawable resource, loading it lazily on first request and
 * sizing it to a square shared by all instances.
 */
package com.brarinix.fenrinia.emojicons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;

class EmojiconSpan extends DynamicDrawableSpan {
	
    private final  Context context;
    private final  int resourceId;
    private final int alignment;
    /**
     * Computed once, by the first span constructed, from that span's context density; for example,
     * 28dp at density 2.0 gives 56 pixels.
     */
    private static Integer iconSize;
    private Drawable drawable;
    
    public EmojiconSpan(final Context context, final int resourceId, final int alignment) {
        super(alignment);
        this.context = context;
        this.resourceId = resourceId;
        this.alignment = alignment;
        if(iconSize==null) {
            // 28dp converted to pixels
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, context.getResources().getDisplayMetrics());
        }
    }
    
    @Override
    public Drawable getDrawable() {
        // If the resource lookup throws, the field stays null, null is returned and the next call
        // tries again.
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resourceId);
                drawable.setBounds(0, 0, iconSize, iconSize);
            } catch (final Exception e) {
                // swallow
            }
        }
    	return drawable;
    }
}
