/*
 * Converts dp to screen pixels with the display density, read once at construction.
 */
package com.belrito.android.display;

import android.content.Context;

/**
 * Density-independent pixels to screen pixels.
 */
public class PixelConverter {
    private final float density;

    public PixelConverter(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public int dpToPixels(int dp) {
        // At density 1.5, 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * density);
    }
}
