package app.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapDecoder {

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width  = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		// -1 means no limit on that side. The source size stands in, so that side adds no
		// sampling.
		if (reqWidth == -1) {
			reqWidth = width;
		}
		if (reqHeight == -1) {
			reqHeight = height;
		}

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				// Uses the ratio of the shorter side, rounded: 4000x3000 with reqHeight 1000 gives
				// 3. If the shorter side is within its limit, the longer side's ratio is used.
				// A result of 0 is treated as 1 by BitmapFactory.
				inSampleSize = height > reqHeight
						? Math.round((float) height / (float) reqHeight)
						: Math.round((float) width / (float) reqWidth);
			} else {
				inSampleSize = width > reqWidth
						? Math.round((float) width / (float) reqWidth)
						: Math.round((float) height / (float) reqHeight);
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
