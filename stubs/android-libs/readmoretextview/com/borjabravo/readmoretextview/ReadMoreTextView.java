/*
 * Stand-in for com.borjabravo.readmoretextview.ReadMoreTextView (ReadMoreTextView), which no registry
 * reachable here serves. Written for this app from its calls: a TextView that shows long text cut at
 * 240 characters followed by a tappable "read more" label, and the whole text followed by a "read
 * less" label once expanded.
 */
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class ReadMoreTextView extends AppCompatTextView {

    private static final int TRIM_LENGTH = 240;

    private CharSequence text;
    private BufferType bufferType;
    private boolean readMore = true;
    private CharSequence trimCollapsedText = "Read more";
    private CharSequence trimExpandedText = "Read less";

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
        setDisplayedText();
    }

    public void setTrimCollapsedText(CharSequence trimCollapsedText) {
        this.trimCollapsedText = trimCollapsedText;
        setDisplayedText();
    }

    public void setTrimExpandedText(CharSequence trimExpandedText) {
        this.trimExpandedText = trimExpandedText;
        setDisplayedText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        this.bufferType = type;
        setDisplayedText();
    }

    private void setDisplayedText() {
        // TextView's own constructor sets the text before this class's fields are ready.
        if (trimCollapsedText == null) {
            super.setText(text, bufferType);
            return;
        }
        if (text == null || text.length() <= TRIM_LENGTH) {
            super.setText(text, bufferType);
            return;
        }
        SpannableStringBuilder shown = new SpannableStringBuilder(readMore ? text.subSequence(0, TRIM_LENGTH) : text);
        if (readMore) shown.append("...");
        CharSequence label = readMore ? trimCollapsedText : trimExpandedText;
        int start = shown.length();
        shown.append(label);
        shown.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                readMore = !readMore;
                setDisplayedText();
            }
        }, start, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(shown, BufferType.SPANNABLE);
    }
}
