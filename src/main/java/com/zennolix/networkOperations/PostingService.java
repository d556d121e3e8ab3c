/*
 * Posts an almanac entry from the IntentService worker thread in three stages. Thumbnails of
 * pending images and videos go to S3 first, then the pending media files, and only when every
 * transfer has reported is the entry sent through ApiRequest. An intent with a "path" extra
 * instead takes a separate single-file upload that reports on the attendance broadcast action.
 * Transfer callbacks share two SparseArray maps and the failed flag, counting reports against a
 * fixed pending count per batch. Progress, media updates and the final result go out as local
 * broadcasts, while AlmanacDatabase rows track status.
 */
package com.zennolix.networkOperations;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.bumptech.glide.Glide;
import com.zennolix.activities.feedback.ReplyFeedback;
import com.zennolix.fragments.edoc.FragmentEDoc;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;

import app.almanac.db.AlmanacDatabase;
import app.image.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.StoragePaths;
import app.core.util.S3Helper;
import app.core.utils.FileNameUtils;
import app.core.utils.ImageLoader;
import app.core.utils.Logger;

import java.io.File;
import java.util.ArrayList;

// Media types used below: 1 image, 2 audio, 3 video, 4 file.
public class PostingService extends IntentService {

    /**
     * Refreshed from UserPreferences at the start of each onHandleIntent; supplies the school code
     * and user id used in S3 keys and in the ApiRequest calls.
     */
    UserPreferences session;

    /**
     * Created only on the almanac branch of onHandleIntent, so the single-file upload path never
     * uses it.
     */
    private AlmanacDatabase database;
    /**
     * completedUploads holds 1 for each finished item and -1 for each failed or missing one, and
     * its size is what every batch compares with its pending count. uploadProgress holds each
     * transfer's latest percentage.
     */
    private SparseArray<Integer> completedUploads, uploadProgress;
    /**
     * Receiver registered for connectivity changes in onHandleIntent and unregistered in
     * onDestroy.
     */
    private TransferNetworkLossHandler networkLossHandler;

    /**
     * Set by any failed or missing item and read when the last transfer reports, to choose
     * reportFailure over the next stage; uploadMedia resets it at the start of each media batch.
     */
    private boolean failed;

    public PostingService() {
        super(PostingService.class.getName());

        failed = false;
    }

    /**
     * The local file is deleted only for images whose path is the scaled copy in sentTempDir.
     * uploadMedia may have pointed an image's local
     * path at its scaled copy in sentTempDir. A THUMB_ file named after the media file is also
     * removed if it exists.
     */
    private void deleteMediaFiles(Almanac a) {

        for (LogMedia lm : a.getMedia()) {
            File f = new File(lm.getLocalPath());
            File thumb = new File(StoragePaths.sentTempDir, "THUMB_" + f.getName().replaceAll(" ", "_"));

            // Comparing absolute parent directories means an original picked from elsewhere, and
            // every audio, video or file item, stays on disk.
            if (lm.getMediaType() == 1 && new File(StoragePaths.sentTempDir).getAbsoluteFile().equals(f.getAbsoluteFile().getParentFile())) {
                if (f.exists())
                    f.delete();
            }

            if (thumb.exists())
                thumb.delete();
        }
    }

    // To report failure
    private void reportFailure(Almanac a) {
        // Marks the entry failed (-1) in the database, broadcasts result -1 with no message, then
        // removes the scaled images and thumbnails from sentTempDir.
        this.database.updateAlmanacStatus(a.logId, -1);
        sendResultBroadcast(false, a.type, a.logId, "");
        deleteMediaFiles(a);
    }

    /**
     * Averages the per-transfer percentages over size, so transfers that have not reported yet,
     * and missing files, count as zero. For example, size 3 with entries 100 and 50 gives 150 / 3
     * = 50. Returns 0 while nothing has been recorded.
     */
    private int computeProgress(int size) {
        int percentage = 0;

        if (this.uploadProgress != null && this.uploadProgress.size() != 0) {
            for (int i = 0; i < uploadProgress.size(); i++) {
                int key = this.uploadProgress.keyAt(i);
                percentage += uploadProgress.get(key);
            }

            // Integer division truncates, so 200 / 3 yields 66.
            percentage /= size;

            Logger.log("percentage=" + percentage + ", size=" + size);
        }

        return percentage;
    }

    /**
     * Only upload status -1 counts as pending; items already started (0) or finished are skipped.
     * This number fixes how many completedUploads entries end the media batch.
     */
    private int countPending(ArrayList<LogMedia> list) {
        int total = 0;

        for (LogMedia lm : list) {
            if (lm.getUploadStatus() == -1)
                total++;
        }

        return total;
    }

    // Count pending images and videos that need a thumbnail upload
    private int countUploadable(ArrayList<LogMedia> list) {
        int total = 0;

        for (LogMedia lm : list) {
            if (lm.getUploadStatus() == -1) {
                // Audio (2) and file (4) items get no thumbnail, so a batch holding only those
                // goes straight to uploadMedia.
                if (lm.getMediaType() == 1 || lm.getMediaType() == 3)
                    total += 1;
            }
        }

        return total;
    }

    // Posting Almanac to the server
    private void submitAlmanac(Almanac a, Intent intent) {
        //Check for editing the logs
        if (intent.hasExtra("edit")) {
            // On success an edit keeps the local database row, unlike the new posts below, which
            // delete it.
            ApiRequest.editAlmanac(a, session, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object object) {
                    if (success)
                        sendResultBroadcast(true, a.type, a.logId, "");
                    else
                        reportFailure(a);

                    // Runs whatever the outcome, so temporary copies are cleared after a
                    // successful post too.
                    deleteMediaFiles(a);
                }
            });
        } else {
            // Types 23 and 1 go to postNewsLetter; every other type goes to postHomework.
            if (a.type == 23 || a.type == 1) {
                // posting newsletter
                ApiRequest.postNewsLetter(a, session, new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object webResponse) {
                        if (success) {
                            database.deleteAlmanac(a.logId);
                            sendResultBroadcast(true, a.type, a.logId, "");
                        } else
                            reportFailure(a);

                        deleteMediaFiles(a);
                    }
                });
            } else {
                //for posting every other type
                ApiRequest.postHomework(a, session, new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object webResponse) {
                        if (success) {
                            database.deleteAlmanac(a.logId);
                            sendResultBroadcast(true, a.type, a.logId, "");
                        } else
                            reportFailure(a);

                        deleteMediaFiles(a);
                    }
                });

            }

        }
    }

    // Broadcasts the posting result
    private void sendResultBroadcast(boolean result, int type, int id, String message) {

        // Progress and media broadcasts use the same action; receivers tell them apart by which
        // extras are present, such as result here and percentage or position in the others.
        Intent broadcastIntent = new Intent("com.zennolix.activities.creation");

        // The result extra is 1 on success and -1 on failure; message is attached only on success.
        int r = -1;

        if (result) {
            r = 1;
            broadcastIntent.putExtra("message", message);
        }

        broadcastIntent.putExtra("result", r);
        broadcastIntent.putExtra("log_id", id);
        broadcastIntent.putExtra("type", type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // Broadcasts the upload progress
    private void sendProgressBroadcast(int type, int id, int progress) {
        Intent intent = new Intent("com.zennolix.activities.creation");
        intent.putExtra("percentage", progress);
        intent.putExtra("log_id", id);
        intent.putExtra("type", type);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMediaBroadcast(int logID, int position, LogMedia lm) {
        // Saves the media row with its new transfer id and URL before broadcasting them with the
        // item's list position. A null or empty thumbnail URL is sent as an empty string.
        this.database.updateMedia(lm);

        Intent intent = new Intent("com.zennolix.activities.creation");
        intent.putExtra("position", position);
        intent.putExtra("S3_BUCKET_ID", lm.getS3BucketId());
        intent.putExtra("s3_media_url", lm.getS3MediaUrl());
        intent.putExtra("THUMB", TextUtils.isEmpty(lm.getThumbUrl()) ? "" : lm.getThumbUrl());
        intent.putExtra("log_id", logID);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uploads one file and reports on the attendance action. fromReply is checked first, so the
     * eFeedback folder wins when both extras are set. Otherwise the file goes under eDoc or
     * Attendances, with spaces in its name replaced by underscores and an extension appended. Only
     * COMPLETED and FAILED states produce a result; other states return early.
     */
    private void uploadFile(final File file, boolean isEDoc, boolean fromReply) {
        final TransferUtility transferUtility = S3Helper.getTransferUtility(this);
        String S3Key;

        if (fromReply) {
            S3Key = session.getSchoolCode() + "/eFeedback/" + file.getName().replaceAll(" ", "_") + "." + FileNameUtils.getExtension(file.getAbsolutePath());
        } else {
            S3Key = session.getSchoolCode() + (isEDoc ? "/eDoc/" : "/Attendances/") + file.getName().replaceAll(" ", "_") + "." + FileNameUtils.getExtension(file.getAbsolutePath());
        }

        final TransferObserver observer = transferUtility.upload(S3Helper.bucket, S3Key, file);

        // The resource URL is computed from bucket and key, so it is known before the transfer
        // finishes.
        final String url = S3Helper.getS3Client(this).getResourceUrl(S3Helper.bucket, S3Key);
        Logger.log(url);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {

                Intent intent;

                if (TransferState.COMPLETED == state) {
                    // The local file is removed only after a completed upload; a failed one leaves
                    // it in place.
                    if (file.exists())
                        file.delete();

                    intent = new Intent("com.zennolix.activities.attendance");
                    intent.putExtra("result", 1);
                    intent.putExtra("s3_media_url", url);

                } else if (TransferState.FAILED == state) {
                    intent = new Intent("com.zennolix.activities.attendance");
                    intent.putExtra("result", -1);
                } else {
                    return;
                }


                LocalBroadcastManager.getInstance(PostingService.this).sendBroadcast(intent);
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                // Each progress event broadcasts this single transfer's percentage, not a total.
                int percentage = (int) (current * 100.0f / total);

                Intent intent = new Intent("com.zennolix.activities.attendance");
                intent.putExtra("percentage", percentage);
                LocalBroadcastManager.getInstance(PostingService.this).sendBroadcast(intent);
            }

            @Override
            public void onError(int id, Exception e) {
                Intent intent = new Intent("com.zennolix.activities.attendance");
                intent.putExtra("result", -1);
                LocalBroadcastManager.getInstance(PostingService.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Starts or resumes one S3 transfer per pending media item and submits the entry once every
     * pending item has reported. The maps are cleared first so that entries left by
     * uploadThumbnails, keyed by their own transfer ids, do not count toward this batch.
     */
    private void uploadMedia(final Almanac a, final Intent data) {

        failed = false;

        completedUploads.clear();
        uploadProgress.clear();

        final ArrayList<LogMedia> list = a.getMedia();

        final TransferUtility transferUtility = S3Helper.getTransferUtility(this);

        // This is fixed before the loop. Each finished, failed or missing item adds one map entry, and
        // the batch ends when the entries reach this count.
        final int pendingCount = countPending(list);

        if (pendingCount > 0) {

            // Counts items skipped in this call because their file was absent; it also blocks
            // submission in the already-completed branch below.
            int missing = 0;

            for (int i = 0; i < list.size(); i++) {
                final LogMedia lm = list.get(i);

                if (lm.getUploadStatus() == -1) {

                    // Scaling images down before upload
                    if (lm.getMediaType() == 1) {
                        File original = new File(lm.getLocalPath());

                        File folder = new File(StoragePaths.sentTempDir);
                        folder.mkdirs();

                        File localFile = new File(folder, original.getName().replaceAll(" ", "_"));

                        // If the original is gone or saving fails, the local path is left
                        // unchanged, and the existence check below decides whether the item is
                        // skipped.
                        if (original.exists()) {
                            Bitmap bitmap = ImageUtils.decodeScaledBitmap(original, 768, 1024);
                            bitmap = ImageLoader.correctOrientation(original.getAbsolutePath(), bitmap);

                            if (ImageUtils.saveBitmapToMedia(bitmap, localFile, PostingService.this)) {
                                // Pointing the item at the scaled copy lets deleteMediaFiles
                                // remove it later, since it deletes images only inside
                                // sentTempDir.
                                lm.setLocalPath(localFile.getAbsolutePath());
                            }
                        }
                    }

                    final TransferObserver ob;

                    // A bucket id below 1 means no transfer exists for this item yet. After a new
                    // upload it is set to the transfer id, so a later run takes the resume branch.
                    if (lm.getS3BucketId() < 1) {
                        final File file = new File(lm.getLocalPath());
                        // A missing file is skipped, counted as an error, and no transfer is started for it.
                        if (!file.exists()) {
                            missing++;
                            failed = true;
                            // The key -1 - i gives each missing item its own entry (i = 0 gives
                            // -1, i = 2 gives -3), so it still counts toward pendingCount.
                            completedUploads.put(-1 - i, -1);
                            continue;
                        }

                        String filename;
                        String folder;

                        // Audio and file items are keyed by user id and current time, as
                        // <school>/Audios/<user>_<millis>.<extension>. Images and videos keep
                        // their base name with underscores, plus a unique suffix, under Images/ or
                        // Videos/.
                        if (lm.getMediaType() == 2) {
                            filename = session.getSchoolCode() + "/Audios/" + session.getUserId() + "_" + System.currentTimeMillis() + "." + lm.extension;
                        } else if (lm.getMediaType() == 4) {
                            filename = session.getSchoolCode() + "/Files/" + session.getUserId() + "_" + System.currentTimeMillis() + "." + lm.extension;
                        } else {
                            String name = file.getName().replaceAll(" ", "_");

                            // The base name is cut at the last dot; a name without a dot makes
                            // substring throw, and nothing here catches it.
                            filename = name.substring(0, name.lastIndexOf(".")) + FileNameUtils.getUniqueSuffix() + "." + lm.extension;

                            folder = lm.getMediaType() == 1 ? "Images/" : "Videos/";
                            filename = session.getSchoolCode() + "/" + folder + filename;
                        }

                        ob = transferUtility.upload(S3Helper.bucket, filename, file);

                        String url = S3Helper.getS3Client(PostingService.this).getResourceUrl(S3Helper.bucket, filename);

                        // Status 0 marks the item as started, so countPending no longer counts it.
                        lm.setUploadStatus(0);
                        lm.setS3BucketId(ob.getId());
                        lm.setS3MediaUrl(url);

                        sendMediaBroadcast(a.getLogId(), i, lm);

                    } else {
                        // An earlier transfer that an error stopped is restarted. A finished or
                        // running one is left as it is.
                        ob = transferUtility.resume(lm.transferId);
                        // The entry's status goes back to 0 while the resumed transfer runs.
                        database.updateAlmanacStatus(a.getLogId(), 0);
                    }

                    final TransferObserver observer = ob;

                    // A transfer that is already finished gets no listener, so it is counted here.
                    // Submission also requires that no earlier item was missing, because missing
                    // items have no transfer to report later.
                    if (observer.getState() == TransferState.COMPLETED) {
                        completedUploads.put(observer.getId(), 1);
                        database.updateMediaStatus(lm.id, 1);

                        if (completedUploads.size() == pendingCount && missing == 0) {
                            submitAlmanac(a, data);
                        }
                    } else {
                        Logger.log(lm.getMediaId() + "@@@@==" + observer.getId());

                        observer.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                Logger.log(id + "TransferState, " + state);

                                if (TransferState.WAITING_FOR_NETWORK == state) {
                                    // Refreshes the observer while the transfer waits for
                                    // connectivity; this state is not counted as a report.
                                    observer.refresh();

                                } else if (TransferState.COMPLETED == state) {
                                    // Keyed by the callback's transfer id here, as in the
                                    // already-completed branch above.
                                    completedUploads.put(id, 1);

                                    database.updateMediaStatus(lm.id, 1);

                                    // The last report decides: any earlier error or missing file
                                    // turns the batch into reportFailure, otherwise the entry is
                                    // submitted.
                                    if (completedUploads.size() == pendingCount) {

                                        if (failed)
                                            reportFailure(a);
                                        else
                                            submitAlmanac(a, data);
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long current, long total) {
                                Logger.log(String.format("onProgressChanged: %d, total: %d, current: %d", id, total, current));

                                // A total of 0 makes the float division infinite or NaN, which the
                                // int cast turns into Integer.MAX_VALUE or 0.
                                uploadProgress.put(id, (int) (current * 100.0f / total));

                                // Sends the batch-wide average, not this transfer's own
                                // percentage.
                                sendProgressBroadcast(a.type, a.logId, computeProgress(pendingCount));
                            }

                            @Override
                            public void onError(int id, Exception e) {
                                Logger.log("Error during upload: " + id);

                                // The error counts as a report, so the batch still ends when the
                                // remaining transfers finish; the media row is set to -1.
                                failed = true;
                                completedUploads.put(id, -1);

                                database.updateMediaStatus(lm.id, -1);

                                // Ends the batch only if this error is the last report; otherwise
                                // the last completing transfer sees failed and reports the
                                // failure.
                                if (completedUploads.size() == pendingCount) {
                                    reportFailure(a);
                                }
                            }
                        });
                    }


                }
            }

            // missing counts pending items whose file was absent. When any were missing and every
            // pending item has already reported, the post fails here.
            if (missing > 0 && completedUploads.size() == pendingCount) {
                // If items are still running, the last of them reports the failure instead,
                // because failed is already set.
                reportFailure(a);
            }
        } else {
            // With nothing pending, the entry is submitted straight away.
            submitAlmanac(a, data);
        }
    }

    // Uploads thumbnails of images and videos
    private void uploadThumbnails(final Intent data) {
        // Takes the entry from the almanac extra, makes a thumbnail for each pending image or
        // video, and uploads it. uploadMedia starts only after all thumbnail transfers have
        // reported without error. A thumbnail that cannot be made or saved ends the run with
        // reportFailure before any later item is tried.
        final Almanac a = (Almanac) data.getSerializableExtra("almanac");

        final ArrayList<LogMedia> list = a.getMedia();

        final TransferUtility transferUtility = S3Helper.getTransferUtility(this);

        final int pendingCount = countUploadable(list);

        if (pendingCount > 0) {
            for (int i = 0; i < list.size(); i++) {
                final LogMedia lm = list.get(i);

                if (lm.getUploadStatus() == -1) {
                    if (lm.getMediaType() == 1 || lm.getMediaType() == 3) {

                        final File file = new File(lm.getLocalPath());

                        try {
                            // get() blocks until Glide finishes; this runs on the service's worker
                            // thread. Images use a thumbnail multiplier of 1.0 and videos 0.5.
                            Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(file).thumbnail(lm.getMediaType() == 1 ? 1.0f : 0.5f).submit(100, 100).get();

                            if (lm.getMediaType() == 1) {
                                bitmap = ImageLoader.correctOrientation(file.getAbsolutePath(), bitmap);
                            }

                            File folder = new File(StoragePaths.sentTempDir);
                            folder.mkdirs();

                            String name = file.getName().replaceAll(" ", "_");

                            // A name without a dot makes substring throw; the catch below turns
                            // that into reportFailure.
                            String filename = name.substring(0, name.lastIndexOf(".")) + FileNameUtils.getUniqueSuffix() + ".JPG";

                            File localFile = new File(folder, "THUMB_" + filename);
                            if (ImageUtils.saveBitmapWithFlag(bitmap, localFile, true)) {
                                // The thumbnail key sits under Images/Thumb/ or Videos/Thumb/. The
                                // URL is set on the item now, so the later media broadcast carries
                                // it.
                                String filePath = session.getSchoolCode() + "/" + (lm.getMediaType() == 1 ? "Images/Thumb/" : "Videos/Thumb/") +
                                        filename;

                                final TransferObserver observer = transferUtility.upload(S3Helper.bucket, filePath, localFile);

                                String url = S3Helper.getS3Client(this).getResourceUrl(S3Helper.bucket, filePath);
                                lm.setThumbUrl(url);

                                final File thumb = localFile;


                                Logger.log(lm.getMediaId() + "@@@@==" + observer.getId());

                                observer.setTransferListener(new TransferListener() {
                                    @Override
                                    public void onStateChanged(int id, TransferState state) {
                                        if (TransferState.COMPLETED == state) {
                                            // The temporary thumbnail is deleted whether the
                                            // upload completes or fails.
                                            if (thumb.exists()) thumb.delete();

                                            completedUploads.put(id, 1);

                                            if (completedUploads.size() == pendingCount) {

                                                // uploadMedia clears completedUploads and resets
                                                // failed before reusing them for the media batch.
                                                if (failed)
                                                    reportFailure(a);
                                                else
                                                    uploadMedia(a, data);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onProgressChanged(int id, long current, long total) {

                                    }

                                    @Override
                                    public void onError(int id, Exception e) {
                                        if (thumb.exists()) thumb.delete();

                                        failed = true;
                                        completedUploads.put(id, -1);

                                        // Ends the run only if this error is the last report;
                                        // otherwise the last completing thumbnail sees failed.
                                        if (completedUploads.size() == pendingCount) {
                                            reportFailure(a);
                                        }
                                    }
                                });

                            } else {
                                reportFailure(a);
                                return;
                            }


                        } catch (Exception e) {
                            e.printStackTrace();

                            reportFailure(a);
                            return;
                        }

                    }
                }
            }

        } else {
            uploadMedia(a, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the receiver that onHandleIntent registered.
        unregisterReceiver(networkLossHandler);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        session = UserPreferences.getInstance(this);

        networkLossHandler = TransferNetworkLossHandler.getInstance(
                getApplicationContext());

        // Registers the network loss handler for connectivity changes; onDestroy unregisters it.
        registerReceiver(networkLossHandler, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A path extra selects the single-file upload; the presence of the FragmentEDoc or
        // ReplyFeedback class-name extras chooses its S3 folder.
        if (data.hasExtra("path")) {
            File file = new File(data.getStringExtra("path"));
            uploadFile(file, data.hasExtra(FragmentEDoc.class.getName()), data.hasExtra(ReplyFeedback.class.getName()));
        } else {
            this.database = AlmanacDatabase.getInstance(this);

            // New maps for each almanac intent; uploadThumbnails starts the chain that leads to
            // uploadMedia and then submitAlmanac.
            completedUploads = new SparseArray<>();
            uploadProgress = new SparseArray<>();

            uploadThumbnails(data);
        }
    }
}
