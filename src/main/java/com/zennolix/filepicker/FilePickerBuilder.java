package com.zennolix.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Sets up and opens the file picker ({@link FilePickerActivity}). Photos come back under
 * {@link #REQUEST_CODE_PHOTO} (or the code given to launch) as "SELECTED_PHOTOS", other files
 * under {@link #REQUEST_CODE_DOC} as "SELECTED_DOCS": lists of content Uris, the preselected files
 * first, at most the max count.
 */
public class FilePickerBuilder {

    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;

    private static final String[] DOCUMENT_TYPES = {"application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "text/plain"};

    private int maxCount = 9;
    private int theme;
    private ArrayList<Uri> selectedFiles = new ArrayList<>();
    private boolean imagesEnabled = true;
    private boolean videosEnabled = true;
    private boolean docsEnabled = true;
    private boolean audioEnabled;
    private boolean multipleSelection = true;
    private final ArrayList<String> fileTypes = new ArrayList<>();

    /**
     * A new builder with the defaults: images, videos and documents, up to 9, several at once.
     */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<Uri> selectedFiles) {
        this.selectedFiles = selectedFiles;
        return this;
    }

    public FilePickerBuilder setImagesEnabled(boolean enabled) {
        this.imagesEnabled = enabled;
        return this;
    }

    public FilePickerBuilder setVideosEnabled(boolean enabled) {
        this.videosEnabled = enabled;
        return this;
    }

    public FilePickerBuilder setDocsEnabled(boolean enabled) {
        this.docsEnabled = enabled;
        return this;
    }

    public FilePickerBuilder showAudio(boolean enabled) {
        this.audioEnabled = enabled;
        return this;
    }

    public FilePickerBuilder setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
        return this;
    }

    /**
     * The device's document picker shows its own folders; kept for the call.
     */
    public FilePickerBuilder setFolderEnabled(boolean enabled) {
        return this;
    }

    /**
     * The device's document picker has no camera tile; kept for the call.
     */
    public FilePickerBuilder enableCamera(boolean enabled) {
        return this;
    }

    /**
     * Also offers files with these extensions (".mp3"); the title and icon name the group in
     * the picker's own list and are not shown by the device's picker.
     */
    public FilePickerBuilder addFileType(String title, String[] extensions, int icon) {
        for (String extension : extensions) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", ""));
            if (mimeType != null) fileTypes.add(mimeType);
        }
        return this;
    }

    /**
     * Picks photos (and videos when enabled), answered under REQUEST_CODE_PHOTO.
     */
    public void launch(Activity activity) {
        launch(activity, REQUEST_CODE_PHOTO);
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(intent(activity, true, mediaTypes()), requestCode);
    }

    /**
     * Picks files of every enabled kind and added type, answered under REQUEST_CODE_DOC.
     */
    public void start(Activity activity) {
        activity.startActivityForResult(intent(activity, false, allTypes()), REQUEST_CODE_DOC);
    }

    public void start(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.requireContext(), false, allTypes()), REQUEST_CODE_DOC);
    }

    /**
     * Picks only files of the types added with addFileType, answered under REQUEST_CODE_DOC.
     */
    public void pickAudio(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.requireContext(), false, new ArrayList<>(fileTypes)), REQUEST_CODE_DOC);
    }

    private ArrayList<String> mediaTypes() {
        ArrayList<String> types = new ArrayList<>();
        if (imagesEnabled) types.add("image/*");
        if (videosEnabled) types.add("video/*");
        return types;
    }

    private ArrayList<String> allTypes() {
        ArrayList<String> types = mediaTypes();
        if (audioEnabled) types.add("audio/*");
        if (docsEnabled) {
            for (String type : DOCUMENT_TYPES) types.add(type);
        }
        types.addAll(fileTypes);
        return types;
    }

    private Intent intent(Context context, boolean photos, ArrayList<String> mimeTypes) {
        return new Intent(context, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_PHOTOS, photos)
                .putExtra(FilePickerActivity.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]))
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_MULTIPLE, multipleSelection)
                .putExtra(FilePickerActivity.EXTRA_THEME, theme)
                .putParcelableArrayListExtra(FilePickerActivity.EXTRA_SELECTED, selectedFiles);
    }
}
