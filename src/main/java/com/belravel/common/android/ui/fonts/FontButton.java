/*
 * A button whose every constructor sets its typeface from the bundled asset at FONT_PATH, so
 * buttons made in code and from layouts look the same.
 */
package com.belravel.common.android.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A button in the team app's font (assets/fonts). */
public class FontButton extends AppCompatButton {

    public static final String FONT_PATH = "fonts/DejaVuSansCondensed-Bold.ttf";

    public FontButton(Context context) {
        super(context);
        applyFont(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // Loads the font file anew for each button rather than sharing one Typeface.
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_PATH));
    }
}
