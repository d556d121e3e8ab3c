/*
 * Builds a dialog in code with a text field and a row of colour swatches. It starts from the text
 * and colour passed to show or showForEdit in the fragment arguments. Tapping a swatch changes
 * both the stored colour and the preview text colour. Done reads the field and, when it is not
 * empty and a listener is set, passes the text and colour to the listener.
 */
package com.zennolix.image_editing;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog for typing the text to put on the photo and picking its colour. Done hands a non-empty
 * text and its colour to the listener.
 */
public class TextEditorDialog extends DialogFragment {

    public interface TextEditListener {
        void onDone(String inputText, int colorCode);
    }

    /**
     * Used as the fragment tag when the dialog is shown.
     */
    private static final String TAG = TextEditorDialog.class.getSimpleName();
    private static final String EXTRA_INPUT_TEXT = "extra_input_text";
    private static final String EXTRA_COLOR_CODE = "extra_color_code";
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.BLUE, 0xFF9C27B0};

    private TextEditListener textEditListener;
    /**
     * The chosen colour: read from the arguments when the dialog is built, then changed by each
     * swatch tap.
     */
    private int colorCode;

    public static TextEditorDialog show(@NonNull AppCompatActivity activity) {
        // A new text starts empty and white.
        return showForEdit(activity, "", Color.WHITE);
    }

    public static TextEditorDialog showForEdit(@NonNull AppCompatActivity activity, String inputText, int colorCode) {
        // The values travel as fragment arguments, which onCreateDialog reads back with
        // requireArguments.
        Bundle args = new Bundle();
        args.putString(EXTRA_INPUT_TEXT, inputText);
        args.putInt(EXTRA_COLOR_CODE, colorCode);
        TextEditorDialog dialog = new TextEditorDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    public void setOnTextEditListener(TextEditListener textEditListener) {
        this.textEditListener = textEditListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        colorCode = args.getInt(EXTRA_COLOR_CODE);
        float density = getResources().getDisplayMetrics().density;
        // 16dp in pixels; at a density of 3.0 this is 48px. Half of it becomes each swatch's top
        // margin.
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        EditText input = new EditText(requireContext());
        input.setText(args.getString(EXTRA_INPUT_TEXT));
        input.setTextColor(colorCode);
        input.setBackgroundColor(Color.GRAY);
        root.addView(input);

        LinearLayout colors = new LinearLayout(requireContext());
        int size = (int) (32 * density);
        for (int color : COLORS) {
            View swatch = new View(requireContext());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // A swatch gets half the padding above it and 8dp of space to its right.
            params.setMargins(0, padding / 2, (int) (8 * density), 0);
            swatch.setOnClickListener(v -> {
                // Both the field and the preview change, so the colour sent on Done matches what
                // the user sees.
                colorCode = color;
                input.setTextColor(color);
            });
            colors.addView(swatch, params);
        }
        root.addView(colors);

        return new AlertDialog.Builder(requireContext())
                .setView(root)
                .setPositiveButton("Done", (dialog, which) -> {
                    String text = input.getText().toString();
                    if (!TextUtils.isEmpty(text) && textEditListener != null) {
                        textEditListener.onDone(text, colorCode);
                    }
                })
                .create();
    }
}
