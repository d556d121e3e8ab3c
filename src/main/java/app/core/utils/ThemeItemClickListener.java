package app.core.utils;

import android.view.View;

/**
 * Tap on one row of ThemeAdapter, with the row view and its position.
 */
public interface ThemeItemClickListener {
    void onItemClick(View view, int position);
}
