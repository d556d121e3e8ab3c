package app.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.models.LogMedia;
import com.zennolix.pdf.PDFViewer;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.PlayerActivity;

import app.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * File name helpers (extension, type, MIME type, unique suffix) and opening a file or URL in the
 * viewer that fits it. Media types: 1 image, 2 audio, 3 video, anything else a document.
 */
public class FileNameUtils {

    /**
     * The text after the last dot, without the dot ("a/b.pdf" gives "pdf"); "" when there is none.
     */
    public static String getExtension(String path) {
        if (TextUtils.isEmpty(path) || path.lastIndexOf('.') < 0)
            return "";
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * The lower-case extension when it is one of StoragePaths.allowedDocumentTypes, otherwise "".
     */
    public static String getFileType(String path) {
        String extension = getExtension(path).toLowerCase(Locale.ENGLISH);
        return StoragePaths.allowedDocumentTypes.contains(extension) ? extension : "";
    }

    /**
     * The MIME type for the path's extension, or null when it is not known.
     */
    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).toLowerCase(Locale.ENGLISH));
    }

    /**
     * The last segment of a path or URL.
     */
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * "_" and the current time in milliseconds, to keep generated file names apart.
     */
    public static String getUniqueSuffix() {
        return "_" + System.currentTimeMillis();
    }

    /**
     * Deletes everything inside directory and keeps the directory itself.
     */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearDirectory(file);
            file.delete();
        }
    }

    /**
     * Opens a local file: a PDF in PDFViewer, anything else in the app that handles its MIME type.
     */
    public static void openFile(Context context, File file, String name, int type, boolean allowDownload) {
        if (getExtension(file.getName()).equalsIgnoreCase("pdf")) {
            PDFViewer.launchWithFile(context, file);
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, "com.zennolix.udtprovider", file);
        context.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, getMimeType(file.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Opens a PDF at url in PDFViewer.
     */
    public static void openDocument(Context context, String url, String name, int type, boolean allowDownload) {
        PDFViewer.launchWithUrl(context, url);
    }

    /**
     * Opens url by mediaType: images in ShowImages, audio in AudioPlayerDialog, video in
     * PlayerActivity, PDFs in PDFViewer and other files in whatever app views the URL. When no app
     * can, a snackbar on view says so.
     */
    public static void openMedia(Context context, View view, String url, String name, int mediaType, boolean downloadable) {
        if (mediaType == 1) {
            ArrayList<HashMap<String, String>> gallery = new ArrayList<>();
            HashMap<String, String> image = new HashMap<>();
            image.put("image_name", url);
            image.put("is_download", downloadable ? "1" : "0");
            image.put("media_type", mediaType + "");
            gallery.add(image);
            Bundle bundle = new Bundle();
            bundle.putSerializable("gallery", gallery);
            context.startActivity(new Intent(context, ShowImages.class)
                    .putExtra("position", 0).putExtra("allow_sharing", downloadable).putExtras(bundle));
        } else if (mediaType == 2) {
            new AudioPlayerDialog(context, url).show();
        } else if (mediaType == 3) {
            PlayerActivity.launchWithPath(context, url);
        } else if (getExtension(url).equalsIgnoreCase("pdf")) {
            PDFViewer.launchWithUrl(context, url);
        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                MessageUtils.showSnackbar(view, "No app found to open " + name);
            }
        }
    }

    /**
     * Plays an audio (type 2) or video (type 3) item from its URL.
     */
    public static void playMedia(Context context, LogMedia item) {
        if (item.type == 3) {
            PlayerActivity.launchWithPath(context, item.getFileUrl());
        } else {
            new AudioPlayerDialog(context, item.getFileUrl()).show();
        }
    }
}
