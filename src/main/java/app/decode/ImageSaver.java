package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to files. Each method returns false when the file could not be written.
 */
public class ImageSaver {

    /**
     * Saves as JPEG at the given quality (0-100).
     */
    public static boolean saveBitmapWithQuality(Bitmap bitmap, File file, int quality) {
        return save(bitmap, file, Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * Saves as JPEG at quality 80 and tells the media scanner about the new file, so it shows in
     * the gallery.
     */
    public static boolean saveBitmapToMedia(Bitmap bitmap, File file, Context context) {
        if (!save(bitmap, file, Bitmap.CompressFormat.JPEG, 80))
            return false;
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }

    /**
     * Saves as JPEG when jpeg is true, otherwise as PNG, at full quality.
     */
    public static boolean saveBitmapWithFlag(Bitmap bitmap, File file, boolean jpeg) {
        return save(bitmap, file, jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100);
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null)
            return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
