package app.core.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import app.decode.BitmapDecoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * View helpers: tinted drawables, backgrounds, keyboard, small dialogs, date labels, tab spacing
 * and bitmap decoding from resources.
 */
public class ViewUtils {

    /**
     * A copy of drawableRes tinted with the color resource colorRes. The shared drawable state is
     * not changed.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        return createTintedDrawable(drawableRes, ContextCompat.getColor(context, colorRes), context);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int colorRes) {
        return getTintedDrawable(context, drawableRes, colorRes);
    }

    /**
     * Like getTintedDrawable, but color is a color value rather than a resource.
     */
    public static Drawable createTintedDrawable(int drawableRes, int color, Context context) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Brief fade of the tapped view as touch feedback.
     */
    public static void handleViewClick(View view) {
        view.setAlpha(0.5f);
        view.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Shows imageUrl in a dialog titled with name, and returns the dialog.
     */
    public static Dialog showDialog(Context context, String imageUrl, String name) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(imageUrl).into(imageView);
        return new AlertDialog.Builder(context)
                .setTitle(name)
                .setView(imageView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static Dialog showMessageDialog(Context context, String message, String title) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * "2021-03-05 14:20:00" becomes "05 Mar 2021". Empty or unreadable input gives "".
     */
    public static String formatDate(String dateTime) {
        return reformat(dateTime, "dd MMM yyyy");
    }

    /**
     * "2021-03-05 14:20:00" becomes "02:20 PM". Empty or unreadable input gives "".
     */
    public static String formatTime(String dateTime) {
        return reformat(dateTime, "hh:mm a");
    }

    private static String reformat(String dateTime, String pattern) {
        if (TextUtils.isEmpty(dateTime))
            return "";
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime);
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Puts spacing pixels between neighbouring tabs (half on each side of every tab).
     */
    public static void setTabSpacing(TabLayout tabLayout, int spacing) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabStrip.getChildAt(i).getLayoutParams();
            params.setMarginStart(spacing / 2);
            params.setMarginEnd(spacing / 2);
        }
        tabLayout.requestLayout();
    }

    public static void applyTabSpacing(TabLayout tabLayout, int spacing) {
        setTabSpacing(tabLayout, spacing);
    }

    /**
     * Decodes resId subsampled so that it is not much larger than reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = BitmapDecoder.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    public static Bitmap decodeScaledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(resources, resId, reqWidth, reqHeight);
    }

    /**
     * TextWatcher with empty methods, so a caller overrides only the one it needs.
     */
    public static abstract class TextWatcherAdapter implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
