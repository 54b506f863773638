package com.zalverel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.Utils;
import com.zalverel.tools.ZalverelDownloadManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import site.SiteStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as it joins itself, against the site stand-in: one site per JVM, since the app
 * builds its posts client once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static SiteStandIn site;
    protected BaseApplication app;

    @Before
    public void setUpApp() throws Exception {
        if (site == null) {
            site = SiteStandIn.start(0);
        }
        site.reset();
        // the app's download helper keeps the download service of the app it first saw
        Field downloads = ZalverelDownloadManager.class.getDeclaredField("g_instance");
        downloads.setAccessible(true);
        downloads.set(null, null);
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowApp.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", site.getRootUrl()).commit();
        new MySharedPreferences(app).setSubscriptionProfile("reader", "letmein");
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
        return null;
    }

    /** The intent the activity started next, once it has started one. */
    protected static Intent nextIntent(Activity from) throws Exception {
        return waitFor(() -> shadowOf(from).getNextStartedActivity());
    }

    /** The activity that the given one starts next, set up as the system would. */
    protected static <A extends Activity> A next(Activity from, Class<A> type) throws Exception {
        Intent intent = nextIntent(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher activity and waits until the home screen lists posts. */
    protected HomepageActivity startApp() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);
        waitFor(() -> !texts(home, R.id.txt_title_art).isEmpty());
        return home;
    }

    /** The texts of the shown views with this id, in layout order. */
    protected static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    /** The list of the tab on screen. */
    protected static RecyclerView currentList(HomepageActivity home) {
        ViewPager pager = home.findViewById(R.id.homepage_pager);
        // the pager scrolls as it is drawn, which happens here only when asked
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                for (int j = 0; j < page.getChildCount(); j++) {
                    if (page.getChildAt(j) instanceof RecyclerView) {
                        return (RecyclerView) page.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    /** The titles the list shows, as far as it is laid out. */
    protected static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_title_art)).getText().toString());
        }
        return titles;
    }

    /** The intent of the drawer item with this title. */
    protected static Intent drawerItem(String title) {
        for (int i = 0; i < Utils.menu.size(); i++) {
            if (Utils.menu.getItem(i).getTitle().toString().equals(title)) {
                return Utils.menu.getItem(i).getIntent();
            }
        }
        fail("no drawer item " + title);
        return null;
    }

    /** A loopback port nothing listens on, so the site can't be reached. */
    protected static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Whether the app sees a network; the site stays reachable. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
