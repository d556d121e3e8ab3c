/*
 * Static pass-throughs to the image scaling and saving helpers, which return those helpers'
 * results unchanged.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import app.decode.ImageSaver;
import app.scaling.BitmapScaler;

import java.io.File;

public class ImageUtils {

	/**
	 * Passes a null scale mode, so BitmapScaler fits landscape or square images to width and
	 * portrait ones to height, and returns null when decoding fails.
	 */
	public static Bitmap decodeScaledBitmap(File file, int width, int height) {
		return BitmapScaler.decodeAndScale(file, width, height, null);
	}

	public static boolean saveBitmapWithQuality(Bitmap bitmap, File file, int width) {
		return ImageSaver.saveBitmapWithQuality(bitmap, file, width);
	}

	public static boolean saveBitmapToMedia(Bitmap bitmap, File file, Context context) {
		return ImageSaver.saveBitmapToMedia(bitmap, file, context);
	}

	public static boolean saveBitmapWithFlag(Bitmap bitmap, File file, boolean flag) {
		return ImageSaver.saveBitmapWithFlag(bitmap, file, flag);
	}
}
