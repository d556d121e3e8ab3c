/*
 * Classifies dimensions as landscape or portrait; a square, where width equals height, counts as
 * landscape.
 */
package app.decode;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE;

    public static Orientation getOrientation(int width, int height) {
        if (width >= height) {
            return LANDSCAPE;
        } else {
            return PORTRAIT;
        }
    }
}
