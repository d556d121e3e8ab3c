/*
 * Main activity that hosts the side menu and one fragment at a time. MenuPresenterImpl is built in
 * onCreate and works with it through the MenuView callbacks: setGUI wires the drawer and the
 * session and child or school pickers, showMenu binds menuItems to the list, and onMenuReady opens
 * the first screen. selectMenu either runs an action item (logout, password change, about page) or
 * swaps the category's fragment into the container. onActivityResult passes results on to that
 * fragment, and onDestroy tells the presenter.
 */
package com.zennolix.activities.homescreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.t.MenuPresenter;
import com.zennolix.activities.homescreen.t.MenuPresenterImpl;
import com.zennolix.activities.homescreen.t.MenuView;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.activities.webview.UDTWebview;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.Category;
import com.zennolix.models.School;
import com.zennolix.models.School2;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen. The side menu holds the categories MenuPresenterImpl builds; a tap puts the
 * category's fragment into the container and its name in the action bar. The first item (or the
 * one a notification names by its "type") opens at start.
 */
public class HomeScreen extends BaseActivity implements MenuView {

    /**
     * Every category the presenter knows, used to check a notification's type; menuItems holds the
     * rows shown in the drawer, and selectMenu only opens ids found there.
     */
    private final ArrayList<Category> allCategories = new ArrayList<>();
    private final ArrayList<Category> menuItems = new ArrayList<>();
    private MenuPresenter presenter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView menuList;
    private View loader;
    /**
     * Id of the screen shown, -1 until one opens; showFabs reads it.
     */
    private int selectedMenuId = -1;
    public int isPost;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        drawerLayout = findViewById(R.id.drawerLayout);
        menuList = findViewById(R.id.menuList);
        loader = findViewById(R.id.homeLoader);
        presenter = new MenuPresenterImpl(this);
        // If building the presenter already finished the activity, the two requests below are
        // skipped.
        if (isFinishing())
            return;
        // The fee lock and the upload limit are fetched once per start of the home screen.
        ApiRequest.checkFeePayment(this);
        ApiRequest.getFileUploadLimit(this, userInfo);
    }

    @Override
    public HomeScreen getActivity() {
        return this;
    }

    @Override
    public void setGUI() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toggle ties the drawer to the action bar's home icon; syncState matches the icon to
        // the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_menu, R.string.close_menu);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        ((TextView) findViewById(R.id.tvUserName)).setText(userInfo.getName());
        findViewById(R.id.tvSession).setOnClickListener(v -> showSessions(v));
        showChoice();
        menuList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            // position indexes menuItems, the list the adapter shows.
            selectMenu(menuItems.get(position).id);
        });
    }

    @Override
    public void showMenu() {
        // Each row reuses the stock one-line layout and adds the category's icon at its start.
        menuList.setAdapter(new ArrayAdapter<Category>(this, android.R.layout.simple_list_item_1, menuItems) {
            @Override
            public View getView(int position, @Nullable View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Category category = getItem(position);
                row.setText(category.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(category.getIcon(), 0, 0, 0);
                // 24 is passed as pixels, so the gap between icon and text varies with screen
                // density.
                row.setCompoundDrawablePadding(24);
                return row;
            }
        });
    }

    /**
     * Call after the presenter changes menuItems; the adapter holds that same list.
     */
    @Override
    public void refreshMenu() {
        ((ArrayAdapter<?>) menuList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void hideLoading() {
        loader.setVisibility(View.GONE);
    }

    /**
     * hideProgress and hideLoading both hide the same loader.
     */
    @Override
    public void hideProgress() {
        loader.setVisibility(View.GONE);
    }

    /**
     * Opens the menu a notification names, else the first one, once the presenter is built.
     */
    @Override
    public void onMenuReady() {
        // Posting queues the selection to run after the current call returns, rather than inside
        // the presenter's callback.
        menuList.post(this::openFirstMenu);
    }

    private void openFirstMenu() {
        if (isFinishing() || menuItems.isEmpty())
            return;
        // Without a "type" extra the first item's id is the default; an id that no category in
        // allCategories has falls back to the first menu item.
        int menuId = getIntent().getIntExtra("type", menuItems.get(0).id);
        for (Category category : allCategories)
            if (category.id == menuId) {
                selectMenu(menuId);
                return;
            }
        selectMenu(menuItems.get(0).id);
    }

    @Override
    public void selectMenu(int menuId) {
        // The last item with a matching id wins; an id not in menuItems is ignored.
        Category category = null;
        for (Category item : menuItems)
            if (item.id == menuId)
                category = item;
        if (category == null)
            return;
        // Ids 1000 to 1002 are actions, not screens: they leave selectedMenuId, the title and the
        // fragment as they were.
        if (menuId == 1000) {
            logout(menuList);
            return;
        }
        if (menuId == 1001) {
            showChangePassword();
            return;
        }
        if (menuId == 1002) {
            startActivity(new Intent(this, UDTWebview.class).putExtra("url", userInfo.getAboutUsUrl()).putExtra("about", true));
            return;
        }
        selectedMenuId = menuId;
        setTitle(category.getName());
        showFabs();
        Fragment fragment = presenter.getFragment(category);
        // commitAllowingStateLoss lets the swap run even after the activity's state is saved, at
        // the cost of the swap being lost if the activity is then recreated from that state.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void logout(View logout) {
        presenter.logout(logout);
    }

    @Override
    public void onLogout() {
        appLogout();
    }

    @Override
    public ArrayList<Category> getAllCategories() {
        return allCategories;
    }

    @Override
    public ArrayList<Category> getMenuItems() {
        return menuItems;
    }

    /**
     * The attendance screens of roles 4 and 100 use the two action buttons; every other screen
     * hides them.
     */
    private void showFabs() {
        int role = userInfo.getRoleId();
        // Example: role 4 on menu 2 shows only the first button, role 100 on menu 2 shows both,
        // and any other menu hides both.
        boolean attendance = selectedMenuId == 2 && (role == 4 || role == 100);
        findViewById(R.id.fbFab1).setVisibility(attendance ? View.VISIBLE : View.GONE);
        findViewById(R.id.fbFab2).setVisibility(attendance && role == 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides both buttons whatever the screen; showFabs brings them back by the rule above, as
     * onRestart does.
     */
    public void closeFabMenu() {
        findViewById(R.id.fbFab1).setVisibility(View.GONE);
        findViewById(R.id.fbFab2).setVisibility(View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        showFabs();
    }

    /**
     * Shows or hides the whole action bar; does nothing when there is none.
     */
    public void setAppBarExpanded(boolean expanded) {
        if (getSupportActionBar() == null)
            return;
        if (expanded)
            getSupportActionBar().show();
        else
            getSupportActionBar().hide();
    }

    public void setIsPost(int isPost) {
        this.isPost = isPost;
    }

    /**
     * Shows one image full screen in the image viewer.
     */
    public void showFullImage(String url, String name, boolean allowSharing) {
        ArrayList<HashMap<String, String>> gallery = new ArrayList<>();
        HashMap<String, String> image = new HashMap<>();
        image.put("image_name", url);
        image.put("title", name);
        image.put("is_download", "0");
        image.put("media_type", "1");
        gallery.add(image);
        Bundle bundle = new Bundle();
        bundle.putSerializable("gallery", gallery);
        // The viewer gets a one-entry gallery opened at position 0, with is_download set to "0".
        startActivity(new Intent(this, ShowImages.class).putExtra("position", 0).putExtra("allow_sharing", allowSharing).putExtras(bundle));
    }

    /**
     * Lists the sessions stored at login; picking another one changes the session.
     */
    private void showSessions(View progressView) {
        ArrayList<School2> sessions = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        try {
            // Sessions are stored as a JSON array of objects with id and name; a parse error
            // leaves only the entries read before it.
            JSONArray array = new JSONArray(userInfo.getSessions());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                School2 session = new School2();
                session.id = object.getInt("id");
                sessions.add(session);
                // The current session is marked with a check mark after its name.
                names.add(object.optString("name") + (session.id == userInfo.getSessionId() ? " \u2713" : ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this).setTitle(R.string.change_session)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // Picking the current session does nothing; any other is handed to the
                    // presenter together with the loader view.
                    if (sessions.get(which).id != userInfo.getSessionId())
                        presenter.changeSession(sessions.get(which), loader);
                })
                .show();
    }

    /**
     * With more than one child (or, for the CEO, more than one school) the drawer shows the
     * current one; a tap lists them, and picking another one rebuilds the home screen for it.
     */
    private void showChoice() {
        // Role 100 chooses among schools, every other role among the children in
        // StudentRepository.
        boolean ceo = userInfo.getRoleId() == 100;
        StudentRepository students = StudentRepository.getInstance(userInfo);
        ArrayList<String> names = new ArrayList<>();
        if (ceo)
            for (School school : SchoolRepository.getInstance(userInfo).getSchools())
                names.add(school.name);
        else
            for (int i = 0; i < students.getStudentCount(); i++)
                names.add(students.getStudent(i).getName());
        // With fewer than two choices the label is left as the layout has it and no picker is
        // offered.
        if (names.size() < 2)
            return;
        int current = userInfo.getSelectedIndex();
        TextView choice = findViewById(R.id.tvChoice);
        // The label is set before the check mark is appended, so only the picker rows carry it.
        choice.setText(names.get(current));
        choice.setVisibility(View.VISIBLE);
        for (int i = 0; i < names.size(); i++)
            names.set(i, names.get(i) + (i == current ? " \u2713" : ""));
        choice.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(ceo ? R.string.select_school : R.string.select_student)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    if (which == current)
                        return;
                    // The CEO's choice is stored in the preferences, a child's in
                    // StudentRepository.
                    if (ceo)
                        userInfo.setSelectedIndex(which);
                    else
                        students.setCurrentIndex(which);
                    // The new task replaces the whole back stack, so every screen is rebuilt for
                    // the new child or school.
                    startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                })
                .show());
    }

    /**
     * Asks for the new password; the server stores it for the next login.
     */
    private void showChangePassword() {
        View form = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        TextView password = form.findViewById(R.id.newPassword);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.change_password)
                .setView(form)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The listener is replaced after show() so a rejected password keeps the dialog open; the
        // default button would close it on any tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Example: "ab" is rejected and "abc" is accepted; the text is not trimmed, so spaces
            // count.
            String value = password.getText().toString();
            // The same rule as the login form.
            if (value.length() <= 2) {
                password.setError(getString(R.string.please_enter_atleast_3_character_password));
                return;
            }
            loader.setVisibility(View.VISIBLE);
            ApiRequest.changePassword(this, userInfo.getSchoolCode(), value, userInfo.getUsername(), (success, result) -> {
                loader.setVisibility(View.GONE);
                try {
                    JSONObject response = new JSONObject((String) result);
                    MessageUtils.showToastMessage(this, response.optString("message"));
                    if (response.getBoolean("success")) {
                        // The stored password is updated only after the server confirms, so a
                        // failed change leaves both the dialog and the saved value as they were.
                        userInfo.setPassword(value);
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or lacks success shows the network error and keeps
                    // the dialog open.
                    MessageUtils.showToastMessage(this, getString(R.string.internet_error));
                }
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home icon by opening or closing the drawer; other items fall
        // through.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the fragment now in the container, whichever screen started
        // the request.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroy();
    }
}
