package com.zennolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.SplashScreen;
import com.zennolix.activities.feedback.FeedbackPresenter;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.networkOperations.ApiClient;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.almanac.db.AlmanacDatabase;
import app.core.util.S3Helper;
import app.prefs.UserPreferences;
import schoolserver.SchoolServer;

/**
 * Runs the app under Robolectric against the school server's stand-in, started on a free port of
 * this machine and named to the app through the system property school.api.url.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = new SchoolServer().start();
        System.setProperty("school.api.url", server.baseUrlPattern());
        System.setProperty("school.s3.url", "http://127.0.0.1:" + server.port());
        // The app keeps these per process; each test starts as a fresh install.
        setStatic(UserPreferences.class, "myPrefs", null);
        setStatic(AlmanacDatabase.class, "instance", null);
        setStatic(S3Helper.class, "s3Client", null);
        setStatic(S3Helper.class, "transferUtility", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(BaseActivity.class, "isStart", true);
        setStatic(BaseActivity.class, "isBackground", true);
        setStatic(BaseActivity.class, "isLoading", false);
        SchoolRepository.clear();
        StudentRepository.clear();
        ClassSectionRepository.clear();
        TimeSlotRepository.clear();
        FeedbackPresenter.teachers.clear();
        FeedbackPresenter.papers.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds and no call to the server is still in flight
     * (server replies arrive on OkHttp's threads and are posted to the main looper).
     */
    protected static void waitFor(BooleanSupplier condition) throws Exception {
        Field field = ApiClient.class.getDeclaredField("sharedClient");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            OkHttpClient client = (OkHttpClient) field.get(null);
            if (condition.getAsBoolean() && (client == null || client.dispatcher().runningCallsCount() == 0)) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Opens the launcher screen, lets its delay pass and returns the screen it starts. */
    protected static Intent startApp() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the credentials into Login and presses sign in; returns the started activity's intent, if any. */
    protected static Intent signIn(Login login, String schoolCode, String user, String password) throws Exception {
        ((TextView) login.findViewById(R.id.schoolCode)).setText(schoolCode);
        ((TextView) login.findViewById(R.id.email)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        View loader = login.findViewById(R.id.loader);
        waitFor(() -> loader.getVisibility() != View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Taps a menu of the home screen and returns its screen once it is in the container. */
    protected static <T extends Fragment> T openMenu(HomeScreen home, int menuId, Class<T> type) throws Exception {
        home.selectMenu(menuId);
        waitFor(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.container)));
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The shown page of this type among a tabbed screen's child fragments, or null. */
    protected static <T extends Fragment> T page(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return type.cast(f);
        return null;
    }

    /** Taps a drawer line, picks an item of the list it shows and opens the home screen it restarts. */
    protected static HomeScreen pick(HomeScreen home, int lineId, int item) throws Exception {
        home.findViewById(lineId).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return open(HomeScreen.class, shadowOf(home).getNextStartedActivity());
    }

    /** The first list in a view tree, such as the one a dialog or popup shows. */
    protected static ListView firstListView(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstListView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar the screen shows, or null. */
    protected static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Lays a list out at a large size, so it creates a row for every item. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Logs in through the app's start, as a user does, and opens the home screen. */
    protected HomeScreen loginToHome(String user, String password) throws Exception {
        Login login = open(Login.class, startApp());
        Intent home = signIn(login, "demo", user, password);
        HomeScreen screen = open(HomeScreen.class, home);
        // The home screen's own first calls end before a test changes the server's data.
        waitFor(() -> true);
        return screen;
    }
}
