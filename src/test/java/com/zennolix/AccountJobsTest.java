/*
 * Drives each account task end to end under Robolectric against the test server. Every test starts
 * from the launch screen and logs in. It then taps the menu entry, dialog or button a user would
 * and checks which activity starts, which requests the server saw and what userInfo keeps. Several
 * tests first edit the server's seeded data or settings to force a refusal, an update code or an
 * inactive app. Two helpers share the declaration and session-change steps.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.homescreen.t.MenuPresenterImpl;
import com.zennolix.activities.login.Login;
import com.zennolix.activities.updation.UpdateActivity;
import com.zennolix.activities.webview.UDTWebview;
import com.zennolix.models.Category;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.declaration.ui.DeclarationDialog;
import app.ui.base.ContentUpdateFragment;

/** The account jobs around Login and HomeScreen, each reached from the app's start. */
public class AccountJobsTest extends AppTestBase {

    /**
     * Signs in as a user who gets the declaration dialog instead of a started screen, then fills
     * its name and address without accepting.
     */
    private DeclarationDialog declarationAfterLogin(Login login) throws Exception {
        assertNull(signIn(login, "demo", "newstaff", "newstaff123"));
        DeclarationDialog dialog = (DeclarationDialog) login.getSupportFragmentManager().findFragmentByTag("DeclarationDialog");
        assertNotNull(dialog);
        // The fields are looked up in the dialog window's decor view, because the dialog's views
        // are not part of the login screen.
        View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.name)).setText("New Staff");
        ((EditText) view.findViewById(R.id.address)).setText("1 School Road");
        return dialog;
    }

    @Test
    public void acceptedDeclarationFinishesLogin() throws Exception {
        Login login = open(Login.class, startApp());
        DeclarationDialog dialog = declarationAfterLogin(login);
        dialog.getDialog().findViewById(R.id.tvAccept).performClick();
        // Accepting calls the server asynchronously, so the test waits until a next activity is
        // queued.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests().contains("POST v1/login/saveDeclaration"));
        // After saving, this user is no longer marked as needing the declaration.
        assertFalse(login.userInfo.isDeclaration(login.userInfo.getUserId()));
    }

    @Test
    public void declarationRefusedByServerShowsMessageAndStays() throws Exception {
        Login login = open(Login.class, startApp());
        DeclarationDialog dialog = declarationAfterLogin(login);
        // This seeded user is removed from the first school after login but before accepting, so
        // the accept call gets the message checked below.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").remove(5);
        dialog.getDialog().findViewById(R.id.tvAccept).performClick();
        // The error comes in a platform AlertDialog, not the androidx one, so the wait checks for
        // that class.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("User not found.", message.getText().toString());
        // The declaration dialog stays added and no screen opens.
        assertTrue(dialog.isAdded());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsUserNameAndReturnsWithFieldsFilled() throws Exception {
        Login login = open(Login.class, startApp());
        ((TextView) login.findViewById(R.id.schoolCode)).setText("demo");
        ((TextView) login.findViewById(R.id.email)).setText("staff");
        // Switches the login screen to the forgot-password view; submitting there sends the user
        // name typed on the login view.
        login.findViewById(R.id.tvForgotPassword).performClick();
        login.findViewById(R.id.fpSubmit).performClick();
        // The toast shows that the server's reply was handled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(server.requests().contains("POST users/forgotPassword"));
        // Back from the forgot-password view returns the switcher to the login view instead of
        // closing the screen, and the school code and user name typed earlier are still filled.
        login.onBackPressed();
        assertEquals(R.id.rlLogin, ((android.widget.ViewSwitcher) login.findViewById(R.id.mViewSwitcher)).getCurrentView().getId());
        assertEquals("staff", ((TextView) login.findViewById(R.id.email)).getText().toString());
        assertEquals("demo", ((TextView) login.findViewById(R.id.schoolCode)).getText().toString());
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // 1000 is the logout entry; the user id drops to 0 only when the server accepts it.
        home.selectMenu(1000);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, home.userInfo.getUserId());
    }

    @Test
    public void refusedLogoutKeepsUserLoggedIn() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // Removing this seeded user makes the server refuse the logout.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").remove(1);
        home.selectMenu(1000);
        waitFor(() -> server.requests().contains("POST users/logout"));
        // The menu list becoming clickable again marks the end of the logout attempt.
        waitFor(() -> home.findViewById(R.id.menuList).isClickable());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.userInfo.getUserId() > 0);
    }

    @Test
    public void changedPasswordIsNeededAtNextLogin() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // 1001 opens the change-password dialog.
        home.selectMenu(1001);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newPassword)).setText("fresh-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait covers the server call started by the positive button.
        waitFor(() -> !dialog.isShowing());
        Login login = open(Login.class, startApp());
        // A fresh start and login show the server stored the new password: the old one no longer
        // starts a screen, and the new one does.
        assertNull(signIn(login, "demo", "staff", "staff123"));
        assertNotNull(signIn(login, "demo", "staff", "fresh-pass"));
    }

    @Test
    public void tooShortPasswordIsNotSent() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        home.selectMenu(1001);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newPassword)).setText("ab");
        // The length check runs before any request: the dialog stays open and nothing is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(server.requests().contains("POST users/change_password"));
    }

    @Test
    public void aboutUsOpensTheSchoolPage() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // 1002 opens the in-app web view with the school's page address as the url extra; its
        // title is checked once that screen opens.
        home.selectMenu(1002);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UDTWebview.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://demo.school-portal.example/about-us.html", intent.getStringExtra("url"));
        UDTWebview page = open(UDTWebview.class, intent);
        assertEquals("About Us", ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    }

    /**
     * Opens the session picker and taps every row whose text starts with the given name. It then
     * returns the intent of the screen that the change restarts.
     */
    private Intent changeSessionTo(HomeScreen home, String name) throws Exception {
        home.findViewById(R.id.tvSession).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().startsWith(name))
                shadowOf(list).performItemClick(i);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void staffSessionChangeStoresNewClassesAndRestartsHome() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        String before = home.userInfo.getSpecification();
        Intent restart = changeSessionTo(home, "2023-2024");
        assertEquals(HomeScreen.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the old home screen is not left below the new one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(1, home.userInfo.getSessionId());
        // The stored specification changes with the session, which shows the new session's data
        // was saved.
        assertFalse(before.equals(home.userInfo.getSpecification()));
    }

    @Test
    public void ceoSessionChangeStoresSchoolList() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        // The school list is emptied first, so the check below passes only if the session change
        // wrote the list again.
        home.userInfo.setSchoolList("[]");
        changeSessionTo(home, "2023-2024");
        assertEquals(1, home.userInfo.getSessionId());
        assertEquals("demo", new JSONArray(home.userInfo.getSchoolList()).getJSONObject(0).getString("school_code"));
    }

    @Test
    public void updateCode101OffersLogout() throws Exception {
        server.setUpdateCode(101);
        loginToHome("staff", "staff123");
        // The check runs when the app comes to the foreground: here, its next start.
        setStatic(BaseActivity.class, "isStart", true);
        HomeScreen home = open(HomeScreen.class, startApp());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent update = shadowOf(home).getNextStartedActivity();
        // Code 101 leads to an update screen whose only action is logout. Cancel is hidden, and
        // done is labelled logout; tapping it clears the user and opens Login.
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        UpdateActivity screen = open(UpdateActivity.class, update);
        TextView done = screen.findViewById(R.id.tvDone);
        assertEquals(screen.getString(R.string.logout), done.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvCancel).getVisibility());
        done.performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, screen.userInfo.getUserId());
    }

    @Test
    public void updateCode111CanBeCancelled() throws Exception {
        server.setUpdateCode(111);
        loginToHome("staff", "staff123");
        // The check runs when the app comes to the foreground: here, its next start.
        setStatic(BaseActivity.class, "isStart", true);
        HomeScreen home = open(HomeScreen.class, startApp());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent update = shadowOf(home).getNextStartedActivity();
        UpdateActivity screen = open(UpdateActivity.class, update);
        // Code 111 shows cancel, and cancelling only finishes the update screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCancel).getVisibility());
        screen.findViewById(R.id.tvCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inactiveAppShowsServerMessageInsteadOfContent() throws Exception {
        server.setAppActive("demo", false);
        HomeScreen home = loginToHome("staff", "staff123");
        // The app-active flag turns false only after the server's reply is handled, so the test
        // waits for it before opening a menu.
        waitFor(() -> !home.userInfo.isAppActive());
        home.selectMenu(9);
        // An always-true condition just runs the looper until no server call is in flight.
        waitFor(() -> true);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.container);
        TextView message = fragment.getView().findViewById(R.id.tvNoRecord);
        // The server's message for an inactive app is shown in place of the menu's content.
        assertEquals("The app is on hold for your account. Please contact the school office.", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void uploadLimitComesFromServer() throws Exception {
        // Starting from 1 makes the wait below pass only once login has replaced the limit with
        // the server's value, 10 * 1024 * 1024 = 10485760 bytes.
        BaseActivity.FILE_MAX_SIZE = 1;
        loginToHome("staff", "staff123");
        waitFor(() -> BaseActivity.FILE_MAX_SIZE == 10 * 1024 * 1024);
    }

    @Test
    public void menuIdsWithoutScreenAreDroppedOrShowContentUpdate() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // Stores three menu entries, 21, 99 and 9, then reopens the home screen so that it builds
        // its categories from them.
        home.userInfo.setMenus(new JSONArray().put(new JSONObject().put("id", 21).put("name", "Old"))
                .put(new JSONObject().put("id", 99).put("name", "Unknown"))
                .put(new JSONObject().put("id", 9).put("name", "Gallery")).toString());
        HomeScreen again = open(HomeScreen.class, new Intent());
        // Only one of the three entries becomes a category.
        assertEquals(1, again.getAllCategories().size());
        Category old = new Category();
        old.id = 37;
        // The presenter maps id 37 to a ContentUpdateFragment.
        assertTrue(new MenuPresenterImpl(again).getFragment(old) instanceof ContentUpdateFragment);
    }
}
