/*
 * Launches the app from its start screen and can sign in as a seeded user and open a menu. It then
 * prints the landing screen's class, title and shown texts and writes a PNG of its window. The
 * start.user and start.menu system properties steer the run. The password is looked up in the test
 * server's seeded data, so only the first school's users can sign in.
 */
package com.zennolix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the school server's stand-in runs, the launcher screen opens, its
 * delay passes, and the run prints the screen it lands on and saves target/screenshots/start.png.
 * -Dstart.user=NAME logs in as a seeded user; -Dstart.menu=ID then opens that menu.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent next = startApp();
        Activity screen = open(Login.class, next);
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            JSONArray users = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users");
            String password = "";
            // The last seeded user with this name wins. An unknown name leaves the password empty,
            // so the sign-in starts no screen and the run reports Login.
            for (int i = 0; i < users.length(); i++) {
                JSONObject seeded = users.getJSONObject(i);
                if (seeded.getString("user_name").equals(user))
                    password = seeded.getString("password");
            }
            Intent home = signIn((Login) screen, "demo", user, password);
            if (home != null) {
                String menu = System.getProperty("start.menu", "");
                if (!menu.isEmpty())
                    home.putExtra("type", Integer.parseInt(menu));
                screen = open(HomeScreen.class, home);
                // Without a menu to open, the side menu is shown.
                if (menu.isEmpty())
                    ((DrawerLayout) screen.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
                // Drains pending work, pauses half a second so background threads can finish, then
                // drains again before capturing.
                waitFor(() -> true);
                Thread.sleep(500);
                waitFor(() -> true);
            }
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Landed on " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Visible texts:" + texts);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is filled white first, so transparent parts of the window come out white in
        // the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        File out = new File("target/screenshots/start.png");
        // Creates the screenshots directory if needed; each run overwrites the same file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false for a hidden view or one under a hidden parent, so whole hidden
        // subtrees are skipped.
        if (!view.isShown())
            return;
        // Texts are added depth first in child order, each on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
