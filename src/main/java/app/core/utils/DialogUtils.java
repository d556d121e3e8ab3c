package app.core.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * One shared "please wait" dialog, and hiding the keyboard of a screen.
 */
public class DialogUtils {

    private static ProgressDialog progressDialog;

    /**
     * Shows the wait dialog, closing an earlier one first. Back or a tap outside closes it.
     */
    public static void showProgress(Context context) {
        dismissDialogs(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public static void show(Context context) {
        showProgress(context);
    }

    /**
     * Closes the wait dialog if one is showing.
     */
    public static void dismissDialogs(Context context) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Hides the keyboard of the activity's focused view. Does nothing for a context that is not an
     * activity.
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
