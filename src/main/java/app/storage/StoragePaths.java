/*
 * Builds constant directory paths under ESchoolApp.storagePath for images, audio, video, sent
 * images and their temp folder, captures and UDT files. It also lists the lowercase extensions
 * accepted as documents and those that get a preview. As interface fields, these are public static
 * final constants.
 */
package app.storage;

import com.zennolix.common.ESchoolApp;

import java.util.Arrays;
import java.util.List;

public interface StoragePaths {
    String imagesDir = ESchoolApp.storagePath + "/Images";

    String audioDir = ESchoolApp.storagePath + "/Audios";
    String videoDir = ESchoolApp.storagePath + "/Videos";
    String sentDir = imagesDir + "/Sent";
    String sentTempDir = imagesDir + "/Sent/Temp";
    String captureDir = ESchoolApp.storagePath + "/UDTCaptureImages";
    String udtFilesDir = ESchoolApp.storagePath + "/UDT_Files";
    String udtSentVideoDir = ESchoolApp.storagePath + "/UDT_Sent_Video";

    /**
     * Arrays.asList returns a fixed-size list, so add or remove on either list throws
     * UnsupportedOperationException.
     */
    List<String> allowedDocumentTypes = Arrays.asList("pdf", "doc", "rtf", "docx", "doc",
            "xls", "xlsx", "ppt", "pptx", "mp3", "mpa", "m4a", "mp4", "mov", "png", "jpg",
            "txt", "odp", "odt");

    List<String> previewExtensions = Arrays.asList("pdf", "doc", "docx", "png", "jpg");
}
