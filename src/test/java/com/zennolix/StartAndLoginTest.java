/*
 * Covers where the splash screen sends the app, what a successful login stores and shows, and how
 * login refuses bad input. startApp returns the intent the splash screen started, so the routing
 * tests only read its component. The login tests open Login with that intent and call signIn,
 * whose result is null when login is refused and otherwise is an intent that can open HomeScreen.
 * A refused login leaves the stored user id at 0.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.models.Category;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.almanac.updates.AlmanacUpdatesFragment;
import app.prefs.UserPreferences;

/** The start: splash routing, login against the server, and the home screen's menu. */
public class StartAndLoginTest extends AppTestBase {

    @Test
    public void splashOpensLoginWithoutStoredUser() {
        assertEquals(Login.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void splashOpensHomeForStoredUser() {
        UserPreferences prefs = UserPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.logoutIfForced();
        // A user id and role id in UserPreferences are enough for the splash screen to pick
        // HomeScreen over Login.
        prefs.setUserId(7);
        prefs.setRoleId(2);
        assertEquals(HomeScreen.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void staffLoginStoresUserAndShowsTheirMenus() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        UserPreferences prefs = home.userInfo;
        assertEquals(2, prefs.getRoleId());
        assertEquals("demo", prefs.getSchoolCode());
        assertTrue(prefs.getUserId() > 0);
        List<String> names = new ArrayList<>();
        for (Category category : home.getMenuItems())
            names.add(category.getName());
        List<String> expected = new ArrayList<>();
        // The staff user is the second entry in the first school's users. Each of its menu ids is
        // looked up in menu_names under the id's string form, so the expected names follow the
        // account's menu order.
        JSONObject staff = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(1);
        for (int i = 0; i < staff.getJSONArray("menus").length(); i++)
            expected.add(server.data().getJSONObject("menu_names").getString(staff.getJSONArray("menus").getInt(i) + ""));
        // These three fixed entries come after the account's own menus, in this order.
        expected.addAll(List.of("About Us", "Change Password", "Logout"));
        assertEquals(expected, names);
        // After login the container holds the updates feed, and the title is set to match.
        assertEquals("Updates", home.getTitle().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlmanacUpdatesFragment);
    }

    @Test
    public void schoolCodeIsStoredAsTheLoginSentIt() throws Exception {
        Login login = open(Login.class, startApp());
        // The code is typed as "Demo_" but stored as "demo", the form the login request carried.
        assertTrue(signIn(login, "Demo_", "staff", "staff123") != null);
        assertEquals("demo", login.userInfo.getSchoolCode());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        Login login = open(Login.class, startApp());
        assertNull(signIn(login, "demo", "staff", "wrong-password"));
        assertEquals("Invalid user name or password.", ShadowToast.getTextOfLatestToast());
        // User id 0 means nothing was stored, so the next start would still go to Login.
        assertEquals(0, login.userInfo.getUserId());
    }

    @Test
    public void emptySchoolCodeIsAskedFor() throws Exception {
        Login login = open(Login.class, startApp());
        assertNull(signIn(login, "", "staff", "staff123"));
        assertEquals(login.getString(R.string.please_enter_your_school_code), ShadowToast.getTextOfLatestToast());
        // An empty school code is caught before any request reaches the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void accountWithoutMenusIsRefused() throws Exception {
        Login login = open(Login.class, startApp());
        // The nomenu account has valid credentials but no menus, so the app refuses it and stores
        // no user.
        assertNull(signIn(login, "demo", "nomenu", "nomenu123"));
        assertEquals(login.getString(R.string.your_account_not_linked_with_menu), ShadowToast.getTextOfLatestToast());
        assertEquals(0, login.userInfo.getUserId());
    }
}
