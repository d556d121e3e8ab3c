/*
 * Drives the feedback screens end to end under Robolectric. Each test logs in as staff, teacher or
 * parent through the inherited loginToHome and opens menu entry 22. It then clicks views, chooses
 * items from bottom-sheet dialogs and reads the rows back. The test server held in the base
 * class's server field records each request and keeps every message the app saves, and assertions
 * on a send read the last entry of the first school's feedback array. The photo tests chain the
 * camera result, the editor activity and the chat attachment through receiveResult. The push tests
 * call the messaging service directly and inspect the notification manager's shadow.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.zennolix.activities.feedback.FeedbackFragment;
import com.zennolix.activities.feedback.FeedbackFragment2;
import com.zennolix.activities.feedback.ReplyFeedback;
import com.zennolix.activities.feedback.SelectParent;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.image_editing.EditPhotoActivity;
import com.zennolix.models.ChatUser;
import com.zennolix.notification.UDTFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The feedback jobs (users list, pick a parent, chat, photo editor, push messages), each reached from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackJobsTest extends AppTestBase {

    // ---- helpers ----

    private JSONArray messages() throws Exception {
        // Returns the live JSON array that the server appends to when a message is saved, so
        // reading it again after a send sees the new entry.
        return server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("feedback");
    }

    /**
     * Calls messages() twice. On an empty array the index is -1 and getJSONObject throws, so call
     * this only after at least one message is stored.
     */
    private JSONObject lastMessage() throws Exception {
        return messages().getJSONObject(messages().length() - 1);
    }

    /** Staff's feedback users list, once its rows are on screen. */
    private FeedbackFragment usersList(HomeScreen home, int rows) throws Exception {
        // Menu entry 22 gives staff and teachers a FeedbackFragment here, while parentChat casts
        // the same entry to FeedbackFragment2 for parents. The cast only holds for the role the
        // caller logged in as.
        FeedbackFragment list = (FeedbackFragment) openMenu(home, 22, Fragment.class);
        RecyclerView users = list.getView().findViewById(R.id.updates);
        // Both conditions are needed. The stopped refresh spinner marks the load as done, and the
        // exact child count keeps rows from being read before the RecyclerView has laid them out.
        // Any other count leaves the wait unsatisfied.
        waitFor(() -> !((SwipeRefreshLayout) list.getView().findViewById(R.id.swiperefersh)).isRefreshing()
                && users.getChildCount() == rows);
        return list;
    }

    /** The parent's chat for the first child, once its messages are on screen. */
    private FeedbackFragment2 parentChat(HomeScreen home, int rows) throws Exception {
        FeedbackFragment2 chat = (FeedbackFragment2) openMenu(home, 22, Fragment.class);
        RecyclerView list = chat.getView().findViewById(R.id.mRecyclerView);
        // Checks both the fragment's feedbacks list and the on-screen child count, because the
        // data can be in place before the RecyclerView has created its rows.
        waitFor(() -> chat.feedbacks.size() == rows && list.getChildCount() == rows);
        return chat;
    }

    /**
     * Matches items by their toString text in the most recent dialog's list. It clicks through
     * performItemClick with a view from the adapter, so the app's item listener runs as it would
     * on a tap. A name that is not offered fails the test at once.
     */
    private static void pickFromSheet(String name) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(name + " not offered");
    }

    /**
     * Only fills the message box; the message is sent only when ivSend is clicked.
     */
    private static void type(FeedbackFragment2 chat, String message) {
        ((EditText) chat.getView().findViewById(R.id.edtMsg)).setText(message);
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * the given class, or null if there is none. It is used below to reach the EditText in the
     * text dialog's window.
     */
    private static View findView(View parent, Class<?> type) {
        if (type.isInstance(parent))
            return parent;
        if (parent instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                View found = findView(((ViewGroup) parent).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    // ---- feedback users list ----

    @Test
    public void staffAnswersParentFromTheListWhichThenShowsItRead() throws Exception {
        // Logs in as staff, so the single conversation is listed under a class-section filter.
        HomeScreen home = loginToHome("staff", "staff123");
        FeedbackFragment list = usersList(home, 1);
        RecyclerView users = list.getView().findViewById(R.id.updates);
        // Unread: the name is followed by the dot.
        assertEquals("Meena Sharma     ", text(users.getChildAt(0), R.id.tvName));
        // The student line joins the student's name, class and section with " - ".
        assertEquals("Diya Sharma - Class 1 - A", text(users.getChildAt(0), R.id.tvStudent));
        // Staff load ClassSections.json for the filter; the teacher test below asserts that this
        // request is absent.
        assertTrue(server.requests().contains("GET ClassSections.json"));
        users.getChildAt(0).performClick();
        // The row starts ReplyFeedback for a result from the home activity. The saved open.intent
        // is reused at the end, because receiveResult finds the pending request by that intent.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ReplyFeedback.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(2225, open.requestCode);

        // The conversation activity hosts the same FeedbackFragment2 in flFragmentHost that
        // parents reach from the menu.
        ReplyFeedback conversation = open(ReplyFeedback.class, open.intent);
        FeedbackFragment2 chat = (FeedbackFragment2) conversation.getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        RecyclerView rows = chat.getView().findViewById(R.id.mRecyclerView);
        waitFor(() -> rows.getChildCount() == 1);
        // In the staff view the sender line puts the student's name on a second line, after
        // "Student Name: ".
        assertEquals("Meena Sharma\nStudent Name: Diya Sharma", text(rows.getChildAt(0), R.id.tvCreatedBy));
        assertEquals("Meena Sharma", text(chat.getView(), R.id.tvUser));
        type(chat, "Noted, thank you.");
        chat.getView().findViewById(R.id.ivSend).performClick();
        // Two entries means the existing message plus the staff reply. The stored reply is then
        // checked for its sender, recipient and section ids. The recipient, 4, is the parent's
        // account, the same id the parent's own messages carry in later tests.
        waitFor(() -> chat.feedbacks.size() == 2);
        assertEquals(2, lastMessage().getInt("user_id"));
        assertEquals(4, lastMessage().getInt("sent_to_user_id"));
        assertEquals(11, lastMessage().getInt("class_section_id"));

        // Passes the conversation's own result code back to home, which makes the list load again.
        // The wait therefore counts two feedbackUsers requests: the first from opening the list,
        // the second from this reload.
        shadowOf(home).receiveResult(open.intent, shadowOf(conversation).getResultCode(), null);
        waitFor(() -> server.requests().stream().filter(r -> r.equals("GET feedback/feedbackUsers")).count() == 2);
        // After the reload the name has no trailing spaces, so the unread marker is gone while the
        // student line is unchanged.
        waitFor(() -> users.getChildCount() == 1 && text(users.getChildAt(0), R.id.tvName).equals("Meena Sharma"));
        assertEquals("Diya Sharma - Class 1 - A", text(users.getChildAt(0), R.id.tvStudent));
    }

    @Test
    public void classFilterShowsOnlyThatSectionsConversations() throws Exception {
        // Only staff get the class filter used in this test.
        HomeScreen home = loginToHome("staff", "staff123");
        FeedbackFragment list = usersList(home, 1);
        // tvFilter opens the section sheet. Choosing another section makes a second feedbackUsers
        // request, and the empty view appears because that section holds no conversations.
        list.getView().findViewById(R.id.tvFilter).performClick();
        pickFromSheet("Class 1 - B");
        waitFor(() -> server.requests().stream().filter(r -> r.equals("GET feedback/feedbackUsers")).count() == 2);
        waitFor(() -> list.getView().findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        assertEquals("Class 1 - B", text(list.getView(), R.id.tvFilter));
        assertEquals(0, ((RecyclerView) list.getView().findViewById(R.id.updates)).getChildCount());
    }

    @Test
    public void teacherListUsesOwnSectionsAndShowsReadConversation() throws Exception {
        // Teachers use the same menu entry and list fragment as staff.
        HomeScreen home = loginToHome("teacher", "teacher123");
        FeedbackFragment list = usersList(home, 1);
        View row = ((RecyclerView) list.getView().findViewById(R.id.updates)).getChildAt(0);
        assertEquals("Meena Sharma", text(row, R.id.tvName));
        assertEquals("Aarav Sharma - Class 2 - A", text(row, R.id.tvStudent));
        // No ClassSections.json request is made for a teacher; the list still shows a student from
        // the teacher's section.
        assertFalse(server.requests().contains("GET ClassSections.json"));
    }

    // ---- pick a parent ----

    @Test
    public void staffPicksParentOfSectionBySearch() throws Exception {
        // Staff create a new conversation from the list's ivCreate button.
        HomeScreen home = loginToHome("staff", "staff123");
        FeedbackFragment list = usersList(home, 1);
        // ivCreate starts SelectParent for a result. Only its type extra, 5, is checked here.
        list.getView().findViewById(R.id.ivCreate).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(5, pick.intent.getIntExtra("type", 0));

        SelectParent select = open(SelectParent.class, pick.intent);
        RecyclerView parents = select.findViewById(R.id.updates);
        waitFor(() -> parents.getChildCount() == 1);
        // The picker starts out filtered to a section, shown in its own tvFilter.
        assertEquals("Class 1 - A", ((TextView) select.findViewById(R.id.tvFilter)).getText().toString());
        EditText search = select.findViewById(R.id.edtSearch);
        // The search narrows the list as the text changes. "Kab" matches no one here, while "di"
        // brings the row back even though it only appears, capitalised, in the student's name. The
        // search therefore also covers student names and ignores case.
        search.setText("Kab");
        waitFor(() -> parents.getChildCount() == 0);
        search.setText("di");
        waitFor(() -> parents.getChildCount() == 1);
        View row = parents.getChildAt(0);
        assertEquals("Meena Sharma", text(row, R.id.tvName));
        assertEquals("Diya Sharma", text(row, R.id.tvStudent));

        // Tapping the row starts ReplyFeedback directly, not for a result, with a serialized
        // ChatUser that carries the parent's user id and the section id.
        row.performClick();
        Intent reply = shadowOf(select).getNextStartedActivity();
        assertEquals(ReplyFeedback.class.getName(), reply.getComponent().getClassName());
        assertEquals(4, ((ChatUser) reply.getSerializableExtra("ChatUser")).userId);
        assertEquals(11, ((ChatUser) reply.getSerializableExtra("ChatUser")).classSectionId);
    }

    // ---- feedback chat ----

    @Test
    public void parentReadsChildConversationAndWritesToPickedTeacher() throws Exception {
        // As a parent, menu 22 opens the chat for the first child.
        HomeScreen home = loginToHome("parent", "parent123");
        // The chat opens with two messages: the parent's own, labelled "You" with its paper and
        // recipient, and the teacher's answer.
        FeedbackFragment2 chat = parentChat(home, 2);
        RecyclerView list = chat.getView().findViewById(R.id.mRecyclerView);
        assertEquals("You", text(list.getChildAt(0), R.id.tvCreatedBy));
        assertEquals("Paper: Mathematics, Send To: Sunil Mehta", text(list.getChildAt(0), R.id.tvPaper));
        assertEquals("Sunil Mehta", text(list.getChildAt(1), R.id.tvCreatedBy));
        assertEquals("Sure, we will revise fractions in Thursday's class.", text(list.getChildAt(1), R.id.description));

        // tvUser opens the teacher sheet. The wait covers the dialog not being shown at the moment
        // of the click.
        chat.getView().findViewById(R.id.tvUser).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pickFromSheet("Sunil Mehta");
        assertEquals("Sunil Mehta", text(chat.getView(), R.id.tvUser));
        // tvSubject opens the paper sheet. The paper picked here becomes paper_id on the saved
        // message and appears in the new row's paper line.
        chat.getView().findViewById(R.id.tvSubject).performClick();
        pickFromSheet("Hindi");
        type(chat, "Thank you, he is doing better now.");
        chat.getView().findViewById(R.id.ivSend).performClick();
        // A third entry means the message was saved. Unlike the refused case below, the input is
        // then empty.
        waitFor(() -> chat.feedbacks.size() == 3);

        assertEquals("", text(chat.getView(), R.id.edtMsg));
        // User 4 is the parent's account and 3 is the picked teacher, the same id the teacher's
        // push message carries further down.
        JSONObject sent = lastMessage();
        assertEquals(4, sent.getInt("user_id"));
        assertEquals(3, sent.getInt("sent_to_user_id"));
        assertEquals(13, sent.getInt("class_section_id"));
        assertEquals(4, sent.getInt("paper_id"));
        assertEquals("Thank you, he is doing better now.", sent.getString("msg"));
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("You", text(list.getChildAt(2), R.id.tvCreatedBy));
        assertEquals("Paper: Hindi, Send To: Sunil Mehta", text(list.getChildAt(2), R.id.tvPaper));
    }

    @Test
    public void teacherPickerSearchesByNameOrRole() throws Exception {
        // Uses the same teacher sheet as the send test, but only its filtering.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        chat.getView().findViewById(R.id.tvUser).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView teachers = picker.findViewById(R.id.mBottomList);
        EditText search = picker.findViewById(R.id.search);
        // Setting the search text filters the sheet's adapter without any waiting, so the counts
        // are read straight away. "class" matches one entry although no teacher name in these
        // tests contains it, so the role text is searched too; "x" matches nothing.
        search.setText("class");
        assertEquals(1, teachers.getAdapter().getCount());
        search.setText("x");
        assertEquals(0, teachers.getAdapter().getCount());
        search.setText("sun");
        assertEquals("Sunil Mehta", teachers.getAdapter().getItem(0).toString());
    }

    @Test
    public void replyGoesToTheSenderWithoutPicking() throws Exception {
        // Here the recipient comes from the message being answered, not from the sheet.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        RecyclerView list = chat.getView().findViewById(R.id.mRecyclerView);
        // ivReply on the teacher's message opens the reply bar with that sender. The send then
        // goes to user 3 without any pick, and the bar is hidden again afterwards.
        list.getChildAt(1).findViewById(R.id.ivReply).performClick();
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.rlReply).getVisibility());
        assertEquals("Sunil Mehta", text(chat.getView().findViewById(R.id.rlReply), R.id.tvCreatedBy));
        type(chat, "See you on Thursday.");
        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor(() -> chat.feedbacks.size() == 3);
        assertEquals(3, lastMessage().getInt("sent_to_user_id"));
        assertEquals(View.GONE, chat.getView().findViewById(R.id.rlReply).getVisibility());
    }

    @Test
    public void messageWithoutRecipientIsNotSent() throws Exception {
        // Nothing is picked before sending in this test.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        type(chat, "Hello");
        // Without a recipient the send must do nothing. Idling the main looper runs any posted
        // work before the test checks that no saveFeedbackV2 request went out and the text was
        // kept.
        chat.getView().findViewById(R.id.ivSend).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(server.requests().contains("POST feedback/saveFeedbackV2"));
        assertEquals("Hello", text(chat.getView(), R.id.edtMsg));
    }

    @Test
    public void refusedMessageStaysInTheInput() throws Exception {
        // A recipient is picked, but the server side is changed so that the save fails.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        chat.getView().findViewById(R.id.tvUser).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pickFromSheet("Sunil Mehta");
        // The teacher leaves the school before the message goes out.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").remove(2);
        // The index 2 entry was just removed from the school's users, so the server refuses the
        // save.
        type(chat, "Are you there?");
        // The stored count is taken before sending so the test can show that nothing was added.
        int stored = messages().length();
        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor(() -> server.requests().contains("POST feedback/saveFeedbackV2"));
        // The wait treats llSend being back at full opacity as the end of the send attempt. Only
        // after that are the list, the input and the store checked.
        waitFor(() -> chat.getView().findViewById(R.id.llSend).getAlpha() == 1f);
        assertEquals(2, chat.feedbacks.size());
        assertEquals("Are you there?", text(chat.getView(), R.id.edtMsg));
        assertEquals(stored, messages().length());
    }

    // ---- photo editor ----

    /** A photo taken with the camera from the parent's chat; returns the editor's starting intent. */
    private ShadowActivity.IntentForResult takePhotoInChat(HomeScreen home) throws Exception {
        // Both storage permissions are granted first, so the attach flow's permission check passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ivAttach is found inside the home container, that is in the chat fragment. Item 0 of the
        // options dialog starts the camera for request code 1101.
        home.findViewById(R.id.container).findViewById(R.id.ivAttach).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(options.getListView().getAdapter().getView(0, null, options.getListView()), 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1101, camera.requestCode);

        // A real 64x48 blue JPEG is written to the cache directory so that the editor has a file
        // to decode. Returning its file Uri as the camera result makes home start
        // EditPhotoActivity with that Uri as data.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditPhotoActivity.class.getName(), edit.intent.getComponent().getClassName());
        return edit;
    }

    @Test
    public void cameraPhotoIsEditedAndAttached() throws Exception {
        // The chat must be open before the photo is taken, since ivAttach is inside it.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        ShadowActivity.IntentForResult edit = takePhotoInChat(home);

        EditPhotoActivity editor = open(EditPhotoActivity.class, edit.intent);
        // The loaded photo appears as the drawable of the PhotoEditorView's source ImageView.
        assertNotNull(((android.widget.ImageView) ((ja.burhanrashid52.photoeditor.PhotoEditorView) editor.findViewById(R.id.photoEditorView)).getSource()).getDrawable());
        // imgText opens a DialogFragment tagged TextEditorDialog. The looper is idled so the
        // fragment transaction commits before the tag lookup, and idled again after the positive
        // button so the text is applied.
        editor.findViewById(R.id.imgText).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment textDialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("TextEditorDialog");
        ((EditText) findView(textDialog.getDialog().getWindow().getDecorView(), EditText.class)).setText("Homework");
        ((AlertDialog) textDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Write permission is granted before saving. Save finishes the activity, and the wait lets
        // the file write complete.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.imgSave).performClick();
        waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // An edited save returns NO_EDIT false and a new, non-empty file whose path differs from
        // the camera file.
        assertFalse(result.getBooleanExtra("NO_EDIT", false));
        File edited = new File(result.getData().getPath());
        assertTrue(edited.length() > 0);
        assertFalse(edited.getAbsolutePath().equals(edit.intent.getData().getPath()));

        // Giving the editor's result to home attaches the edited file to the chat, which shows
        // llFile and the file's name in tvFile.
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.llFile).getVisibility());
        assertEquals(edited.getName(), text(chat.getView(), R.id.tvFile));
    }

    @Test
    public void photoSavedWithoutEditsIsHandedBackUnchanged() throws Exception {
        // The chat is opened only so that ivAttach is on screen.
        HomeScreen home = loginToHome("parent", "parent123");
        parentChat(home, 2);
        ShadowActivity.IntentForResult edit = takePhotoInChat(home);
        EditPhotoActivity editor = open(EditPhotoActivity.class, edit.intent);
        // With no edits, save finishes at once, so no wait is needed. It hands back the camera Uri
        // unchanged, with NO_EDIT set to true.
        editor.findViewById(R.id.imgSave).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("NO_EDIT", false));
        assertEquals(edit.intent.getData(), shadowOf(editor).getResultIntent().getData());
    }

    /** A camera photo attached in the parent's chat to a message for the teacher; returns the editor's starting intent. */
    private ShadowActivity.IntentForResult photoForTeacher(HomeScreen home, FeedbackFragment2 chat) throws Exception {
        // Skips the editor and hands back the camera file itself as the edited copy.
        ShadowActivity.IntentForResult edit = takePhotoInChat(home);
        // The editor hands back an edited copy.
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(edit.intent.getData()));
        // A recipient is also picked, because sends without one are dropped.
        chat.getView().findViewById(R.id.tvUser).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pickFromSheet("Sunil Mehta");
        return edit;
    }

    @Test
    public void photoMessageIsUploadedToS3AndSentWithItsAddress() throws Exception {
        // Sends a message whose attachment must be uploaded before the message is saved.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        ShadowActivity.IntentForResult edit = photoForTeacher(home, chat);
        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor(() -> chat.feedbacks.size() == 3);

        // The object key is the fixed folder, then "IMG_4_", then digits, then ".jpg". The digits
        // are not pinned because they vary between runs.
        String key = server.s3().keys().get(0);
        assertTrue(key, key.matches("demo/eFeedback/Images/IMG_4_\\d+\\.jpg"));
        // The stored object's length equals the file's size, so the photo was uploaded whole.
        assertEquals(new File(edit.intent.getData().getPath()).length(), server.s3().get(key).length);
        // The saved message's media entry carries the object's address under the local server's
        // port, the file name and m_type 1.
        JSONObject media = lastMessage().getJSONArray("media").getJSONObject(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/udteschool/" + key, media.getString("file_path"));
        assertEquals(new File(edit.intent.getData().getPath()).getName(), media.getString("media_name"));
        assertEquals(1, media.getInt("m_type"));
        // After a successful send the attachment bar is hidden again.
        assertEquals(View.GONE, chat.getView().findViewById(R.id.llFile).getVisibility());
    }

    // ---- push messages ----

    private static void push(String... keyValues) {
        // Builds a data message from alternating key and value arguments; an odd count throws on
        // the last key. The message is handed straight to a freshly set-up service instance.
        RemoteMessage.Builder message = new RemoteMessage.Builder("eschool@fcm");
        for (int i = 0; i < keyValues.length; i += 2)
            message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(UDTFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    /**
     * The application's notification service, cast so its shadow can list posted notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void photoWhoseUploadWasDeniedGoesOutOnTheNextSend() throws Exception {
        // Covers a send whose upload is refused once.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        ShadowActivity.IntentForResult edit = photoForTeacher(home, chat);
        // With deniedPuts set to 1, the first send is expected to end with the failure snackbar.
        // The second send must then upload the same file in full and save the message.
        server.s3().deniedPuts = 1;
        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor(() -> "Sending failed please try again.".equals(snackbarText(home)));

        chat.getView().findViewById(R.id.ivSend).performClick();
        waitFor(() -> chat.feedbacks.size() == 3);
        assertEquals(new File(edit.intent.getData().getPath()).length(), server.s3().get(server.s3().keys().get(0)).length);
    }

    @Test
    public void feedbackPushAddsTheMessageToTheOpenChat() throws Exception {
        // The push arrives while the parent's chat is open.
        HomeScreen home = loginToHome("parent", "parent123");
        FeedbackFragment2 chat = parentChat(home, 2);
        // The feedback entry travels as a JSON string under feedbackData with type "22", the same
        // number as the chat's menu entry. The open chat appends it as a third row with its
        // message text.
        JSONObject feedback = new JSONObject().put("user_id", 3).put("msg", "Test on Monday.").put("feedback_id", 40)
                .put("role", "Class Teacher").put("role_id", 4).put("created_by", "Sunil Mehta")
                .put("feedback_created_date", "2024-07-03 10:00:00").put("f_created_date", "03 Jul, 2024 10:00 AM")
                .put("media", new JSONArray());
        push("type", "22", "title", "Feedback", "sub_title", "Sunil Mehta wrote", "feedbackData", feedback.toString());
        waitFor(() -> chat.feedbacks.size() == 3);
        RecyclerView list = chat.getView().findViewById(R.id.mRecyclerView);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Test on Monday.", text(list.getChildAt(2), R.id.description));
    }

    @Test
    public void otherPushShowsNotificationOpeningHome() throws Exception {
        // Logging in first means the push is handled for a staff user.
        loginToHome("staff", "staff123");
        // A type 5 push posts notification 1000 with the push's title. Its content intent reopens
        // HomeScreen with the type as an int extra and activity_id as a string.
        push("type", "5", "title", "Homework", "sub_title", "New homework for Class 1 - A", "activity_id", "77");
        Notification notification = shadowOf(notifications()).getNotification(1000);
        assertEquals("Homework", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("type", 0));
        assertEquals("77", open.getStringExtra("activity_id"));
    }

    @Test
    public void teacherGetsNoNotificationForType3() throws Exception {
        // The same kind of push as above, but received by a teacher.
        loginToHome("teacher", "teacher123");
        // For a teacher a type 3 push posts nothing, so the shadow's notification count stays at
        // zero.
        push("type", "3", "title", "Attendance", "sub_title", "Marked");
        assertEquals(0, shadowOf(notifications()).size());
    }
}
