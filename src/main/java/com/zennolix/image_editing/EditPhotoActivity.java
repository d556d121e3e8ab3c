/*
 * Lets the user edit an image received in the launching Intent and returns the result through
 * setResult. onCreate shows the image in the PhotoEditorView, downloaded with Glide for http Uris
 * or set directly otherwise, and builds the PhotoEditor that every tool acts on. Tool buttons go
 * through toolsOnClick and selectTool, which switch the editor mode or open sheets and dialogs
 * whose callbacks on this activity pass settings to the editor. The filter strip slides in and out
 * through toggleFilterPanel. saveImage writes a JPG into the capture directory and finishes,
 * reached from the save button, the exit dialog or a confirmation.
 */
package com.zennolix.image_editing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zennolix.R;
import com.zennolix.image_editing.base.PhotoBaseActivity;
import com.zennolix.image_editing.filter.ConfirmationListener;
import com.zennolix.image_editing.filter.FilterAdapter;
import com.zennolix.image_editing.tool.ToolType;

import app.storage.StoragePaths;

import app.core.utils.MessageUtils;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;
import ja.burhanrashid52.photoeditor.shape.ShapeType;

import java.io.File;
import java.io.IOException;

public class EditPhotoActivity extends PhotoBaseActivity implements OnPhotoEditorListener,
        View.OnClickListener,
        ToolSettingsSheet.ToolSettingsListener,
        EmojiSheet.EmojiListener, ConfirmationListener, FilterAdapter.FilterListener {

    private static final String TAG = EditPhotoActivity.class.getSimpleName();
    /**
     * Uri of the file written by saveImage, set only in its success callback.
     */
    @Nullable
    @VisibleForTesting
    Uri savedImageUri;
    PhotoEditor photoEditor;
    private PhotoEditorView photoEditorView;
    private ToolSettingsSheet brushSheet;
    private EmojiSheet emojiSheet;
    private TextView currentToolLabel;
    private RecyclerView filterRecyclerView;
    private ConstraintLayout rootLayout;

    /**
     * Built with this activity as its listener, so a tapped filter arrives at onFilterSelected.
     */
    private FilterAdapter filterAdapter = new FilterAdapter(this);

    /**
     * True while the filter strip is on screen; onBackPressed checks it before anything else.
     */
    private boolean filterVisible;
    /**
     * Reused by toggleFilterPanel, which clones the current layout into it on each call before
     * changing the strip.
     */
    private ConstraintSet constraintSet = new ConstraintSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpWindow();

        setContentView(R.layout.activity_edit_image);

        // Must run before loadImage and the PhotoEditor builder, both of which use the
        // photoEditorView it assigns.
        initViews();

        loadImage(photoEditorView.getSource());

        brushSheet = new ToolSettingsSheet();
        emojiSheet = new EmojiSheet();
        emojiSheet.setListener(this);
        brushSheet.setListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(layoutManager);
        filterRecyclerView.setAdapter(filterAdapter);

        PhotoEditor.Builder builder = new PhotoEditor.Builder(this, photoEditorView);
        builder.setPinchTextScalable(true);
        photoEditor = builder.build();
        photoEditor.setOnPhotoEditorListener(this);
    }

    /**
     * Leaves the view empty, with no message, when there is no Intent, when its MIME type is null
     * or does not start with "image/" (for example "video/mp4"), or when it has no data Uri.
     */
    private void loadImage(ImageView imageView) {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        String action = intent.getType();
        if (action == null || !action.startsWith("image/")) {
            return;
        }

        Uri photoUri = intent.getData();
        if (photoUri == null) {
            return;
        }

        // Any Uri whose text starts with http, https included, is downloaded by Glide and fitted
        // to the view; anything else, such as a content or file Uri, goes to setImageURI.
        if (photoUri.toString().toLowerCase().startsWith("http")) {
            Glide.with(mContext.getApplicationContext())
                    .load(photoUri)
                    .apply(new RequestOptions().fitCenter().dontAnimate())
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            photoEditor.setBrushColor(ContextCompat.getColor(mContext, R.color.red_orange_color_picker));
                            // Returning false in both callbacks lets Glide go on with its default
                            // handling of the target.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            MessageUtils.showToast(mContext, "Image loading failed");
                            // A failed download closes the editor without setting a result.
                            finish();
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            imageView.setImageURI(photoUri);
        }
    }

    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        currentToolLabel = findViewById(R.id.txtCurrentTool);

        filterRecyclerView = findViewById(R.id.rvFilterView);
        rootLayout = findViewById(R.id.rootView);

        ImageView imgUndo = findViewById(R.id.imgUndo);
        imgUndo.setOnClickListener(this);

        ImageView imgRedo = findViewById(R.id.imgRedo);
        imgRedo.setOnClickListener(this);

        ImageView imgSave = findViewById(R.id.imgSave);
        imgSave.setOnClickListener(this);

        ImageView imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this);
    }

    /**
     * Writes the edited image as a timestamped JPG in the capture directory and returns its file
     * Uri. When isCacheEmpty() is true and the source is local, the original Uri is returned with
     * NO_EDIT and nothing is written.
     */
    @SuppressLint("MissingPermission")
    private void saveImage() {
        // An http source fails this test, so even an unedited remote image goes on to be written
        // to a local file.
        if (photoEditor.isCacheEmpty() && !getIntent().getData().toString().toLowerCase().startsWith("http")) {
            setResult(RESULT_OK, new Intent().setData(getIntent().getData()).putExtra("NO_EDIT", true));
            finish();
            return;
        }

        // When requestPermission returns false, nothing is written and the activity stays open.
        boolean hasPermission = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission) {
            showLoading("Saving...");

            File folder = new File(StoragePaths.captureDir);
            // mkdirs creates missing parent folders too; its result is not checked, and a missing
            // folder surfaces as an IOException from createNewFile.
            folder.mkdirs();

            String timestamp = String.valueOf(System.currentTimeMillis());

            // The name is the current time in milliseconds, so a value of 12345 gives
            // captureDir/12345.JPG.
            File file = new File(folder.getAbsoluteFile() + File.separator + timestamp + ".JPG");

            try {
                file.createNewFile();

                SaveSettings.Builder saveSettingsBuilder = new SaveSettings.Builder();
                saveSettingsBuilder.setClearViewsEnabled(true);
                // JPG has no alpha channel, so transparency is switched off for the saved bitmap.
                saveSettingsBuilder.setTransparencyEnabled(false);
                SaveSettings mSaveSettings = saveSettingsBuilder.build();

                // Saving is asynchronous and the loading indicator stays up until a callback hides
                // it; success returns the new file Uri with RESULT_OK and closes, failure keeps
                // the editor open for another try.
                photoEditor.saveAsFile(file.getAbsolutePath(), mSaveSettings, new PhotoEditor.OnSaveListener() {
                    @Override
                    public void onSuccess(@NonNull String path) {
                        hideLoading();
                        savedImageUri = Uri.fromFile(new File(path));
                        setResult(RESULT_OK, new Intent().setData(savedImageUri));
                        finish();
                    }

                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        hideLoading();
                        showMessage("Failed to save Image");
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                hideLoading();
                showMessage(e.getMessage());
            }
        }
    }

    /**
     * isAdded keeps a sheet that is already attached, for example after a quick double tap, from
     * being shown a second time, which the fragment manager would reject.
     */
    private void showSheet(BottomSheetDialogFragment bottomSheetDialog) {
        if (bottomSheetDialog != null && !bottomSheetDialog.isAdded()) {
            bottomSheetDialog.show(getSupportFragmentManager(), bottomSheetDialog.getTag());
        }
    }

    /**
     * Save runs saveImage, Cancel only closes the prompt, and Discard finishes without setting a
     * result, so the caller gets the default canceled result.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.msg_save_image));
        dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                saveImage();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setNeutralButton("Discard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * BRUSH and ERASER switch the editor mode, BRUSH also opening its settings sheet; TEXT adds
     * nothing until the dialog reports onDone; FILTER slides the strip in; EMOJI opens the sheet,
     * and the emoji itself is added in onEmojiSelected.
     */
    public void selectTool(ToolType toolType) {
        switch (toolType) {
            case BRUSH:
                photoEditor.setBrushDrawingMode(true);
                currentToolLabel.setText(R.string.label_brush);
                showSheet(brushSheet);
                break;
            case TEXT:
                TextEditorDialog textEditorDialog = TextEditorDialog.show(this);
                textEditorDialog.setOnTextEditListener(new TextEditorDialog.TextEditListener() {
                    @Override
                    public void onDone(String inputText, int colorCode) {
                        TextStyleBuilder styleBuilder = new TextStyleBuilder();
                        styleBuilder.withTextColor(colorCode);
                        photoEditor.addText(inputText, styleBuilder);
                        currentToolLabel.setText(R.string.label_text);
                    }
                });
                break;
            case ERASER:
                photoEditor.brushEraser();
                currentToolLabel.setText(R.string.label_eraser_mode);
                break;
            case FILTER:
                currentToolLabel.setText(R.string.label_filter);
                toggleFilterPanel(true);
                break;
            case EMOJI:
                showSheet(emojiSheet);
                break;
        }
    }

    /**
     * Rewrites the strip's horizontal constraints on a fresh clone of rootLayout. Shown: start and
     * end pinned to the parent, so it spans the width. Hidden: start pinned to the parent's end
     * and end cleared, which puts it just past the right edge.
     */
    void toggleFilterPanel(boolean showPanel) {
        filterVisible = showPanel;
        constraintSet.clone(rootLayout);

        if (showPanel) {
            constraintSet.clear(filterRecyclerView.getId(), ConstraintSet.START);
            constraintSet.connect(filterRecyclerView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(filterRecyclerView.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        } else {
            constraintSet.connect(filterRecyclerView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.clear(filterRecyclerView.getId(), ConstraintSet.END);
        }

        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setDuration(350);
        changeBounds.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        // beginDelayedTransition must come before applyTo so the 350 ms ChangeBounds records the
        // old bounds and animates to the new ones, with a slight overshoot from the interpolator.
        TransitionManager.beginDelayedTransition(rootLayout, changeBounds);

        constraintSet.applyTo(rootLayout);
    }

    @Override
    public void onEditTextChangeListener(final View rootView, String text, int colorCode) {
        // Reopens the text dialog filled with the tapped view's text and colour; onDone changes
        // that same view instead of adding a new one.
        TextEditorDialog textEditorDialog = TextEditorDialog.showForEdit(this, text, colorCode);
        textEditorDialog.setOnTextEditListener(new TextEditorDialog.TextEditListener() {
            @Override
            public void onDone(String inputText, int colorCode) {
                TextStyleBuilder styleBuilder = new TextStyleBuilder();
                styleBuilder.withTextColor(colorCode);
                photoEditor.editText(rootView, inputText, styleBuilder);
                currentToolLabel.setText(R.string.label_text);
            }
        });
    }

    /**
     * Size, colour and opacity come from the brush settings sheet and go straight to the editor,
     * each also setting the label to Brush.
     */
    @Override
    public void onBrushSizeChanged(int brushSize) {
        photoEditor.setBrushSize(brushSize);
        currentToolLabel.setText(R.string.label_brush);
    }

    /**
     * The add, remove and change callbacks only log and keep no state.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onBrushColorChanged(int colorCode) {
        photoEditor.setBrushColor(colorCode);
        currentToolLabel.setText(R.string.label_brush);
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onOpacityChanged(int opacity) {
        photoEditor.setOpacity(opacity);
        currentToolLabel.setText(R.string.label_brush);
    }

    @Override
    public void onShapeChanged(ShapeType shapeType) {
        photoEditor.setShape(new ShapeBuilder().withShapeType(shapeType));
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
    }

    /**
     * Back first closes the filter strip. Otherwise, unless isCacheEmpty() is true, it asks whether
     * to save before leaving.
     */
    @Override
    public void onBackPressed() {
        if (filterVisible) {
            toggleFilterPanel(false);
            // The Filter caption set by selectTool goes away with the strip.
            currentToolLabel.setText("");
        } else if (!photoEditor.isCacheEmpty()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps a tool button id to a ToolType; any other id returns without effect.
     */
    public void toolsOnClick(View view) {
        ToolType toolType;
        switch (view.getId()) {
            case R.id.imgPencil:
                toolType = ToolType.BRUSH;
                break;
            case R.id.imgText:
                toolType = ToolType.TEXT;
                break;
            case R.id.btnEraser:
                toolType = ToolType.ERASER;
                break;
            case R.id.btnFilter:
                toolType = ToolType.FILTER;
                break;
            case R.id.imgEmoji:
                toolType = ToolType.EMOJI;
                break;
            default:
                return;
        }
        selectTool(toolType);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgClose: {
                // Close goes through onBackPressed, so the same order holds: the filter strip
                // closes first, then the save prompt appears when there are edits.
                onBackPressed();
                break;
            }
            case R.id.imgUndo: {
                photoEditor.undo();
                break;
            }
            case R.id.imgRedo: {
                photoEditor.redo();
                break;
            }
            case R.id.imgSave: {
                saveImage();
                break;
            }
        }
    }

    @Override
    public void onEmojiSelected(String emoji) {
        photoEditor.addEmoji(emoji);
        currentToolLabel.setText(R.string.label_emoji);
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {
        photoEditor.setFilterEffect(photoFilter);
    }

    @Override
    public void onConfirmationResult(boolean isConfirmed, String action) {
        // Saving happens only when the user confirmed.
        if (isConfirmed) {
            saveImage();
        }
    }
}
