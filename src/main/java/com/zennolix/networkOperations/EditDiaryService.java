/*
 * Submits an edited diary entry in the background. First it uploads thumbnails for pending local
 * images and videos to S3, then uploads the pending media files, and then sends the edit to the
 * server through ApiRequest, broadcasting upload progress and the final outcome locally. The steps
 * run in a fixed order: onHandleIntent calls uploadThumbnails, uploadMedia starts once every
 * thumbnail transfer has settled, and submitEdit runs once every media item has settled. Both
 * phases share completedTransfers and uploadFailed. A phase ends when the map's size equals that
 * phase's pending count, and any failure recorded by then leads to reportFailure instead of the
 * next step.
 */
package com.zennolix.networkOperations;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.bumptech.glide.Glide;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;

import app.image.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.StorageLocation;
import app.storage.StoragePaths;
import app.core.utils.ImageLoader;
import app.core.utils.Logger;
import app.core.util.S3Helper;

import java.io.File;
import java.util.ArrayList;

public class EditDiaryService extends IntentService {


    /**
     * Maps a transfer id to 1 when it finished and to -1 when it failed. Only its size is compared
     * with the pending count, so failed and finished entries both count toward settling a phase.
     */
    private SparseArray<Integer> completedTransfers;
    /**
     * Maps a media transfer id to its last reported percent, 0 to 100. Only the media phase fills
     * it; thumbnail transfers never report progress.
     */
    private SparseArray<Integer> transferProgress;
    /**
     * Set by any thumbnail or media error, or by a missing source file, and reset at the start of
     * uploadMedia.
     */
    private boolean uploadFailed = false;
    UserPreferences userSession;

    public EditDiaryService() {
        super(EditDiaryService.class.getName());
    }


    /**
     * Removes scratch files after a result: the file at the current path, for images only, which
     * is usually the resized copy made in uploadMedia, and a "THUMB_" file named from the file
     * name with spaces replaced by underscores.
     */
    private void deleteLocalFiles(Almanac almanac) {
        for (LogMedia logMedia : almanac.getImages()) {
            File file = new File(logMedia.getFilePath());
            File thumbnail = new File(StoragePaths.sentTempDir, "THUMB_" + file.getName().replaceAll(" ", "_"));

            if (logMedia.getMediaType() == 1) {
                if (file.exists()) {
                    file.delete();
                }
            }
            if (thumbnail.exists()) {
                thumbnail.delete();
            }
        }
    }

    /**
     * Sends the edit once all media is uploaded. Both branches of the callback remove local files,
     * and an exception from the call itself is reported as a failure.
     */
    private void submitEdit(final Almanac almanac) {
        try {
            ApiRequest.editDiary(almanac, userSession, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object object) {
                    if (success) {
                        broadcastResult(true, almanac.type, almanac.logId, almanac.images, "");
                    } else {
                        reportFailure(almanac);
                    }
                    deleteLocalFiles(almanac);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure(almanac);
        }
    }

    /**
     * Broadcasts failure with the media list, so the receiver gets the transfer ids and URLs set
     * during this run, and then cleans up local files.
     */
    private void reportFailure(Almanac almanac) {
        broadcastResult(false, almanac.type, almanac.logId, almanac.images, "");
        deleteLocalFiles(almanac);
    }


    /**
     * Averages per-transfer percents over all pending items, and transfers that have not reported
     * yet count as 0. For example, with size 3 and reports of 100 and 50, the sum is 150 and the
     * result is 150 / 3 = 50. Callers pass pendingMedia, which is greater than 0 whenever
     * listeners exist.
     */
    private int computeProgressPercent(int size) {

        if (transferProgress == null || transferProgress.size() == 0) {
            return 0;
        }

        int sum = 0;
        for (int i = 0; i < transferProgress.size(); i++) {
            sum += transferProgress.get(transferProgress.keyAt(i));
        }
        int percentage = sum / (size);

        Logger.debug("percentage=" + percentage + ", size=" + size);
        return percentage;
    }


    /**
     * Counts media still to upload: items stored locally that have no server id (-1). This must
     * match the items uploadMedia iterates over, because the phase ends when completedTransfers
     * reaches this count.
     */
    private int countPendingMedia(ArrayList<LogMedia> logMediaList) {
        int pendingMedia = 0;
        for (LogMedia img : logMediaList) {
            if (img.storageLocation == StorageLocation.LOCAL) {
                if (img.getServerId() == -1) {
                    pendingMedia++;
                }
            }
        }
        return pendingMedia;
    }

    /**
     * Same rule as countPendingMedia, restricted to media types 1 and 3, which are the only ones
     * that get thumbnails.
     */
    private int countPendingThumbnails(ArrayList<LogMedia> logMediaList) {
        int pendingMedia = 0;
        for (LogMedia img : logMediaList) {
            if (img.storageLocation == StorageLocation.LOCAL) {
                if (img.getServerId() == -1 && (img.getMediaType() == 1 || img.getMediaType() == 3)) {
                    pendingMedia++;
                }
            }
        }
        return pendingMedia;
    }


    /**
     * Result and progress broadcasts share one action. Receivers tell them apart by the "result"
     * extra (1 or -1) versus the "percentage" extra. The query is passed as "message" only on
     * success, and every caller here passes an empty string.
     */
    private void broadcastResult(boolean success, int logType, int logId, ArrayList<LogMedia> logMediaArrayList,
                                 String query) {
        Intent intent = new Intent("com.zennolix.activities.creation");

        if (success) {
            intent.putExtra("message", query);
            intent.putExtra("result", 1);
        } else {
            intent.putExtra("result", -1);
            intent.putExtra("images", logMediaArrayList);
        }
        intent.putExtra("log_id", logId);
        intent.putExtra("type", logType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(int logType, int logId, int percentage) {
        Intent intent = new Intent("com.zennolix.activities.creation");

        intent.putExtra("percentage", percentage);
        intent.putExtra("log_id", logId);
        intent.putExtra("type", logType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Clears the shared maps first, because they still hold the thumbnail phase's ids and the
     * completion check relies on their size.
     */
    private void uploadMedia(final Almanac almanac) {

        uploadFailed = false;
        completedTransfers.clear();
        transferProgress.clear();

        final ArrayList<LogMedia> logMediaList = almanac.getImages();

        TransferUtility transferUtility = S3Helper.getTransferUtility(this);

        final int pendingMedia = countPendingMedia(logMediaList);

        // With nothing pending, the edit is submitted at once.
        if (pendingMedia > 0) {

            // number of media whose source file no longer exists
            int skippedCount = 0;

            for (int i = 0; i < logMediaList.size(); i++) {
                final LogMedia logMedia = logMediaList.get(i);

                if (logMedia.getServerId() == -1 && logMedia.storageLocation == StorageLocation.LOCAL) {


                    // Images are re-decoded to fit 768x1024, their orientation is corrected, and
                    // they are saved into the sent folder with spaces replaced. If that save
                    // succeeds, the file path is switched to the copy, so the upload and the later
                    // cleanup both use it.
                    if (logMedia.getMediaType() == 1) {

                        File compressedFile = new File(logMedia.getFilePath());
                        File sentFolder = new File(StoragePaths.sentTempDir);

                        sentFolder.mkdirs();
                        File sentFile = new File(sentFolder, compressedFile.getName().replaceAll(" ", "_"));
                        if (compressedFile.exists()) {

                            Bitmap scaledBitmap = ImageUtils.decodeScaledBitmap(compressedFile, 768, 1024);

                            scaledBitmap = ImageLoader.correctOrientation(compressedFile.getAbsolutePath(), scaledBitmap);

                            if (ImageUtils.saveBitmapToMedia(scaledBitmap, sentFile, this)) {
                                logMedia.setFilePath(sentFile.getAbsolutePath());
                            }
                        }
                    }

                    final TransferObserver transferObserver;
                    // A transfer id below 1 means no upload has been started for this item.
                    // Otherwise the existing transfer is looked up and its listener is reattached.
                    if (logMedia.getTransferId() < 1) {
                        final File sourceFile = new File(logMedia.getFilePath());
                        // A missing source file is only counted here. It is recorded as a failure
                        // after the loop, because pendingMedia already includes it.
                        if (!sourceFile.exists())
                        {
                            skippedCount++;
                            continue;
                        }
                        String relativepath;
                        // Chooses the key folder: type 4 goes under Files/, 2 under Audios/, 1
                        // under Images/, and any other type under Videos/, all beneath the school
                        // code.
                        if (logMedia.getMediaType() == 4) {
                            relativepath = userSession.getSchoolCode() + "/Files/";
                        } else if (logMedia.getMediaType() == 2) {
                            relativepath = userSession.getSchoolCode() + "/Audios/";
                        } else {
                            relativepath = userSession.getSchoolCode() + "/" + (logMedia.getMediaType() == 1 ?
                                    "Images/" : "Videos/");
                        }
                        final String key = relativepath + logMedia.getFileName().replaceAll(" ", "_");
                        transferObserver = transferUtility.upload(S3Helper.bucket, key, sourceFile);

                        // The URL and transfer id are stored on the media right away, so both the
                        // success request and a failure broadcast carry them.
                        String imageUrl = S3Helper.getS3Client(this).getResourceUrl(S3Helper.bucket, key);
                        logMedia.setUploadProgress(0);
                        logMedia.setTransferId(transferObserver.getId());
                        logMedia.setUrl(imageUrl);
                    } else {
                        transferObserver = transferUtility.getTransferById(logMedia.transferId);
                    }
                    // A transfer found already completed is counted immediately, because no state
                    // change will arrive for it.
                    if (transferObserver.getState() == TransferState.COMPLETED) {
                        completedTransfers.put(transferObserver.getId(), 1);
                        if (completedTransfers.size() == pendingMedia) {
                            submitEdit(almanac);
                        }
                    } else {

                        Logger.debug(logMedia.getId() + "@@@@==" + transferObserver.getId());

                        transferObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                Logger.debug(id + "TransferState, " + state);
                                // On WAITING_FOR_NETWORK the observer is refreshed, and the item
                                // is not counted as settled.
                                if (TransferState.WAITING_FOR_NETWORK == state) {
                                    transferObserver.refresh();
                                } else if (TransferState.COMPLETED == state) {
                                    completedTransfers.put(id, 1);
                                    if (completedTransfers.size() == pendingMedia) {

                                        if (uploadFailed) {
                                            reportFailure(almanac);
                                        } else {
                                            submitEdit(almanac);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                Logger.debug(String.format("onProgressChanged: %d, total: %d, current: %d",
                                        id, bytesTotal, bytesCurrent));
                                // Converts bytes to a percent. For example, 512 of 2048 bytes
                                // gives 25.
                                transferProgress.put(id, (int) (bytesCurrent * 100.0f / bytesTotal));
                                broadcastProgress(almanac.type, almanac.logId, computeProgressPercent(pendingMedia));
                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                Logger.debug("Error during upload: " + id);
                                // The error is counted toward settling, so the phase still ends
                                // and reports failure even when other uploads succeed.
                                uploadFailed = true;
                                completedTransfers.put(id, -1);
                                if (completedTransfers.size() == pendingMedia) {
                                    reportFailure(almanac);
                                }

                            }
                        });
                    }
                }
            }
            // Items skipped for a missing file are recorded as failed, so the phase can still
            // settle. Failure is reported here if they were the last ones to settle.
            if ( skippedCount > 0 ) {
                uploadFailed = true;
                for (int s = 1; s <= skippedCount; s++) {
                    // Skipped items use the keys -1, -2 and so on, apart from real transfer ids,
                    // which the code treats as 1 or more through the getTransferId() < 1 check.
                    // For example, with pendingMedia 3 and one missing file, key -1 is added, and
                    // the two remaining completions bring the size to 3 and report failure.
                    completedTransfers.put(-s, -1);
                }
                if (completedTransfers.size() == pendingMedia) {
                    reportFailure(almanac);
                }
            }
        } else {
            submitEdit(almanac);
        }
    }

    private void uploadThumbnails(Intent almanacIntent) {
        // The Almanac arrives serialized in the "almanac" extra. Changes made to its media here
        // are carried forward into uploadMedia and the broadcasts.
        final Almanac almanac = (Almanac) almanacIntent.getSerializableExtra("almanac");
        final ArrayList<LogMedia> logMediaList = almanac.getImages();

        TransferUtility transferUtility = S3Helper.getTransferUtility(this);

        final int pendingImages = countPendingThumbnails(logMediaList);

        if (pendingImages > 0) {
            for (int i = 0; i < logMediaList.size(); i++) {
                final LogMedia logMedia = logMediaList.get(i);
                if (logMedia.getServerId() == -1 && logMedia.storageLocation == StorageLocation.LOCAL && (logMedia.getMediaType() == 1 || logMedia.getMediaType() == 3)) {

                    final File imageFile = new File(logMedia.getFilePath());

                    try {
                        // Blocks until Glide delivers a 100x100 bitmap. This is allowed because
                        // onHandleIntent runs on the IntentService worker thread.
                        Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(imageFile)
                                .thumbnail(logMedia.getMediaType() == 1 ? 1.0f : 0.5f).submit(100, 100).get();

                        if ( logMedia.getMediaType() == 1 )
                        {
                            bitmap = ImageLoader.correctOrientation(imageFile.getAbsolutePath(), bitmap);
                        }

                        File sentTempDir = new File(StoragePaths.sentTempDir);
                        sentTempDir.mkdirs();
                        String formattedName = imageFile.getName().replaceAll(" ", "_");
                        // Replaces the extension with .JPG. For example, "my clip.mp4" becomes
                        // "my_clip.JPG", saved locally as "THUMB_my_clip.JPG". A name without a
                        // dot makes substring throw, and the catch below reports that as a
                        // failure.
                        formattedName = formattedName.substring(0, formattedName.lastIndexOf(".")) + ".JPG";
                        final File thumbnailFile = new File(sentTempDir, "THUMB_" + formattedName);

                        boolean success = ImageUtils.saveBitmapWithFlag(bitmap, thumbnailFile, true);

                        // On a save failure the loop stops, so no further thumbnails are started,
                        // but transfers already started keep running.
                        if (!success) {
                            reportFailure(almanac);
                            break;
                        }
                        // The remote key omits the THUMB_ prefix. Images go under Images/Thumb/,
                        // and videos under Videos/Thumb/.
                        final String thumbnailKey = userSession.getSchoolCode() + "/" + (logMedia.getMediaType() == 1 ?
                                "Images/Thumb/" : "Videos/Thumb/") + formattedName;

                        final TransferObserver thumbnailObserver = transferUtility.upload(S3Helper.bucket, thumbnailKey, thumbnailFile);
                        String url = S3Helper.getS3Client(this).getResourceUrl(S3Helper.bucket, thumbnailKey);
                        logMedia.setThumbUrl(url);

                        Logger.debug(logMedia.getId() + "@@@@==" + thumbnailObserver.getId());


                        thumbnailObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (TransferState.COMPLETED == state) {
                                    if (thumbnailFile.exists()) {
                                        thumbnailFile.delete();
                                    }
                                    completedTransfers.put(id, 1);
                                    // When the last thumbnail settles, the media phase starts
                                    // unless an earlier thumbnail failed.
                                    if (completedTransfers.size() == pendingImages) {
                                        if (uploadFailed) {
                                            reportFailure(almanac);
                                        } else {
                                            uploadMedia(almanac);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            }

                            @Override
                            public void onError(int id, Exception ex)
                            {
                                if (thumbnailFile.exists())
                                {
                                    thumbnailFile.delete();
                                }
                                uploadFailed = true;
                                completedTransfers.put(id, -1);
                                if ( completedTransfers.size() == pendingImages)
                                {
                                    reportFailure(almanac);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        reportFailure(almanac);
                        break;
                    }
                }
            }
        } else {
            uploadMedia(almanac);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Fresh maps are created for each intent, so state left over from an earlier intent cannot
        // count toward this one's phases.
        userSession = UserPreferences.getInstance(this);
        completedTransfers = new SparseArray<>();
        transferProgress = new SparseArray<>();
        if (intent != null) {
            uploadThumbnails(intent);
        }
    }
}
