/*
 * Drives the app once from its splash screen to the home screen under Robolectric with native
 * graphics, logging in through the login dialog, then prints what the home screen shows and draws
 * its window into a PNG. The stored subscription is cleared first so that the splash asks for a
 * login, and the plugin_url extra points the app at the test site. After the login the code waits
 * until the home list shows titles, lets images load, and idles the main looper before it reads
 * the toolbar, the tabs, the list and the drawer menu.
 */
package com.zalverel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.ml.ButlerMO.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not part of the test run): the app from its launcher against the site
 * stand-in, logged in through its dialog; prints the home screen and saves it as
 * target/start-home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppTestCase {

    @Test
    public void start() throws Exception {
        // With no stored subscription profile, the splash shows the login dialog instead of going
        // straight on.
        new MySharedPreferences(app).setSubscriptionProfile(null, null);
        Intent launch = new Intent(app, SplashScreenActivity.class).putExtra("plugin_url", site.getRootUrl());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The dialog that setup() put up is taken as the latest one, and the cast expects a
        // framework AlertDialog.
        android.app.AlertDialog login = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText("reader");
        ((EditText) login.findViewById(R.id.login_password)).setText("letmein");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        HomepageActivity home = next(splash, HomepageActivity.class);
        // waitFor polls until the list shows at least one post title, which means the home has
        // loaded its first page.
        waitFor(() -> !texts(home, R.id.txt_title_art).isEmpty());

        // time for the list's images to come
        Thread.sleep(3000);
        // The sleep gives background image loads real time to finish, and idleFor then runs the
        // main-looper tasks queued within the next second of Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Site: " + site.getRootUrl());
        System.out.println("Toolbar: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        StringBuilder tabNames = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Only the selected tab is bracketed, so tabs A and B with B selected print " A [B]".
            tabNames.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println("Tabs:" + tabNames);
        RecyclerView list = currentList(home);
        System.out.println("Posts listed: " + list.getAdapter().getItemCount() + ", on screen " + titles(list));
        // The drawer's items are read from the static Utils.menu, and this happens only after the
        // home has been built.
        Menu drawer = Utils.menu;
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append("\n  ").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer:" + items);

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and at the configured xhdpi density
        // each dp is two pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even when compress throws, and the target directory
        // must already exist because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/start-home.png");
    }
}
