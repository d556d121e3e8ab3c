/*
 * Shows a feedback message thread in a RecyclerView with a composer below it: a text box, one
 * optional attachment (camera photo, picked image or document, or audio), a recipient and subject
 * panel, and a reply banner. The fragment acts as the FeedbackView2 for a FeedbackPresenter. The
 * presenter loads pages, filter data and saves messages, reads composer state back through getters
 * such as getSelectedUserId and getDescription, and pushes results through setters such as
 * setSelectedUser, addFeedback and clearInput. onViewAdded sets things up in a fixed order: it
 * registers the receiver, creates the session and presenter, then runs initViews, setAdapter and a
 * first refresh. An attachment goes from a picker through onActivityResult, sometimes through
 * EditPhotoActivity, into selectedMedia, then through upload to saveFeedback. Local broadcasts
 * under FEEDBACK_ACTION either append an incoming message or trigger a full reload.
 */
package com.zennolix.activities.feedback;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.FeedbackAdapter;
import com.zennolix.common.StudentRepository;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.filepicker.FilePickerBuilder;
import com.zennolix.filepicker.utils.FileUtils;
import com.zennolix.image_editing.EditPhotoActivity;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Paper;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.storage.StorageLocation;
import app.storage.StoragePaths;
import app.prefs.UserPreferences;
import app.image.ImageUtils;
import app.ui.style.FontCache;
import app.ui.base.BaseFragment;
import app.core.utils.AnalyticsBundleBuilder;
import app.core.util.AnimatorEndListener;
import app.core.utils.FileNameUtils;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class FeedbackFragment2 extends BaseFragment implements FeedbackView2, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Action string the local receiver filters on; an intent with this action may carry a
     * "feedbackData" extra to append one message, otherwise the thread is reloaded.
     */
    public static String FEEDBACK_ACTION = "FragmentFeedbackAction";
    /**
     * The single pending attachment, or null for a text-only message. It is set by
     * setImageAttachment or handleSelectedFiles and cleared by clearInput, and sendFeedback may
     * point its path at a recompressed copy before upload.
     */
    LogMedia selectedMedia;
    /**
     * List shared with the presenter through getFeedbackItems and rendered by the adapter;
     * incoming messages are appended at the end, and the end is where the list scrolls to show the
     * latest one.
     */
    public ArrayList<FeedbackData> feedbacks = new ArrayList<>();
    private View rootView;
    private Dialog messageDialog;
    private UserPreferences session;
    private FeedbackPresenter presenter;
    private CoordinatorLayout root;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    /**
     * Time of the last scrollToPosition call; the scroll listener ignores reaching the top within
     * 100 ms of it, so a jump to the top does not at once request another page.
     */
    long lastScrollTime = System.currentTimeMillis();
    /**
     * Page count set by the presenter through setTotalPage; older pages are requested only while
     * this is greater than 1.
     */
    private int totalPages = 0;
    private MyEditText messageInput;
    private ImageView sendButton;
    private FeedbackAdapter adapter = new FeedbackAdapter(this);
    private LinearLayout fileLayout, selectionLayout;
    private View divider;
    private MyTextView fileNameView;
    private ImageView removeFileButton;
    private LinearLayout sendLayout;
    private CardView cardBox;

    /**
     * Message being replied to. While it is non-null the reply banner shows, its author becomes
     * the recipient in getSelectedUserId and getRemarks, and the paper id and title are blanked.
     */
    private FeedbackData selectedFeedback;
    private MyTextView descriptionView, userView, subjectView, createdByView;
    private ImageView userButton;
    private RelativeLayout replyLayout;
    private Paper selectedPaper;
    /**
     * Recipient chosen through setSelectedUser, or the thread's sender fixed in initViews when the
     * role id is 5. sendFeedback refuses to send without it unless a reply is open or the
     * arguments carry "id".
     */
    private User sendToUser;
    /**
     * Starts at construction time, so onResume does not reload until ten minutes after creation or
     * after the last onRefresh.
     */
    private long lastRefreshTime = System.currentTimeMillis();
    /**
     * Analytics session start, captured in onViewAdded and logged with an end date in
     * onDestroyView.
     */
    public String sessionStart="";
    /**
     * Fixed thread sender kept so clearEmptyState can restore sendToUser after wiping the
     * composer.
     */
    private User senderUser;

    private void scrollOnLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Keep the latest message visible when the list shrinks (e.g. keyboard opens)
        if (bottom < oldBottom) {
            // The delay lets the new layout settle before scrolling; scrollToBottom does nothing
            // on an empty list.
            recyclerView.postDelayed(this::scrollToBottom, 100);
        }
    }

    private void pickSubject(View view) {
        // The second argument picks the filter list: 2 here, bound to the subject view, and 1 in
        // pickUser, bound to the user view; both pass true, unlike the initial fetch in
        // onViewAdded.
        presenter.fetchFilterData(true, 2);
    }

    private void pickUser(View v) {
        presenter.fetchFilterData(true, 1);
    }

    private void onPermissionResult(boolean granted) {
        if (granted) {
            showAttachmentPicker();
        }
    }

    private void onAttachClick(View v) {
        // Dims and disables the attach icon for 200 ms to absorb double taps.
        v.setClickable(false);
        v.setAlpha(0.5f);
        v.postDelayed(() -> {
            v.setAlpha(1f);
            v.setClickable(true);
        }, 200);
        // Returns true when permissions are already held, which opens the picker now; otherwise
        // onPermissionResult opens it later if the user grants them.
        if (((BaseActivity) getActivity()).checkReadWritePermissions(this::onPermissionResult)) {
            showAttachmentPicker();
        }
    }

    private void onUserButtonClick(View l) {
        // The button stays unclickable until the slide ends; on hide, hideSelection re-enables it
        // when its own animation ends.
        l.setClickable(false);
        if (selectionLayout.getVisibility() == View.GONE) {
            selectionLayout.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams) selectionLayout.getLayoutParams()).bottomMargin = cardBox.getHeight() + getResources().getDimensionPixelSize(R.dimen.size_20);
            selectionLayout.animate().translationY(0).setDuration(300).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    l.setClickable(true);
                }
            }).start();
        } else {
            hideSelection(l);
        }
    }

    private void onCloseReplyClick(View v) {
        // Leaves reply mode; with selectedFeedback cleared, getSelectedUserId and
        // getSelectedPaperId fall back to the picked recipient and paper.
        ViewUtils.hideKeyboard(v);
        userButton.setAlpha(1f);
        userButton.setClickable(true);
        selectedFeedback = null;
        replyLayout.setVisibility(View.GONE);
    }

    private void onRemoveFileClick(View v) {
        ViewUtils.hideKeyboard(v);
        // Only the attachment is dropped; updateSendButton then dims the button if the text is
        // also blank.
        clearInput();
        updateSendButton();
    }

    private void sendFeedback(View v) {

        // The checks run in order: a missing recipient bounces the user button, then no network
        // shows a snackbar, and only then is the message sent. The recipient check is skipped
        // while replying or in thread mode, where arguments carry "id".
        if (replyLayout.getVisibility() != View.VISIBLE && sendToUser == null && (getArguments() == null || !getArguments().containsKey("id"))) {
            animateUserButton();
            MessageUtils.showSnackbar(root, "Please select sent to user");
        } else if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showSnackbarResource(root, R.string.internet);
        } else {
            // An attachment whose file no longer exists is ignored and the message is saved as
            // text only.
            if (selectedMedia == null || !new File(selectedMedia.path).exists()) {
                presenter.saveFeedback(null);
            } else {
                // Images are downscaled and recompressed before upload
                if (selectedMedia.type == 1) {
                    // Media type 1 is set by setImageAttachment and handleSelectedFiles for
                    // images. It is decoded through decodeScaledBitmap with 768 and 1024 and saved
                    // at JPEG quality 85 as a new file such as IMG_<millis>.jpg in captureDir.
                    File dir = new File(StoragePaths.captureDir);
                    dir.mkdirs();
                    File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                    if (!ImageUtils.saveBitmapWithQuality(
                            ImageUtils.decodeScaledBitmap(new File(selectedMedia.path), 768, 1024), out, 85
                    )) {
                        // If the copy cannot be saved, the send is aborted, nothing is uploaded
                        // and no analytics event is logged.
                        v.setClickable(true);
                        return;
                    }
                    selectedMedia.path = out.getAbsolutePath();
                }
                // The message itself is saved later, in the upload callback, once the upload
                // reports success.
                uploadAttachment();
            }
            if (getArguments() != null) {
                // Logged as soon as sending starts in upload-document mode, before any upload
                // finishes.
                if (getArguments().containsKey("is_upload_document") && getArguments().getInt("is_upload_document") == 1) {
                    ((BaseActivity) mContext).mFirebaseAnalytics.logEvent("UploadDocument", AnalyticsBundleBuilder.getInstance(mContext).build());
                }
            }
        }
    }

    private void animateUserButton() {

        // Both axes scale from 0.5 to 1 over 500 ms with a bounce and repeat 5 more times, about 3
        // seconds in all, to point at the missing recipient.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(userButton, "scaleX", 0.5f, 1f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(userButton, "scaleY", 0.5f, 1f);
        scaleDownX.setDuration(500);
        scaleDownX.setRepeatCount(5);
        scaleDownX.setInterpolator(new BounceInterpolator());

        scaleDownY.setDuration(500);
        scaleDownY.setRepeatCount(5);
        scaleDownY.setInterpolator(new BounceInterpolator());

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(scaleDownX).with(scaleDownY);
        scaleDown.start();
    }

    /**
     * Binds views and wires listeners. It must run after session and presenter are set, because
     * the thread-mode block at its end writes presenter fields and reads the role id.
     */
    private void initViews() {

        cardBox = rootView.findViewById(R.id.cvBox);
        root = rootView.findViewById(R.id.root);
        ((Toolbar) rootView.findViewById(R.id.toolbar)).setVisibility(View.GONE);
        fileLayout = rootView.findViewById(R.id.llFile);
        fileNameView = rootView.findViewById(R.id.tvFile);
        removeFileButton = rootView.findViewById(R.id.ivRemoveFile);
        // Caps the file name width at the screen width divided by 1.3; for example 1080 px gives
        // 830 px after truncation.
        fileNameView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels / 1.3));
        sendLayout = rootView.findViewById(R.id.llSend);
        divider = rootView.findViewById(R.id.divider);
        userView = rootView.findViewById(R.id.tvUser);
        subjectView = rootView.findViewById(R.id.tvSubject);
        replyLayout = rootView.findViewById(R.id.rlReply);
        createdByView = rootView.findViewById(R.id.tvCreatedBy);

        descriptionView = rootView.findViewById(R.id.tvDescription);

        userView.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getTintedDrawable(mContext, R.drawable.ic_dropdown, R.color.colorPrimary), null);
        subjectView.setBackground(ViewUtils.getTintedDrawable(mContext, R.drawable.gray_white_round_corner_rectangle, R.color.colorPrimary));
        subjectView.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getTintedDrawable(mContext, R.drawable.ic_dropdown, android.R.color.white), null);
        recyclerView = rootView.findViewById(R.id.mRecyclerView);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.size_10), 0, 0);

        progressBar = rootView.findViewById(R.id.mProgressBar);
        sendButton = rootView.findViewById(R.id.ivSend);


        messageInput = rootView.findViewById(R.id.edtMsg);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button's state is recomputed on every edit.
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            private void confirmSend(View view, DialogInterface dialog, int which) {
                sendFeedback(view);
            }

            @Override
            public void onClick(View v) {
                v.setClickable(false);
                // Ignores repeat taps for 100 ms.
                v.postDelayed(() -> v.setClickable(true), 100);
                // Same test as updateSendButton, since && binds tighter than ||: non-blank text or
                // an attachment file that exists; otherwise the tap does nothing.
                if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0 || selectedMedia != null && new File(selectedMedia.path).exists()) {
                    // A confirmation is asked only in upload-document thread mode, when the role
                    // id is not 5 and no reply is open; confirming just forwards to sendFeedback.
                    if (getArguments() != null && getArguments().containsKey("id") && getArguments().getInt("is_upload_document") == 1 && session.getRoleId() != 5 && replyLayout.getVisibility() != View.VISIBLE) {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.confirm)
                                .setMessage("Attachment will be sent to all students")
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, (dialog, which) -> confirmSend(v, dialog, which))
                                .create()
                                .show();
                    } else {
                        sendFeedback(v);
                    }
                }
            }
        });

        subjectView.setOnClickListener(v -> pickSubject(v));
        userView.setOnClickListener(v -> pickUser(v));
        selectionLayout = rootView.findViewById(R.id.llSelection);
        userButton = rootView.findViewById(R.id.ivUser);
        rootView.findViewById(R.id.ivAttach).setOnClickListener(v -> onAttachClick(v));
        userButton.setOnClickListener(v -> onUserButtonClick(v));
        rootView.findViewById(R.id.ivClose).setOnClickListener(v -> onCloseReplyClick(v));
        removeFileButton.setOnClickListener(v -> onRemoveFileClick(v));

        // Thread mode: the user button is hidden and the presenter gets feedbackType from "id" and
        // subType from "session_id", which Bundle.getInt reads as 0 when absent. For role id 5 the
        // recipient is fixed to the thread's sender, built from the arguments.
        if (getArguments() != null && getArguments().containsKey("id")) {

            if (getArguments().containsKey("is_upload_document") && getArguments().getInt("is_upload_document") == 1) {
                // In upload-document mode typing is disabled, so only an attachment can make the
                // send button active.
                messageInput.setEnabled(false);
                messageInput.setHint(R.string.attach_your_files);
            }
            userButton.setVisibility(View.GONE);
            presenter.feedbackType = getArguments().getInt("id");
            presenter.subType = getArguments().getInt("session_id");
            if (session.getRoleId() == 5) {
                senderUser = new User();
                senderUser.id = getArguments().getInt("sender_id");
                senderUser.name = getArguments().getString("created_by");
                senderUser.session_id = presenter.subType;
                sendToUser = senderUser;
            }
        }
    }

    /**
     * Builds the attachment for an edited image: local storage, image/jpeg and media type 1, the
     * value sendFeedback checks before recompressing. The path and original path are both the
     * edited file.
     */
    private void setImageAttachment(File selectedImage) {

        selectedMedia = new LogMedia();
        selectedMedia.setStorage(StorageLocation.LOCAL);
        selectedMedia.setMimeType("image/jpeg");
        selectedMedia.setMediaType(1);
        selectedMedia.setPath(selectedImage.getAbsolutePath());
        selectedMedia.setOriginalPath(selectedImage.getAbsolutePath());
        selectedMedia.setFileName(selectedImage.getName());
        selectedMedia.setSize(FileNameUtils.getFileType(selectedImage.getAbsolutePath()));
        showAttachment();
    }

    /**
     * Needs selectedMedia to be set. It shows the attachment row, closes the selection panel and
     * refreshes the send button.
     */
    private void showAttachment() {
        fileNameView.setText(selectedMedia.fileName);
        fileLayout.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        hideSelection(null);
        updateSendButton();
    }

    /**
     * Locks the composer while uploading: input not focusable, send dimmed, remove hidden, label
     * orange and bold at "Sending...0%". enableSendControls also blocks back navigation inside
     * DetailsScreen.
     */
    private void uploadAttachment() {
        messageInput.setFocusableInTouchMode(false);
        sendButton.setAlpha(0.3f);
        fileNameView.setText("Sending...0%");
        removeFileButton.setVisibility(View.GONE);
        fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
        fileNameView.setTypeface(FontCache.getInstance(mContext).boldFont);
        enableSendControls();

        ApiRequest.uploadMediaToS3(mContext, selectedMedia, "eFeedback", (type, value) -> {

            // Callback types: 1 is success and saves the message with the media, -1 is failure,
            // and any other type is progress with value shown as a percentage. On success only
            // focus is restored here.
            if (type == 1) {
                presenter.saveFeedback(selectedMedia);
                messageInput.setFocusableInTouchMode(true);
            } else if (type == -1) {
                // On failure every locked control is restored, disableSendControls lifts the back
                // block, and the attachment is kept so the user can retry.
                removeFileButton.setVisibility(View.VISIBLE);
                messageInput.setFocusableInTouchMode(true);
                sendButton.setAlpha(1f);
                disableSendControls();
                fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                fileNameView.setTypeface(FontCache.getInstance(mContext).regularFont);
                fileNameView.setText(selectedMedia.fileName);
                MessageUtils.showSnackbar(rootView, "Sending failed please try again.");
            } else {
                fileNameView.setText("Sending..." + value + "%");
            }
        });
    }

    private void showAttachmentPicker() {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        // The which index follows the list order. 0 opens the camera, 1 the image and document
        // picker, and the "Document" item opens the picker limited to .mp3, .m4a and .wav audio.
        builderSingle.setItems(new String[]{"Camera", "Image/Video", "Document"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    com.afollestad.materialcamera.MaterialCamera materialCamera = new com.afollestad.materialcamera.MaterialCamera(getActivity());
                    materialCamera.allowRetry(false);
                    materialCamera.autoSubmit(true);
                    materialCamera.saveDir(StoragePaths.captureDir);
                    materialCamera.stillShot();
                    // Request code 1101 is matched in onActivityResult to process the captured
                    // photo.
                    materialCamera.start(1101);
                } else if (which == 1) {
                    FilePickerBuilder picker = FilePickerBuilder.getInstance();
                    picker.setTheme(R.style.AcitionBarAppTheme);
                    picker.setMaxCount(1);
                    picker.setVideosEnabled(false);
                    picker.showAudio(false);
                    picker.setDocsEnabled(true);
                    picker.setImagesEnabled(true);
                    picker.enableCamera(true);
                    picker.setMultipleSelection(true);
                    picker.start(FeedbackFragment2.this);
                } else {
                    String[] allowedExtensions = {".mp3", ".m4a", ".wav"};
                    FilePickerBuilder picker = FilePickerBuilder.getInstance();
                    picker.setTheme(R.style.AcitionBarAppTheme);
                    picker.setMaxCount(1);
                    picker.addFileType("AUDIO", allowedExtensions, R.drawable.ic_audio);
                    picker.pickAudio(FeedbackFragment2.this);
                }
            }
        });

        Dialog dialog = builderSingle.create();
        Window window = dialog.getWindow();
        // requestFeature has to be called before the dialog is shown, which this order keeps.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    private void enableSendControls() {
        // Makes the composer container take touches and, inside DetailsScreen, blocks back
        // navigation while an upload runs; disableSendControls reverses both.
        sendLayout.setClickable(true);
        cardBox.setClickable(true);
        if (requireActivity() instanceof DetailsScreen) {
            ((DetailsScreen) requireActivity()).setBackBlocked(true);
        }
    }

    private void updateSendButton() {

        boolean enabled;
        if (messageInput.length() > 0 && messageInput.getText().toString().trim().length() > 0 || selectedMedia != null && new File(selectedMedia.path).exists()) {
            sendButton.setAlpha(1f);
            enabled = true;
        } else {
            sendButton.setAlpha(0.3f);
            enabled = false;
        }
        // Clickability follows the same test as the alpha, so a dimmed button never sends.
        sendButton.setClickable(enabled);
    }

    private void disableSendControls() {
        sendLayout.setClickable(false);
        cardBox.setClickable(false);
        if (requireActivity() instanceof DetailsScreen) {
            ((DetailsScreen) requireActivity()).setBackBlocked(false);
        }
    }

    private void handleSelectedFiles(ArrayList<Uri> uriList) {
        // Any exception, for example from an empty URI list, is printed and nothing is shown to
        // the user.
        try {
            String path = FileUtils.FilePathResolver.resolve(getActivity(), uriList.get(0));
            int mediaType = 0;
            Uri filesUri = MediaStore.Files.getContentUri("external");
            String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
            // Looks the resolved path up in MediaStore by its DATA column to read its media type.
            Cursor cursor = mContext.getContentResolver().query(filesUri, projection, MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null);
            if (cursor == null) {
                // A null cursor returns silently without a message.
                return;
            } else if (cursor.moveToFirst()) {
                mediaType = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                // Anything other than image (1), audio (2) or video (3) is treated as a document
                if (mediaType != 1 && mediaType != 3 && mediaType != 2) {
                    mediaType = 4;
                }
            } else if (path.toLowerCase().endsWith(".jpg")) {
                mediaType = 1;
            }
            cursor.close();
            // Type 0 means the file was not recognised, and it is rejected.
            if (mediaType == 0) {
                MessageUtils.showSnackbar(rootView, "Please select valid file");
                return;
            }
            selectedMedia = new LogMedia();
            selectedMedia.setStorage(StorageLocation.LOCAL);
            selectedMedia.setMediaType(mediaType);
            selectedMedia.setPath(path);
            selectedMedia.setSize(FileNameUtils.getFileType(path));
            selectedMedia.setMimeType(FileNameUtils.getMimeType(path));
            selectedMedia.setFileName(new File(path).getName());
            showAttachment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToBottom() {
        // Same as onListLoaded.
        onListLoaded();
    }

    @Override
    public void onListLoaded() {
        // An empty list is skipped, so it never scrolls to position -1.
        if (feedbacks.size() > 0) {
            recyclerView.scrollToPosition(feedbacks.size() - 1);
        }
    }

    @Override
    public ArrayList<FeedbackData> getFeedbackItems() {
        return feedbacks;
    }

    @Override
    public void setSelectedUser(User user) {
        sendToUser = user;
        userView.setText(user.name);
    }

    @Override
    public int getSelectedUserId() {
        // An open reply wins and returns its author; otherwise the chosen recipient, or 0 when
        // there is none.
        if (selectedFeedback != null) {
            return selectedFeedback.userId;
        }
        return sendToUser != null ? sendToUser.id : 0;
    }

    @Override
    public boolean hasMore() {
        // Always false.
        return false;
    }

    @Override
    public int getSelectedPaperId() {
        // While replying, no paper id is sent.
        if (selectedFeedback != null) {
            return 0;
        }
        return selectedPaper != null ? selectedPaper.getId() : 0;
    }

    @Override
    public void setSelectedPaper(Paper paper) {
        selectedPaper = paper;
        subjectView.setText(paper.getName());
    }

    @Override
    public void addFeedback(FeedbackData feedbackData) {
        // Enters reply mode for this message: the banner shows its author and text, and the user
        // button is dimmed to 0.4 and locked. The panel is hidden directly, not through
        // hideSelection, so its labels are not reset. On HomeScreen the app bar collapses.
        selectedFeedback = feedbackData;
        replyLayout.setVisibility(View.VISIBLE);
        createdByView.setText(selectedFeedback.createdBy);
        userButton.setAlpha(0.4f);
        userButton.setClickable(false);
        descriptionView.setText(selectedFeedback.description);
        selectionLayout.setVisibility(View.GONE);
        if (getActivity() instanceof HomeScreen) {
            getHomeActivity().setAppBarExpanded(false);
        }
    }

    @Override
    public void setBackgroundAlpha(float f) {
        // Hides the remove button and fades the send area to alpha f over 150 ms.
        removeFileButton.setVisibility(View.GONE);
        sendLayout.animate().alpha(f).setDuration(150).start();
    }

    @Override
    public int getSectionId() {

        // Thread and reply screens take the section from the arguments; otherwise the current
        // student's class section is used.
        return getArguments() != null && getArguments().containsKey("class_section_id") ? getArguments().getInt("class_section_id") : StudentRepository.getInstance(session).getCurrentStudent().getClassSectionId();
    }

    @Override
    public UserPreferences getSession() {
        return session;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getDescription() {
        return messageInput.getText().toString();
    }

    @Override
    public CoordinatorLayout getRoot() {
        return root;
    }

    @Override
    public String getFeedbackTitle() {
        // Empty while replying; otherwise the picked paper's name, or empty if none was picked.
        return selectedFeedback != null ? "" : (selectedPaper != null ? selectedPaper.getName() : "");
    }

    @Override
    public void setProgressVisibility(int status) {
        progressBar.setVisibility(status);
    }

    @Override
    public void clearInput() {
        // Resets only the attachment row and selectedMedia; the typed text is cleared separately,
        // in clearEmptyState.
        fileNameView.setText("");
        fileNameView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_737373));
        fileNameView.setTypeface(FontCache.getInstance(mContext).regularFont);
        fileLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        selectedMedia = null;
    }

    @Override
    public int getSubjectId() {
        // feedbackId of the newest, last item, or 0 for an empty list.
        return feedbacks.size() > 0 ? feedbacks.get(feedbacks.size() - 1).feedbackId : 0;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showToast(String message, String title) {
        // Keeps only one message dialog on screen by dismissing the previous one first.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = ViewUtils.showMessageDialog(mContext, message, title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> uriList;
        // The camera result carries a file URI whose path is used directly; the code matches the
        // start(1101) call in showAttachmentPicker.
        if (requestCode == 1101 && resultCode == Activity.RESULT_OK) {

            File selectedImage = new File(data.getData().getPath());
            Bitmap bitmap = ImageUtils.decodeScaledBitmap(selectedImage, 768, 1024);
            // The image is scaled, its orientation corrected, and it is saved at quality 100 to a
            // new file; the raw capture is deleted only after that save succeeds.
            bitmap = ImageLoader.correctOrientation(selectedImage.getAbsolutePath(), bitmap);

            File dir = new File(StoragePaths.captureDir);
            dir.mkdirs();
            File out = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            // On a failed save it returns early and the original capture is kept.
            if (!ImageUtils.saveBitmapWithQuality(bitmap, out, 100)) {
                return;
            }
            if (selectedImage.exists()) {
                selectedImage.delete();
            }
            // The saved copy goes to the photo editor, whose result comes back under EDIT_PHOTO.
            startActivityForResult(new Intent(mContext, EditPhotoActivity.class).setDataAndType(Uri.fromFile(out), "image/*"), BaseActivity.EDIT_PHOTO);
        } else if (requestCode == 233 && resultCode == Activity.RESULT_OK && data != null) {
            // Photos from the picker go straight to the editor, and only the first URI is used.
            uriList = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
            startActivityForResult(new Intent(mContext, EditPhotoActivity.class).setDataAndType(uriList.get(0), "image/*"), BaseActivity.EDIT_PHOTO);
        } else if (requestCode == 234 && resultCode == Activity.RESULT_OK && data != null) {
            uriList = data.getParcelableArrayListExtra("SELECTED_DOCS");
            handleSelectedFiles(uriList);
        } else if (requestCode == BaseActivity.EDIT_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            // An edited image becomes a JPEG attachment. When the editor reports NO_EDIT, the
            // returned URI is classified like a picked file instead.
            if (!data.getBooleanExtra("NO_EDIT", false)) {
                setImageAttachment(new File(data.getData().getPath()));
            } else {
                uriList = new ArrayList<>();
                uriList.add(data.getData());
                handleSelectedFiles(uriList);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The composer layout is inflated only when the app is active; otherwise an empty layout
        // is used.
        return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive() ? R.layout.activity_create_notification : R.layout.empty_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // The presenter is detached here and in onDestroyView; the null check covers a view that
        // never reached onViewAdded.
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A non-null presenter means onViewAdded ran and registered the receiver, so unregistering
        // here matches that registration.
        if (presenter != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(feedbackReceiver);
            presenter.detach();
            try {
                // The EFeedback event with start and end is logged only when arguments exist
                // without "is_upload_document"; any failure in the cast or analytics calls is
                // printed and ignored.
                if (getArguments() != null && !getArguments().containsKey("is_upload_document")) {
                    BaseActivity activity = ((BaseActivity) mContext);
                    Bundle bundle = activity.mAnalyticDataUtils.getBundle();
                    bundle.putString("start", sessionStart);
                    bundle.putString("end", activity.mAnalyticDataUtils.getEndDate());
                    activity.mFirebaseAnalytics.logEvent("EFeedback", bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showSnackbarResource(root, R.string.internet);
        } else {
            // The page request passes false, while the scroll listener passes true when it asks
            // for older pages; both use the current user id and 5.
            lastRefreshTime = System.currentTimeMillis();
            presenter.loadFeedbackPage(false, session.getUserId(), 5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload when the last refresh is more than ten minutes old
        if (presenter != null && Math.abs(System.currentTimeMillis() - lastRefreshTime) > 600000L) {
            onRefresh();
        }
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters: session and presenter must exist before initViews uses them, and
        // setAdapter must run before onRefresh fills the list.
        sessionStart = AnalyticsBundleBuilder.getInstance(mContext).getSessionStart();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(feedbackReceiver, new IntentFilter(FEEDBACK_ACTION));
        this.rootView = view;
        session = UserPreferences.getInstance(mContext);
        presenter = new FeedbackPresenter(this);
        presenter.fetchFilterData(false, 1);
        initViews();
        setAdapter();
        onRefresh();
    }

    @Override
    public void scrollToPosition(int position) {
        // Records the time so the scroll listener ignores the top edge briefly; an empty list is
        // not scrolled.
        lastScrollTime = System.currentTimeMillis();
        if (feedbacks.size() > 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Lets scrollOnLayoutChange keep the newest row in view when the list shrinks.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            scrollOnLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load older messages when scrolled to the top
                if (!presenter.loading) {
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position == 0 && totalPages > 1 && progressBar.getVisibility() == View.GONE) {
                        if (Math.abs(System.currentTimeMillis() - lastScrollTime) > 100) {
                            if (NetworkUtils.isNetworkAvailable(mContext)) {
                                presenter.loadFeedbackPage(true, session.getUserId(), 5);
                            } else {
                                MessageUtils.showSnackbarResource(root, R.string.internet);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setTotalPage(int totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    public int getItemCount() {
        // Counts the row views currently attached, minus one, not the list size; with 8 rows
        // attached it returns 7.
        return recyclerView.getChildCount() - 1;
    }

    @Override
    public String getRemarks() {
        // Name of the reply target or the chosen recipient, or "" when there is neither.
        if (selectedFeedback != null) {
            return selectedFeedback.createdBy;
        }
        return sendToUser != null ? sendToUser.name : "";
    }

    public void hideSelection(View view) {
        // Returns at once if the panel is already hidden, so the passed view's clickability is
        // left as it is.
        if (selectionLayout.getVisibility() == View.GONE) {
            return;
        }
        selectionLayout.animate().translationY(getResources().getDimensionPixelSize(R.dimen.size_50))
                .setDuration(300).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the slide ends, the labels go back to their defaults, so an earlier pick is
                // no longer shown.
                subjectView.setText(R.string.subject);
                userView.setText(R.string.sent_to);
                selectionLayout.setVisibility(View.GONE);
                if (view != null) {
                    view.setClickable(true);
                }
            }
        }).start();
    }

    @Override
    public void clearEmptyState() {
        // Resets the composer: panel, paper, recipient, text and reply mode. It leaves the
        // attachment alone, since clearInput handles that.
        hideSelection(null);
        selectedPaper = null;
        sendToUser = null;
        messageInput.setText("");
        selectedFeedback = null;
        userButton.setAlpha(1f);
        userButton.setClickable(true);
        replyLayout.setVisibility(View.GONE);
        // In thread mode with role id 5 the fixed sender is restored so the next send still has a
        // recipient.
        if (session.getRoleId() == 5 && getArguments() != null && getArguments().containsKey("id")) {
            sendToUser = senderUser;
        }
    }

    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(FEEDBACK_ACTION)) {
                // With a loaded list and a message extra, one message is appended; otherwise the
                // whole thread reloads through onRefresh, which only shows a snackbar when
                // offline.
                if (feedbacks.size() > 0 && intent.hasExtra("feedbackData")) {
                    FeedbackData feedbackData = intent.getParcelableExtra("feedbackData");
                    // Ignore messages sent by the current user
                    if (feedbackData.userId == session.getUserId()) {
                        return;
                    }
                    feedbacks.add(feedbackData);
                    adapter.notifyDataSetChanged();
                    // Posting defers the scroll until the adapter change has been laid out.
                    recyclerView.post(() -> scrollToLatest());
                } else {
                    onRefresh();
                }
            }
        }

        private void scrollToLatest() {
            recyclerView.scrollToPosition(feedbacks.size() - 1);
        }
    };
}
