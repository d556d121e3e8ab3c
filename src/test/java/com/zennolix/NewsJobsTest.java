/*
 * Exercises the notice board and newsletter list screens from login: loading rows, composing a
 * notice through template and recipient pickers, sending it through the posting service, showing
 * the create button by role, and paging. The helper loadedList waits for an exact row count and
 * lays the list out. titles reads the visible rows. dialogAfter follows a chain of dialogs by
 * waiting until a dialog other than the given one is the latest. Tests edit the server's school
 * data in place, either before login so the first fetch sees the change, or mid-test to change how
 * later requests are answered.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.networkOperations.PostingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.fragments.newsletter.ViewHandlerFragment;

/** Newsletters (menu 23) and the notice board (menu 28), from the app's start. */
public class NewsJobsTest extends AppTestBase {

    /**
     * Waits for the adapter to hold exactly the given number of rows, then lays the list out so
     * that the child views exist and can be read.
     */
    private static RecyclerView loadedList(ViewHandlerFragment screen, int rows) throws Exception {
        RecyclerView list = screen.getView().findViewById(R.id.updates);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return laidOut(list);
    }

    /**
     * Only children that are laid out are read, so the result reflects the visible rows and not
     * necessarily the whole adapter.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }

    /**
     * Compares the latest dialog by identity with the one already on screen. Once a different
     * dialog has been shown, that one is returned.
     */
    private static AlertDialog dialogAfter(AlertDialog shown) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void staffSendsANoticeToChosenStudentsAndSeesItListed() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ViewHandlerFragment screen = openMenu(home, 28, ViewHandlerFragment.class);
        assertEquals(List.of("Class photo"), titles(loadedList(screen, 1)));
        assertEquals("Class 1-A", text(screen.getView(), R.id.tvFilter));

        // The create icon opens the composer as an AlertDialog, which then serves as the parent
        // for the picker dialogs that follow.
        screen.getView().findViewById(R.id.ivCreate).performClick();
        AlertDialog composer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) composer.findViewById(R.id.etSubject)).setText("Meeting");
        composer.findViewById(R.id.tvTemplate).performClick();
        AlertDialog templates = dialogAfter(composer);
        // Choosing the template at list position 1 fills the composer's notice field with that
        // template's text.
        shadowOf(templates.getListView()).performItemClick(1);
        assertEquals("Dear parents, please meet the class teacher on Saturday at 10 AM.", text(composer.getWindow().getDecorView(), R.id.etNotice));
        composer.findViewById(R.id.tvSentTo).performClick();
        AlertDialog people = dialogAfter(templates);
        assertEquals(3, people.getListView().getCount());      // "Send to all students", Diya, Kabir
        // Position 2 selects the second student. Idling after the positive button lets the
        // composer write the chosen name into tvSentTo.
        shadowOf(people.getListView()).performItemClick(2);
        people.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kabir Singh", text(composer.getWindow().getDecorView(), R.id.tvSentTo));
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Sending hands the notice to PostingService. The test runs the service synchronously with
        // handleIntent, after which the list reloads with the new notice on top.
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(PostingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(PostingService.class, service).create().handleIntent();
        assertEquals(List.of("Meeting", "Class photo"), titles(loadedList(screen, 2)));
        JSONArray news = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("news");
        // The sent notice is read as the last entry of the school's news array. The test checks
        // its class section, its notice_for value and its single recipient id.
        JSONObject sent = news.getJSONObject(news.length() - 1);
        assertEquals(11, sent.getInt("class_section_id"));
        assertEquals(6, sent.getInt("notice_for"));
        assertEquals("[503]", sent.getJSONArray("sent_to_user_ids").toString());
    }

    @Test
    public void refusedTemplatesAndRecipientsShowTheErrorInsteadOfWaiting() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ViewHandlerFragment screen = openMenu(home, 28, ViewHandlerFragment.class);
        loadedList(screen, 1);
        // The school removes the staff account while the composer is open.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").remove(1);
        screen.getView().findViewById(R.id.ivCreate).performClick();
        AlertDialog composer = (AlertDialog) ShadowDialog.getLatestDialog();
        composer.findViewById(R.id.tvTemplate).performClick();
        waitFor(() -> home.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts keeps the second wait from being met by the first toast.
        ShadowToast.reset();
        composer.findViewById(R.id.tvSentTo).performClick();
        waitFor(() -> home.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        // The composer is still the latest dialog, which shows that neither picker opened.
        assertEquals(composer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void parentReadsOnlyTheNoticesMeantForTheChild() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        ViewHandlerFragment screen = openMenu(home, 28, ViewHandlerFragment.class);
        assertEquals(List.of("Project work", "Library books", "Winter uniform"), titles(loadedList(screen, 3)));
        assertEquals(View.GONE, screen.getView().findViewById(R.id.ivCreate).getVisibility());
    }

    @Test
    public void newsletterMenuListsNewslettersAndItsComposerHasNoRecipients() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ViewHandlerFragment screen = openMenu(home, 23, ViewHandlerFragment.class);
        assertEquals(List.of("December newsletter"), titles(loadedList(screen, 1)));
        screen.getView().findViewById(R.id.ivCreate).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tvSentTo).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderNotices() throws Exception {
        JSONArray news = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("news");
        // Adds 20 notices dated 2024-11-01 to 2024-11-20, which with the one existing notice makes
        // 21. The first page shows 15. Scrolling past its last row loads the other 6, and "Notice
        // 1", the oldest, ends at position 20.
        for (int i = 1; i <= 20; i++)
            news.put(new JSONObject().put("id", 100 + i).put("session_id", 2).put("type_id", 1).put("class_section_id", 11)
                    .put("sender_id", 2).put("notice_for", 6).put("send_to", 1).put("sent_to_user_ids", new JSONArray())
                    .put("title", "Notice " + i).put("description", "Text " + i)
                    .put("created_date", String.format("2024-11-%02d 08:00:00", i)).put("media", new JSONArray()));
        HomeScreen home = loginToHome("staff", "staff123");
        ViewHandlerFragment screen = openMenu(home, 28, ViewHandlerFragment.class);
        RecyclerView list = loadedList(screen, 15);
        // Scrolling to the last loaded row and then 50 pixels further moves the list past its end,
        // which is what triggers the next page.
        list.scrollToPosition(14);
        list.scrollBy(0, 50);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("Notice 1", text(laidOut(list).getLayoutManager().findViewByPosition(20), R.id.title));
    }
}
