/*
 * Creates a Typeface from a bundled font asset chosen by a numeric id from 1 to 5; any other id
 * gives null.
 */
package com.fenrinia.gpstracking.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Utility class for loading typefaces from assets
 */
public final class FontLoader
{
	public static Typeface loadTypeface(int id, Context context)
	{
		Typeface font = null;
		
		switch(id)
		{
			case 1:
				// Each call reads the asset again and returns a new Typeface, because nothing is
				// cached.
				font = Typeface.createFromAsset(context.getAssets(), "fonts/Chalkduster.ttf");
				break;
			case 2:
				font = Typeface.createFromAsset(context.getAssets(),
	                            "fonts/omnes_girlscouts-regular.otf");
				break;
			case 3:
				font = Typeface.createFromAsset(context.getAssets(), "fonts/helveticaUL.otf");
				break;
			case 4:
				font = Typeface.createFromAsset(context.getAssets(), "fonts/Aliquam.ttf");
				break;
			case 5:
				font = Typeface.createFromAsset(context.getAssets(), "fonts/Asans.ttf");
				break;
			default:
				break;
		}
		
		return font;
	}
}
