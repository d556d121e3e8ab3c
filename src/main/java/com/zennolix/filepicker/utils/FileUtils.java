package com.zennolix.filepicker.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File helpers of the file picker.
 */
public class FileUtils {

    /**
     * Turns a picked Uri into a file path.
     */
    public static class FilePathResolver {

        /**
         * "file" Uris give their path. Document Uris of the device storage ("primary:Download/a.pdf")
         * and of the media store ("image:42") are mapped to the storage path and the media row; any
         * other content Uri is looked up through its DATA column. Null when no path is known.
         */
        public static String resolve(Context context, Uri uri) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority) && parts.length == 2) {
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
                if ("com.android.providers.media.documents".equals(authority) && parts.length == 2) {
                    Uri contentUri = "image".equals(parts[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(parts[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(parts[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");
                    return dataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(parts[1])));
                }
            }
            return dataColumn(context, uri);
        }

        private static String dataColumn(Context context, Uri uri) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            }
            return null;
        }
    }
}
