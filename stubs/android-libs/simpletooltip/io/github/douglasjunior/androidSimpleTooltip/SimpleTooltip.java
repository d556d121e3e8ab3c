/*
 * Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (Android Simple Tooltip),
 * which no registry reachable here serves. Written for this app from its calls: a text bubble in a
 * PopupWindow beside an anchor view, closed by a touch outside it.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Builder builder;
    private PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        int padding = (int) (8 * density);
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(4 * density);
        textView.setBackground(background);

        // The bubble is a bare rounded text box with no arrow toward the anchor, unlike the
        // library, which draws an arrow unless showArrow(false) is set.
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        if (builder.animated) popup.setAnimationStyle(android.R.style.Animation_Dialog);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View anchor = builder.anchorView;
        int x = (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
        int y;
        // Gravity.START and END have no case here and fall to the default, so the bubble shows
        // centred below the anchor, whereas the library places it beside the anchor on that side.
        switch (builder.gravity) {
            case Gravity.TOP:
                y = -anchor.getHeight() - textView.getMeasuredHeight();
                break;
            case Gravity.CENTER:
                y = -(anchor.getHeight() + textView.getMeasuredHeight()) / 2;
                break;
            default:
                y = 0;
        }
        popup.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        if (popup != null) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int textColor = Color.WHITE;
        private int backgroundColor = 0xFF1E88E5;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** Where the bubble stands against the anchor: Gravity.TOP, CENTER or BOTTOM. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** The stand-in draws no dimming overlay, so the overlay is always transparent; kept for the call. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
