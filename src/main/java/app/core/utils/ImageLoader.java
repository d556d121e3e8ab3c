package app.core.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;

import java.io.IOException;

/**
 * Image helpers: loading URLs into ImageViews with Glide, turning camera bitmaps upright, and
 * tinted backgrounds.
 */
public class ImageLoader {

    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    /**
     * Loads url decoded at size by size pixels at most.
     */
    public static void loadImage(ImageView imageView, String url, int size) {
        Glide.with(imageView.getContext()).load(url).override(size).into(imageView);
    }

    public static void load(ImageView imageView, String url, int size) {
        loadImage(imageView, url, size);
    }

    public static void loadResizedImage(ImageView imageView, String url, int size) {
        loadImage(imageView, url, size);
    }

    /**
     * Rotates bitmap by the EXIF orientation of the file at path, so the picture shows upright.
     * The bitmap is returned unchanged when the file has no rotation or cannot be read.
     */
    public static Bitmap correctOrientation(String path, Bitmap bitmap) {
        int degrees;
        try {
            ExifInterface exif = new ExifInterface(path);
            degrees = exif.getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }
        if (degrees == 0 || bitmap == null)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Sets drawableRes, tinted with the color resource colorRes, as the view's background.
     */
    public static void setBackgroundWithColor(View view, int drawableRes, int colorRes) {
        view.setBackground(ViewUtils.getTintedDrawable(view.getContext(), drawableRes, colorRes));
    }

    /**
     * Brief fade of the tapped view as touch feedback.
     */
    public static void applyClickEffect(View view) {
        ViewUtils.handleViewClick(view);
    }

    public static void hideKeyboard(View view) {
        ViewUtils.hideKeyboard(view);
    }
}
