/*
 * Builds a brush settings panel in code: a shape radio row, two 0–100 sliders for size and
 * opacity, and a row of colour swatches. Each control reports straight to the optional listener.
 * The sheet keeps no state of its own, so the listener must remember the values it receives. The
 * initial choices it shows, Brush, size 25 and opacity 100, are not reported to the listener.
 */
package com.zennolix.image_editing;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ja.burhanrashid52.photoeditor.shape.ShapeType;

/**
 * Bottom sheet of brush settings: the shape drawn, the brush size, its opacity and its colour.
 * Every change goes to the listener at once.
 */
public class ToolSettingsSheet extends BottomSheetDialogFragment {

    public interface ToolSettingsListener {
        void onBrushColorChanged(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);

        void onShapeChanged(ShapeType shapeType);
    }

    /**
     * Parallel to SHAPES: index i names SHAPES[i], so both arrays must keep the same order and
     * length.
     */
    private static final String[] SHAPE_NAMES = {"Brush", "Line", "Oval", "Rectangle"};
    private static final ShapeType[] SHAPES = {ShapeType.Brush.INSTANCE, ShapeType.Line.INSTANCE,
            ShapeType.Oval.INSTANCE, ShapeType.Rectangle.INSTANCE};
    /**
     * The same colours as the text dialog's palette, but with black first.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.BLUE, 0xFF9C27B0};

    /**
     * Optional: every call below checks it for null, so the sheet works without one.
     */
    private ToolSettingsListener listener;

    public void setListener(ToolSettingsListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        RadioGroup shapes = new RadioGroup(inflater.getContext());
        shapes.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < SHAPES.length; i++) {
            RadioButton button = new RadioButton(inflater.getContext());
            // A generated id lets the RadioGroup track the checked button, and check() needs that
            // id.
            button.setId(View.generateViewId());
            button.setText(SHAPE_NAMES[i]);
            ShapeType shape = SHAPES[i];
            // A click listener fires only on user taps, not on the check() call below.
            button.setOnClickListener(v -> {
                if (listener != null) listener.onShapeChanged(shape);
            });
            shapes.addView(button);
            // Brush is shown checked at start, but the listener is not told.
            if (i == 0) shapes.check(button.getId());
        }
        root.addView(shapes);

        root.addView(label(inflater, "Brush size"));
        // The size slider starts at 25, and its raw 0–100 progress is passed on unchanged.
        root.addView(seekBar(inflater, 25, value -> {
            if (listener != null) listener.onBrushSizeChanged(value);
        }));
        root.addView(label(inflater, "Opacity"));
        // Opacity starts at 100, the top of the bar.
        root.addView(seekBar(inflater, 100, value -> {
            if (listener != null) listener.onOpacityChanged(value);
        }));

        root.addView(label(inflater, "Colour"));
        LinearLayout colors = new LinearLayout(inflater.getContext());
        int size = (int) (32 * density);
        for (int color : COLORS) {
            View swatch = new View(inflater.getContext());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // 8dp of space after each swatch.
            params.setMarginEnd((int) (8 * density));
            swatch.setOnClickListener(v -> {
                if (listener != null) listener.onBrushColorChanged(color);
            });
            colors.addView(swatch, params);
        }
        root.addView(colors);
        return root;
    }

    /**
     * Lets seekBar forward a progress value to a per-bar callback.
     */
    private interface ValueListener {
        void onValue(int value);
    }

    private static TextView label(LayoutInflater inflater, String text) {
        TextView label = new TextView(inflater.getContext());
        label.setText(text);
        return label;
    }

    /**
     * A 0..100 bar that reports each value the user moves it to.
     */
    private static SeekBar seekBar(LayoutInflater inflater, int start, ValueListener valueListener) {
        SeekBar bar = new SeekBar(inflater.getContext());
        bar.setMax(100);
        // The start value is set before the change listener is attached, so it triggers no
        // callback.
        bar.setProgress(start);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported; changes made from code are ignored.
                if (fromUser) valueListener.onValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }
}
