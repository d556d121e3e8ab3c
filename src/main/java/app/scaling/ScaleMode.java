/*
 * Selects how BitmapScaler.scale derives its target size; FIT_EXACT keeps both maximums unchanged.
 */
package app.scaling;

public enum ScaleMode {
	AUTOMATIC,
	FIT_TO_WIDTH,
	FIT_TO_HEIGHT,
	FIT_EXACT;
}
