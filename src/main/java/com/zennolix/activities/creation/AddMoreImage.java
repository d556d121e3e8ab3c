/*
 * Activity where the attachment list passed in "images" is reviewed and extended before a post is
 * sent. The same list object backs LogMediaAdapter, so the picker callbacks onSelectedImageResult
 * and onSelectedMedia change it in place and only refresh the grid, and send returns that list
 * with the edited text.
 */
package com.zennolix.activities.creation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.LogMediaAdapter;
import com.zennolix.models.LogMedia;

import java.util.ArrayList;

/**
 * Review of the attachments of a post before it is sent: the picked files ("images") with the
 * post text ("description"), where files can be removed or more taken from the camera, the gallery
 * or the file picker. Send returns RESULT_OK with "images", "description" and, when given,
 * "log_id"; back returns RESULT_CANCELED.
 */
public class AddMoreImage extends BaseActivity {

    private ArrayList<LogMedia> images;
    private LogMediaAdapter adapter;
    private EditText descriptionField;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_more_image);
        // A missing extra starts the list empty, so the adapter and send never get null.
        images = (ArrayList<LogMedia>) getIntent().getSerializableExtra("images");
        if (images == null)
            images = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_attachments);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        descriptionField = findViewById(R.id.etAddMoreDescription);
        descriptionField.setText(getIntent().getStringExtra("description"));

        RecyclerView list = findViewById(R.id.addMoreList);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new LogMediaAdapter(images);
        list.setAdapter(adapter);

        // Each picker button follows one pattern: if the permission check returns true the action
        // runs at once, otherwise the passed callback runs it once the user allows it, and nothing
        // happens on refusal.
        findViewById(R.id.ivAddCamera).setOnClickListener(v -> {
            if (checkCameraPermissions(allowed -> {
                if (allowed) takePictureIntent();
            }))
                takePictureIntent();
        });
        findViewById(R.id.ivAddGallery).setOnClickListener(v -> {
            if (checkReadWritePermissions(allowed -> {
                if (allowed) requestGallery(images);
            }))
                requestGallery(images);
        });
        findViewById(R.id.ivAddDocument).setOnClickListener(v -> {
            if (checkReadWritePermissions(allowed -> {
                if (allowed) requestFileAttach(images);
            }))
                requestFileAttach(images);
        });
        findViewById(R.id.tvAddMoreSend).setOnClickListener(this::send);
    }

    private void send(View view) {
        Intent data = new Intent();
        data.putExtra("images", images);
        // The text is returned as typed, untrimmed and possibly empty.
        data.putExtra("description", descriptionField.getText().toString());
        // log_id is copied only when the caller gave one, so a new post gets no id back; the 0
        // default is never used here.
        if (getIntent().hasExtra("log_id"))
            data.putExtra("log_id", getIntent().getIntExtra("log_id", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSelectedImageResult(LogMedia logMedia) {
        // A single camera shot is appended after the files already chosen.
        images.add(logMedia);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectedMedia(ArrayList<LogMedia> logMedias) {
        // The picker returns the whole selection, the earlier files included.
        images.clear();
        images.addAll(logMedias);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller sees RESULT_CANCELED
        // with no data.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
