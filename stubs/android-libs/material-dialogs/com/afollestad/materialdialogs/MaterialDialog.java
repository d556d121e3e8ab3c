/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog and its Builder (material-dialogs core
 * 0.9.x), written for this app: the 0.9.x release on Maven Central is built on the pre-AndroidX
 * support library (appcompat-v7, recyclerview-v7), which cannot sit beside AndroidX here. It keeps
 * the library's Builder API for the members the app calls and builds an AndroidX AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public interface InputCallback {
        void onInput(@NonNull MaterialDialog dialog, CharSequence input);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private final Builder builder;
    private EditText inputEditText;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        if (builder.title != null) setTitle(builder.title);
        if (builder.content != null) setMessage(builder.content);
        setCancelable(builder.cancelable);
        if (builder.dismissListener != null) setOnDismissListener(builder.dismissListener);

        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        if (builder.items != null) {
            ListView list = new ListView(context);
            // Items go in a platform ListView with the platform's simple one-line row, unlike the
            // library, which lays them out in a RecyclerView with its own row layout.
            list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, builder.items) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    if (builder.itemsColor != 0) view.setTextColor(builder.itemsColor);
                    return view;
                }
            });
            // As in the library, picking an item closes the dialog and then reports the pick.
            list.setOnItemClickListener((parent, view, position, id) -> {
                dismiss();
                if (builder.listCallback != null)
                    builder.listCallback.onSelection(this, view, position, builder.items[position]);
            });
            setView(list);
        } else if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            inputEditText.setHint(builder.inputHint);
            inputEditText.setText(builder.inputPrefill);
            if (builder.inputType != -1) inputEditText.setInputType(builder.inputType);
            if (builder.inputMaxLength > 0)
                inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
            LinearLayout box = new LinearLayout(context);
            box.setPadding(padding, 0, padding, 0);
            box.addView(inputEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setView(box);
        }

        if (builder.positiveText != null) {
            // AlertDialog closes the dialog after any button press, so this dialog always
            // dismisses on the positive button; the library does so only while its autoDismiss
            // option is on, and this Builder has no such option.
            setButton(BUTTON_POSITIVE, builder.positiveText, (dialog, which) -> {
                if (builder.onPositive != null) builder.onPositive.onClick(this, DialogAction.POSITIVE);
                if (builder.inputCallback != null) builder.inputCallback.onInput(this, inputEditText.getText());
            });
        }
        if (builder.negativeText != null) {
            // Only the label is kept: the library's onNegative callback has no counterpart in this
            // Builder, so a negative press just closes the dialog.
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder.positiveColor != 0) {
            getButton(BUTTON_POSITIVE).setTextColor(builder.positiveColor);
        }
        if (builder.buttonRippleColor != 0) {
            for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
                Button button = getButton(which);
                if (button != null)
                    button.setBackground(new RippleDrawable(ColorStateList.valueOf(builder.buttonRippleColor), null, null));
            }
        }
    }

    /**
     * The text field of a dialog built with {@link Builder#input}, null for other dialogs.
     */
    public EditText getInputEditText() {
        return inputEditText;
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence[] items;
        int itemsColor;
        ListCallback listCallback;
        CharSequence positiveText;
        CharSequence negativeText;
        SingleButtonCallback onPositive;
        int positiveColor;
        int buttonRippleColor;
        boolean cancelable = true;
        DialogInterface.OnDismissListener dismissListener;
        CharSequence inputHint;
        CharSequence inputPrefill;
        InputCallback inputCallback;
        int inputType = -1;
        int inputMaxLength = -1;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(@StringRes int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public Builder content(@StringRes int contentRes) {
            this.content = context.getText(contentRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsColor(int color) {
            this.itemsColor = color;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder positiveText(@StringRes int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(@NonNull CharSequence message) {
            this.positiveText = message;
            return this;
        }

        public Builder negativeText(@StringRes int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(@NonNull CharSequence message) {
            this.negativeText = message;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder buttonRippleColor(int color) {
            this.buttonRippleColor = color;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder dismissListener(@NonNull DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * A text field under the content. The app only asks for allowEmptyInput true, so the
         * positive button is never disabled for an empty field here.
         */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, @NonNull InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * The field takes at most maxLength characters; minLength is not enforced here.
         */
        public Builder inputRange(int minLength, int maxLength) {
            this.inputMaxLength = maxLength;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
