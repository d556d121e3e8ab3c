/*
 * onCreate opens the system GET_CONTENT chooser, and onActivityResult turns its reply into this
 * activity's own result before finishing. Every setting travels in the launching Intent's extras,
 * which FilePickerBuilder fills, and both callbacks read them again from getIntent(). The
 * preselected Uris are merged in front of the new ones, duplicates are skipped and the tail is cut
 * to the max count.
 */
package com.zennolix.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Window-less step between the app and the device's document picker: opens the picker for the
 * mime types {@link FilePickerBuilder} asked for and answers with the chosen Uris under
 * "SELECTED_PHOTOS" or "SELECTED_DOCS", after the preselected ones, at most the max count.
 */
public class FilePickerActivity extends Activity {

    static final String EXTRA_PHOTOS = "picker_photos";
    static final String EXTRA_MIME_TYPES = "picker_mime_types";
    static final String EXTRA_MAX_COUNT = "picker_max_count";
    static final String EXTRA_MULTIPLE = "picker_multiple";
    static final String EXTRA_THEME = "picker_theme";
    static final String EXTRA_SELECTED = "picker_selected";

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to take effect; 0 keeps the manifest
        // theme.
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        // On recreation the chooser started earlier is still pending, and launching again would
        // open a second one; its answer still reaches onActivityResult.
        if (savedInstanceState != null) return;

        // Multi-select is requested only when the multiple flag is on and more than one item is
        // allowed, so a maxCount of 1 keeps the chooser single-select.
        int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, getIntent().getStringArrayExtra(EXTRA_MIME_TYPES))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_MULTIPLE, false) && maxCount > 1);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or a reply without data, answers RESULT_CANCELED, which drops the
        // preselected Uris too.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> picked = new ArrayList<>();
        ArrayList<Uri> selected = getIntent().getParcelableArrayListExtra(EXTRA_SELECTED);
        if (selected != null) picked.addAll(selected);
        // Multi-select replies carry their Uris in ClipData; a single pick arrives through getData
        // instead.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (!picked.contains(clip.getItemAt(i).getUri())) picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null && !picked.contains(data.getData())) {
            picked.add(data.getData());
        }
        // Trimming removes from the end, so preselected Uris are kept first: 3 preselected plus 5
        // new picks with a max of 4 keeps the 3 and the first new pick.
        int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        while (picked.size() > maxCount) picked.remove(picked.size() - 1);

        // EXTRA_PHOTOS defaults to true, so an Intent without it answers under SELECTED_PHOTOS.
        String key = getIntent().getBooleanExtra(EXTRA_PHOTOS, true) ? "SELECTED_PHOTOS" : "SELECTED_DOCS";
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(key, picked));
        finish();
    }
}
