/*
 * Scales sizes in proportion to screen width, taking 1080 pixels as the reference; on a screen 720
 * pixels wide, scaleWidth(300) gives 720 × 300 / 1080 = 200.
 */
package app.ui.style;

import android.util.DisplayMetrics;

public class ScreenScaler {
    DisplayMetrics metrics;

    public ScreenScaler(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public float scaleFont(float size) {
        // Also divides by scaledDensity: size 30 at a width of 1080 and a scaledDensity of 3 gives
        // 10.
        return size * metrics.widthPixels / (metrics.scaledDensity * 1080.0F);
    }

    public int scaleWidth(int size) {
        return (metrics.widthPixels * size) / 1080;
    }
}
