package com.zalverel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ml.ButlerMO.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowApp.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", site.getRootUrl()).commit();
        new MySharedPreferences(app).setSubscriptionProfile("reader", "letmein");
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
