/*
 * Fills a bottom sheet, built in code with no layout file, with one tappable text cell for each
 * code point in a fixed emoji range. It passes the tapped emoji to an optional listener and then
 * closes.
 */
package com.zennolix.image_editing;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet with a grid of emoji (the Unicode emoticons block). A tap hands the emoji to the
 * listener and closes the sheet.
 */
public class EmojiSheet extends BottomSheetDialogFragment {

    public interface EmojiListener {
        void onEmojiSelected(String emoji);
    }

    /**
     * The range is inclusive at both ends: 0x1F64F − 0x1F600 + 1 = 80 cells.
     */
    private static final int FIRST_EMOJI = 0x1F600;
    private static final int LAST_EMOJI = 0x1F64F;

    /**
     * Optional; a tap still closes the sheet when no listener is set.
     */
    private EmojiListener listener;

    public void setListener(EmojiListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(inflater.getContext());
        // Five columns, so the 80 cells fill 16 rows.
        grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), 5));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setTextSize(32);
                view.setGravity(Gravity.CENTER);
                // Converts 8dp to pixels; with a density of 2.0 this gives 16px.
                int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
                view.setPadding(padding, padding, padding, padding);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // These code points lie above U+FFFF, so toChars returns a surrogate pair and the
                // string has length 2. Position 0 maps to U+1F600.
                String emoji = new String(Character.toChars(FIRST_EMOJI + position));
                TextView view = (TextView) holder.itemView;
                view.setText(emoji);
                view.setOnClickListener(v -> {
                    if (listener != null) listener.onEmojiSelected(emoji);
                    // The sheet is dismissed after every tap, with or without a listener.
                    dismiss();
                });
            }

            @Override
            public int getItemCount() {
                // The +1 counts both ends, which keeps position in step with the code point built
                // in onBindViewHolder.
                return LAST_EMOJI - FIRST_EMOJI + 1;
            }
        });
        return grid;
    }
}
