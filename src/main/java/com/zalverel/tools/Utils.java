package com.zalverel.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.PostsTable;

import java.io.File;

public class Utils {

    /** The drawer's menu as last built. */
    public static Menu menu;

    /** Forgets what was kept of the site: posts, menu, pages and when the settings were fetched. */
    public static void cleanCache() {
        BaseApplication app = BaseApplication.getInstance();
        PostsTable posts = new PostsTable(app);
        posts.open();
        posts.clearTable();
        posts.close();
        CategoriesTable menuTable = new CategoriesTable(app);
        menuTable.open();
        menuTable.clearMenu();
        menuTable.close();
        File[] files = app.getCacheDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("page_")) {
                files[i].delete();
            }
        }
        SettingsUtils.getSettingsPreference(app).edit().remove("settings_update_time").commit();
    }

    /** Starts the app again from the splash screen with nothing kept. */
    public static void cleanCacheAndRestartApp(Activity activity) {
        cleanCache();
        Intent intent = new Intent(activity.getApplicationContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The last part of the URL's path, e.g. "a.zip" for "http://host/files/a.zip?x=1". */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : url;
    }
}
