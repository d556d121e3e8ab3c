/*
 * Routes user messages to four outputs: a short Toast, a long Toast for errors, an alert dialog
 * and a long Snackbar. Every Context overload ends in showToast, showError or showAlert, and every
 * View overload ends in showSnackbar. Resource-id overloads turn the id into text first, through
 * the given Context or the view's own context. Only showToast checks which thread it is on and
 * moves itself to the main thread.
 */
package app.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Messages for the user: a Context shows a Toast (or an alert dialog for showAlert), a View shows
 * a Snackbar on that view. Each message can be a String or a string resource.
 */
public class MessageUtils {

    // Toasts

    /**
     * Callers also report from network threads (PDFViewer's download); the toast is then shown
     * from the main thread.
     */
    public static void showToast(Context context, String message) {
        // A thread with no Looper gets null from myLooper(), which also differs from the main
        // looper, so such callers are reposted as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters this same overload on the main thread, where the check passes and makeText
            // runs; the lambda keeps context and message until then.
            new Handler(Looper.getMainLooper()).post(() -> showToast(context, message));
            // Without this return the toast would also be built on the calling thread.
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The string is looked up on the calling thread, before any hop to the main thread.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * This and the following Context overloads differ only in name; each ends in showToast with
     * Toast.LENGTH_SHORT.
     */
    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void show(Context context, String message) {
        showToast(context, message);
    }

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessageRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessageText(Context context, String message) {
        showToast(context, message);
    }

    public static void showText(Context context, String message) {
        showToast(context, message);
    }

    public static void showToastMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showToastText(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Errors stay on screen longer than other toasts.
     */
    public static void showError(Context context, String message) {
        // Unlike showToast this does not repost, so it must be called from a thread with a Looper,
        // normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, int resId) {
        showError(context, context.getString(resId));
    }

    public static void showErrorMessage(Context context, int resId) {
        showError(context, resId);
    }

    public static void showErrorToast(Context context, int resId) {
        showError(context, resId);
    }

    // Alert dialog

    /**
     * A dialog with the message and an OK button that only closes it.
     */
    public static void showAlert(Context context, String message) {
        // The Builder needs a Context that can show a window, such as an Activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, int resId) {
        showAlert(context, context.getString(resId));
    }

    // Snackbars

    public static void showSnackbar(View view, String message) {
        // Snackbar.make searches up from view for a suitable parent, so view only has to be
        // attached somewhere in the screen.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbar(View view, int resId) {
        // The text comes from the view's own context, so no separate Context is needed.
        showSnackbar(view, view.getContext().getString(resId));
    }

    /**
     * These View overloads differ only in name; each ends in showSnackbar.
     */
    public static void showMessage(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showMessage(View view, int resId) {
        showSnackbar(view, resId);
    }

    public static void showMessageRes(View view, int resId) {
        showSnackbar(view, resId);
    }

    public static void showResMessage(View view, int resId) {
        showSnackbar(view, resId);
    }

    public static void showMessageText(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showText(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showSnackbarText(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showSnackbarMessage(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showSnackbarResource(View view, int resId) {
        showSnackbar(view, resId);
    }
}
