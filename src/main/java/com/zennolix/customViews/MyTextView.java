/*
 * TextView that swaps in the app's shared Roboto typefaces as it is built. Each constructor calls
 * applyFont after super, so the typeface already set from the layout's style decides between the
 * bold and regular fonts from FontCache.
 */
package com.zennolix.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.style.FontCache;

/**
 * TextView in the app's Roboto font: bold when the layout asks for a bold style, regular
 * otherwise.
 */
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface current = getTypeface();
        FontCache fonts = FontCache.getInstance(context);
        // A null or non-bold typeface gets the regular font, so only a bold style leads to the
        // bold font.
        setTypeface(current != null && current.isBold() ? fonts.boldFont : fonts.regularFont);
    }
}
