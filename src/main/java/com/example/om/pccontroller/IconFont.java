/*
 * Loads the icon typeface from the app's bundled assets, so text views can draw characters as icon
 * glyphs.
 */
package com.example.om.pccontroller;

import android.content.Context;
import android.graphics.Typeface;

public class IconFont
{
    private static String fontPath = "fonts/fontawesome_webfont.ttf";
    public static Typeface loadTypeface(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), fontPath);
    }
}
