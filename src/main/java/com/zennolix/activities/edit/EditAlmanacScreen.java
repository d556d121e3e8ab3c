/*
 * Edits an existing almanac entry that arrives as the serializable "almanac" extra and sends the
 * changed entry back through PostingService. Text watchers copy each trimmed field into that same
 * object as the user types. Picker callbacks fill selectedMedia, which the grid shows and which is
 * copied into almanac.images on submit. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, turns upload progress and the final result into button text, closes
 * the screen on success and re-enables the screen on failure.
 */
package com.zennolix.activities.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.LogMediaAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.PostingService;

import app.core.utils.DialogUtils;
import app.core.utils.GridSpacingDecoration;
import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class EditAlmanacScreen extends BaseActivity {
    private LogMediaAdapter adapter;
    private EditText titleField, descriptionField, youtubeUrlField, meetingIdField, meetingPasswordField;
    /**
     * Mutated in place and never reassigned, because the adapter is built from it and is only told
     * of changes through notifyDataSetChanged.
     */
    private ArrayList<LogMedia> selectedMedia = new ArrayList<>();
    private RecyclerView attachmentView ;
    private Almanac almanac;
    private MyTextView updateButton;
    private TextInputLayout youtubeLayout,meetingLayout,meetingPassLayout;
    /**
     * Created with the activity so the same instance is both registered in onCreate and
     * unregistered in onDestroy.
     */
    private UploadingResult uploadingResult = new UploadingResult();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_almanac);
        // The filter action must match the string onReceive compares against, or every broadcast
        // is dropped before the result handling runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadingResult, new IntentFilter("com.zennolix.activities.creation"));
        // The screen requires this extra, because setGUI reads almanac immediately for the toolbar
        // title and the field contents.
        almanac = (Almanac)getIntent().getExtras().getSerializable("almanac");
        setGUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; until then the receiver can still change the
        // button even while the screen is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadingResult);
    }

    private void setGUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // View.setElevation only exists from API level 21, so older devices keep the toolbar flat.
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.setElevation(sizes.scaleWidth(20));
        }
        toolbar.setTitle(almanac.getDisplayTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new LogMediaAdapter(selectedMedia);
        attachmentView = (RecyclerView) findViewById(R.id.mAttachmentView);
        // Two columns, matching the span count passed to the spacing decoration on the next line.
        attachmentView.setLayoutManager(new GridLayoutManager(mContext, 2));
        attachmentView.addItemDecoration(new GridSpacingDecoration(2, getResources().getDimensionPixelSize(R.dimen.size_3), true, 0));
        attachmentView.setAdapter(adapter);
        // The three attachment views and the update button share clickListener, which dispatches
        // on the view id.
        findViewById(R.id.flCamera).setOnClickListener(clickListener);
        findViewById(R.id.flGallery).setOnClickListener(clickListener);
        findViewById(R.id.llDocument).setOnClickListener(clickListener);

        updateButton = (MyTextView) findViewById(R.id.tvUpdate);
        updateButton.setOnClickListener(clickListener);

        final TextInputLayout titleLay = (TextInputLayout) findViewById(R.id.titleLay);
        final TextInputLayout descLay = (TextInputLayout) findViewById(R.id.descLay);
        youtubeLayout = (TextInputLayout) findViewById(R.id.youtubeLay);
        meetingLayout = (TextInputLayout) findViewById(R.id.meetingLay);
        meetingPassLayout = (TextInputLayout) findViewById(R.id.meetingPassLay);

        titleField = (EditText) findViewById(R.id.title);
        descriptionField = (EditText) findViewById(R.id.description);
        youtubeUrlField = (EditText) findViewById(R.id.youtubeUrl);
        meetingIdField = (EditText) findViewById(R.id.meetingId);
        meetingPasswordField = (EditText) findViewById(R.id.meetingPassword);

        // These watchers are attached before the setText calls further down, so loading the stored
        // values also fires them and writes the trimmed text back into almanac.
        titleField.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                almanac.title = titleField.getText().toString().trim();
            }
        });

        descriptionField.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                almanac.description = descriptionField.getText().toString().trim();
            }
        });

        youtubeUrlField.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                almanac.youtubeUrl = youtubeUrlField.getText().toString().trim();
            }
        });

        meetingIdField.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                almanac.meetingId = meetingIdField.getText().toString().trim();
            }
        });

        meetingPasswordField.addTextChangedListener(new ViewUtils.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                almanac.meetingPassword = meetingPasswordField.getText().toString().trim();
            }
        });

        // findViewById returns the same views found above, so the watchers already attached stay
        // on them.
        titleField = (EditText) findViewById(R.id.title);
        descriptionField = (EditText) findViewById(R.id.description);
        // Both fields start locked, and only names listed in editFields unlock them. The
        // update check uses focusability, so a locked field is never required to be filled.
        titleField.setFocusableInTouchMode(false);
        descriptionField.setFocusableInTouchMode(false);
        youtubeUrlField = (EditText) findViewById(R.id.youtubeUrl);
        meetingIdField = (EditText) findViewById(R.id.meetingId);
        meetingPasswordField = (EditText) findViewById(R.id.meetingPassword);

        updateButton = (MyTextView) findViewById(R.id.tvUpdate);
        // Any failure here, including a malformed editFields string, is only printed. The
        // remaining setup is skipped, so title and description stay locked.
        try {
            titleField.setText(almanac.title);
            descriptionField.setText(almanac.description);
            titleField.setSelection(titleField.length());
            descriptionField.setSelection(descriptionField.length());

            // Only type 15 shows live fields: liveType 1 keeps the YouTube URL and hides both
            // meeting fields, and any other liveType keeps meeting ID and password and hides the
            // URL.
            if(almanac.type == 15) {
                if (almanac.liveType == 1) { //youtube
                    youtubeUrlField.setText(almanac.youtubeUrl);
                    youtubeUrlField.setSelection(youtubeUrlField.length());
                    meetingLayout.setVisibility(View.GONE);
                    meetingPassLayout.setVisibility(View.GONE);
                } else {//meeting
                    meetingIdField.setText(almanac.meetingId);
                    meetingIdField.setSelection(meetingIdField.length());
                    meetingPasswordField.setText(almanac.meetingPassword);
                    meetingPasswordField.setSelection(meetingPasswordField.length());
                    youtubeLayout.setVisibility(View.GONE);
                }
            } else {
                youtubeLayout.setVisibility(View.GONE);
                meetingLayout.setVisibility(View.GONE);
                meetingPassLayout.setVisibility(View.GONE);
            }

            // only the fields listed as editable can be changed
            if(almanac.editFields.length() > 3){
                JSONArray fields = new JSONArray(almanac.editFields);
                for (int i = 0; i < fields.length(); i++) {
                    String field = fields.getString(i);
                    EditText editText = null;
                    if(field.equals("title")){
                        editText = titleField;
                    }else if(field.equals("description")){
                        editText = descriptionField;
                    }
                    if(editText != null) {
                        editText.setFocusableInTouchMode(true);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectedImageResult(LogMedia image) {
        // A single captured image is appended to the current selection rather than replacing it.
        selectedMedia.add(image);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectedMedia(ArrayList<LogMedia> mediaFiles) {
        int previousSize = selectedMedia.size();
        selectedMedia.clear();
        selectedMedia.addAll(mediaFiles);
        adapter.notifyDataSetChanged();
        // Scrolls to the last item that existed before the update. With three old items and five
        // new ones it goes to index 2, and with none it goes to 0.
        attachmentView.smoothScrollToPosition(previousSize > 0 ? previousSize-1 : 0);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.flCamera:
                    // Clicks on the view stay blocked for 200 ms to absorb double taps. The
                    // picture intent starts at once when the check returns true, or later from the
                    // callback when it reports allowed.
                    view.setClickable(false);
                    if (checkCameraPermissions(new PermissionCallback() {
                        @Override
                        public void onResult(boolean allowed) {
                            if (allowed)
                                takePictureIntent();
                        }
                    })) {
                        takePictureIntent();
                    }
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setClickable(true);
                        }
                    }, 200);
                    break;
                case R.id.flGallery:
                    // Same pattern as the camera button, but the gallery request is passed the
                    // current selection.
                    view.setClickable(false);
                    if (checkReadWritePermissions(new PermissionCallback() {
                        @Override
                        public void onResult(boolean allowed) {
                            if (allowed)
                                requestGallery(selectedMedia);
                        }
                    }))
                        requestGallery(selectedMedia);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setClickable(true);
                        }
                    }, 200);

                    break;
                case R.id.llDocument:
                    // Same pattern again for document attachments, also passed the current
                    // selection.
                    view.setClickable(false);
                    if (checkReadWritePermissions(new PermissionCallback() {
                        @Override
                        public void onResult(boolean allowed) {
                            if (allowed)
                                requestFileAttach(selectedMedia);
                        }
                    }))
                        requestFileAttach(selectedMedia);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setClickable(true);
                        }
                    }, 200);
                    break;

                case R.id.tvUpdate:
                    // A title of three spaces fails the trim check and shows the message. The
                    // length check alone would only catch a field with no characters at all.
                    if (titleField.isFocusableInTouchMode() && (titleField.length() < 1 || titleField.getText().toString().trim().isEmpty())) {
                        MessageUtils.showMessage(mContext, "Please enter title");
                        return;
                    } else if (descriptionField.isFocusableInTouchMode() && (descriptionField.length() < 1 || descriptionField.getText().toString().trim().isEmpty())) {
                        MessageUtils.showMessage(mContext, "Please enter description");
                        return;
                    }

                    // Without a network only a toast is shown, and the button and events stay
                    // enabled.
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        // Events stay disabled until the receiver gets a result other than 1; a
                        // result of 1 closes the screen instead.
                        disableEvents();
                        updateButton.setText("Saving...");
                        updateButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.half_leave));

                        DialogUtils.showProgress(mContext);
                        // The stored image list is replaced by selectedMedia. That list starts
                        // empty and is filled only by the picker callbacks, so what is sent is
                        // only what was picked on this screen.
                        almanac.images.clear();
                        almanac.images.addAll(selectedMedia);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("almanac", almanac);
                        Intent intent2 = new Intent(mContext, PostingService.class);
                        intent2.putExtras(bundle);
                        // Passed to PostingService alongside the almanac, together with the
                        // Serializable copy in the bundle.
                        intent2.putExtra("edit", true);
                        startService(intent2);
                    } else
                        MessageUtils.showToast(mContext, R.string.internet);
                    break;
            }
        }
    };

    /**
     * A "percentage" extra only updates the progress text. A "result" extra is the final result:
     * 1 means success, and anything else restores the button. The per-file broadcasts carry
     * neither and are ignored.
     */
    public class UploadingResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Equals is called on the action, which this filter only delivers for the one
            // registered action string.
            if (action.equals("com.zennolix.activities.creation")) {
                if (intent.hasExtra("percentage"))
                    updateButton.setText("Saving....." + intent.getIntExtra("percentage", 0) + "%");
                else if (intent.hasExtra("result")) {
                    if (intent.getExtras().getInt("result") == 1) {
                        MessageUtils.showMessage(mContext, "Updated successfully");
                        // The broadcast intent itself becomes the result data for the calling
                        // screen, which is then closed.
                        EditAlmanacScreen.this.setResult(RESULT_OK, intent);
                        onBackPressed();
                    } else {
                        // Restores the update label and orange background that were replaced when
                        // saving began, then re-enables the screen for another attempt.
                        updateButton.setText(R.string.update);
                        updateButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.orange));
                        enableEvents();
                    }
                }
            }
        }
    }
}
