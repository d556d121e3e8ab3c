/*
 * Loads the regular and bold Roboto typefaces from assets once and shares them: the first
 * getInstance call builds the cache with its context, and every later call returns that same
 * object and ignores its context.
 */
package app.ui.style;

import android.content.Context;
import android.graphics.Typeface;

public class FontCache {
    public Typeface regularFont;
    public Typeface boldFont;
    private static FontCache instance;

    private FontCache(Context context) {
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Regular.ttf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto_Bold.ttf");

    }


    public static FontCache getInstance(Context context) {
        if (instance == null) {
            instance = new FontCache(context);
        }
        return instance;
    }
}
