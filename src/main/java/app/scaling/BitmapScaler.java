/*
 * Decodes an image file at reduced resolution, then resizes it to a target size that keeps the
 * aspect ratio. decodeAndScale first gets a subsampled bitmap from BitmapDecoder bounded by the
 * maximums, so the full-size image is not loaded. It then hands that bitmap to scale, which takes
 * one axis from the ScaleMode and computes the other from the image's proportions.
 */
package app.scaling;

import android.graphics.Bitmap;

import app.decode.BitmapDecoder;
import app.decode.Orientation;

import java.io.File;

public class BitmapScaler {

	private static ScaleMode getAutomaticScaleMode(int width, int height) {
		ScaleMode mode;
		Orientation or = Orientation.getOrientation(width, height);

		if (or == Orientation.LANDSCAPE) {
			mode = ScaleMode.FIT_TO_WIDTH;
		} else {
			mode = ScaleMode.FIT_TO_HEIGHT;
		}

		return mode;
	}

	/**
	 * Divides the height by the shrink factor and rounds up: 4000x3000 scaled to width 1000 gives
	 * factor 4 and height 750.
	 */
	private static int calculateHeightForWidth(int width, int height, int newWidth) {
		return (int) Math.ceil((double) height / ((double) width / (double) newWidth));
	}

	private static int calculateWidthForHeight(int width, int height, int newHeight) {
		return (int) Math.ceil((double) width / ((double) height / (double) newHeight));
	}

	public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight, ScaleMode scaleMode) {
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = maxWidth;
		int newHeight = maxHeight;

		// A null mode is treated as AUTOMATIC; FIT_EXACT matches neither branch below, so both
		// maximums are used as given.
		if (scaleMode == null || scaleMode == ScaleMode.AUTOMATIC) {
			scaleMode = getAutomaticScaleMode(width, height);
		}

		if(scaleMode == ScaleMode.FIT_TO_WIDTH) {
			newHeight = calculateHeightForWidth(width, height, maxWidth);
		} else if(scaleMode == ScaleMode.FIT_TO_HEIGHT) {
			newWidth = calculateWidthForHeight(width, height, maxHeight);
		}

		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	public static Bitmap decodeAndScale(File file, int maxWidth, int maxHeight, ScaleMode scaleMode) {
		Bitmap bitmapResized;
		Bitmap bitmapOriginal = BitmapDecoder.decodeSampledBitmap(file, maxWidth, maxHeight);

		if (bitmapOriginal == null) {
			return null;
		}
		bitmapResized = scale(bitmapOriginal, maxWidth, maxHeight, scaleMode);

		return bitmapResized;
	}
}
