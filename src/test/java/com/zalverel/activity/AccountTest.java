/*
 * Robolectric tests of account-level and app-wide flows: the login dialog, logout from the drawer,
 * settings that persist, push registration, screens opened from pushed intents, the demo-mode site
 * prompt and the rate-me prompt. They run against the site held by AppTestCase and use its helpers
 * startApp, next, nextIntent, drawerItem, waitFor and closedPort. Most steps click a dialog button
 * or a view and then either idle the main looper or poll with waitFor before asserting, because
 * the app's network work finishes asynchronously. State passes between steps through shared
 * preferences, the SQLite menu table and the registrations the site records.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ml.ButlerMO.R;
import com.zalverel.AppTestCase;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.push.Device;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * Polls until the latest dialog exists and is showing, then returns it cast to a framework
     * AlertDialog.
     */
    private static AlertDialog shownDialog() throws Exception {
        return (AlertDialog) waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /**
     * Idling after the click runs the handlers the click posted, so the next dialog or started
     * activity is there for the following assertion.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginRefusesAWrongPasswordAndKeepsTheSubscriberItLetsIn() throws Exception {
        MySharedPreferences preferences = new MySharedPreferences(app);
        // A null profile makes the splash open the login dialog.
        preferences.setSubscriptionProfile(null, null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AlertDialog login = shownDialog();

        // Each link starts an activity whose data is a URL from string resources, and
        // getNextStartedActivity consumes the intent, so each check sees only its own click.
        login.findViewById(R.id.btn_register).performClick();
        assertEquals(splash.getString(R.string.url_customer_about), shadowOf(splash).getNextStartedActivity().getDataString());
        login.findViewById(R.id.btn_forgetpassword).performClick();
        assertEquals(splash.getString(R.string.url_forget_password), shadowOf(splash).getNextStartedActivity().getDataString());
        EditText password = login.findViewById(R.id.login_password);
        // The label switches the password field between the visible and hidden password input
        // types, and a second click restores the hidden type.
        login.findViewById(R.id.login_show_password_label).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.login_show_password_label).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        ((EditText) login.findViewById(R.id.login_username)).setText("reader");
        password.setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused login keeps the dialog open, retitles it with error_try_again and stores no
        // username.
        waitFor(() -> splash.getString(R.string.error_try_again).equals(shadowOf(login).getTitle().toString()));
        assertTrue(login.isShowing());
        assertNull(preferences.getSubscriptionUsername());

        password.setText("letmein");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the accepted login moves the splash on to the home, and the username and password
        // are stored at that point.
        next(splash, HomepageActivity.class);
        assertEquals("reader", preferences.getSubscriptionUsername());
        assertEquals("letmein", preferences.getSubscriptionPassword());
    }

    @Test
    public void drawerLogoutForgetsTheSubscriberAndAsksAgain() throws Exception {
        startApp();
        // The drawer's Log out intent, given to a fresh splash, clears the stored username and
        // shows the login dialog again.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, drawerItem("Log out")).setup().get();
        assertNull(new MySharedPreferences(app).getSubscriptionUsername());
        assertTrue(shownDialog().findViewById(R.id.login_username) != null);
        // the kill switch's host can't be reached here, so it answers no
        assertFalse(splash.killFileExists());
    }

    @Test
    public void settingsShowAndKeepPushAndTheCommentProfile() throws Exception {
        startApp();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, drawerItem("Settings")).setup();
        SettingsActivity settings = controller.get();
        CompoundButton push = settings.findViewById(R.id.settings_push);
        // Push starts checked in the app's initial state.
        assertTrue(push.isChecked());
        push.setChecked(false);
        ((EditText) settings.findViewById(R.id.settings_name)).setText("Hana");
        ((EditText) settings.findViewById(R.id.settings_email)).setText("hana@example.org");
        // Pausing the controller saves the screen's values, and the assertions that follow read
        // them back from preferences.
        controller.pause();

        MySharedPreferences preferences = new MySharedPreferences(app);
        assertFalse(preferences.getPreferencesPush());
        assertEquals("Hana", preferences.getUserPreferences().getName());
        assertEquals("hana@example.org", preferences.getUserPreferences().getEmail());
        // A second settings screen built from scratch fills its fields from the stored values.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_push)).isChecked());
        assertEquals("Hana", ((EditText) again.findViewById(R.id.settings_name)).getText().toString());
    }

    @Test
    public void pushOnRegistersTheDeviceAtTheSiteAndPushOffDoesNot() throws Exception {
        // the app registered as it started; that one is let through first
        Thread.sleep(2000);
        // Resetting the site drops the registration made at app start, so the later checks see
        // only requests made in this test.
        site.reset();
        MySharedPreferences preferences = new MySharedPreferences(app);
        preferences.setPreferencesPush(false);
        Device.getInstance().register();
        // With push off, register() sends nothing, and the half-second wait gives any request time
        // to arrive before the empty check.
        Thread.sleep(500);
        assertTrue(site.getRegistrations().isEmpty());

        preferences.setPreferencesPush(true);
        Device.getInstance().register();
        // With push on, the registration arrives asynchronously and carries the app's API key and
        // a token from GoogleCloudMessaging.TOKENS.
        Map<String, String> registration = waitFor(() -> site.getRegistrations().isEmpty() ? null : site.getRegistrations().get(0));
        assertEquals(app.getString(R.string.zalverel_api_key), registration.get("api_key"));
        assertTrue(GoogleCloudMessaging.TOKENS.contains(registration.get("token")));
    }

    @Test
    public void pushedIdsOpenTheirPageOrPostAndAPushedUrlItsWebPage() throws Exception {
        // A pushed id of 10 makes the home open a PageActivity, while id 101 below opens an
        // ArticleActivity, so the home chooses the screen from the id.
        Intent pushedPage = new Intent(app, SplashScreenActivity.class)
                .putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true).putExtra(HomepageActivity.EXTRA_POST_ID, 10);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, pushedPage).setup().get();
        HomepageActivity home = next(splash, HomepageActivity.class);
        assertEquals(10, next(home, PageActivity.class).getIntent().getIntExtra(PageActivity.EXTRA_ID, 0));
        assertNothingMoreStarted(home);

        Intent pushedPost = new Intent(app, HomepageActivity.class)
                .putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true).putExtra(HomepageActivity.EXTRA_POST_ID, 101);
        home = Robolectric.buildActivity(HomepageActivity.class, pushedPost).setup().get();
        assertEquals(101, nextIntent(home).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        // also when the stored menu holds no category
        CategoryPage pagesOnly = new CategoryPage();
        // The stored menu is replaced by one that holds only page 10, and a pushed 101 must still
        // open an article.
        pagesOnly.getList_pages().add(new Page(new JSONObject("{\"id\":10,\"title\":\"About\"}")));
        CategoriesTable menu = new CategoriesTable(app);
        menu.open();
        menu.saveMenu(pagesOnly);
        menu.close();
        home = Robolectric.buildActivity(HomepageActivity.class, new Intent(app, HomepageActivity.class)
                .putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true).putExtra(HomepageActivity.EXTRA_POST_ID, 101)).setup().get();
        assertEquals(101, nextIntent(home).getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));

        // A pushed URL opens a WebActivity whose web view loads exactly that URL.
        String url = site.getRootUrl() + "/?page_id=12";
        Intent pushedUrl = new Intent(app, HomepageActivity.class)
                .putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true).putExtra(HomepageActivity.EXTRA_URL, url);
        home = Robolectric.buildActivity(HomepageActivity.class, pushedUrl).setup().get();
        assertEquals(url, shadowOf(((com.zalverel.tools.MLWebViewWithLoading) next(home, WebActivity.class)
                .findViewById(R.id.txt_descr_art)).getWebView()).getLastLoadedUrl());
        assertNothingMoreStarted(home);
    }

    /** While the home's first tab loads and rebuilds the screen, a push opens nothing again. */
    private static void assertNothingMoreStarted(HomepageActivity home) throws Exception {
        // Twenty rounds add up to two seconds of looper time and one second of real time, and each
        // round checks that no further activity was started.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void demoModeAsksForASiteWithThePluginAndRestartsOnIt() throws Exception {
        // Without an appetizer_url setting, the home is in demo mode and asks for a site URL.
        SettingsUtils.getSettingsPreference(app).edit().remove("appetizer_url").commit();
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();

        AlertDialog ask = shownDialog();
        assertEquals(home.getString(R.string.demo_mode), shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("");
        click(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog wrong = shownDialog();
        assertEquals(home.getString(R.string.demo_mode_wrong_url), shadowOf(wrong).getMessage().toString());
        click(wrong, DialogInterface.BUTTON_POSITIVE);

        ask = shownDialog();
        ((EditText) shadowOf(ask).getView()).setText("localhost:" + closedPort());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog noPlugin = shownDialog();
        assertEquals(home.getString(R.string.demo_mode_no_plugin), shadowOf(noPlugin).getMessage().toString());
        click(noPlugin, DialogInterface.BUTTON_POSITIVE);

        ask = shownDialog();
        ((EditText) shadowOf(ask).getView()).setText(site.getRootUrl());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        // The test site's root is accepted: the home starts the splash again, stores the root URL
        // and the derived plugin URL, and finishes itself.
        assertEquals(SplashScreenActivity.class.getName(), nextIntent(home).getComponent().getClassName());
        SharedPreferences settings = SettingsUtils.getSettingsPreference(app);
        assertEquals(site.getRootUrl(), settings.getString(SettingsUtils.ROOT_URL, null));
        assertEquals(site.getRootUrl() + "/wp-content/plugins/zalverel-mobile-app-plugin", settings.getString(SettingsUtils.PLUGIN_URL, null));
        assertTrue(home.isFinishing());
    }

    /** As if the app had been started this often, the first time some days ago. */
    private SharedPreferences launched(int launches, int daysAgo) {
        // The RateMeMaybe preferences hold the launch count and the first-launch time that the
        // prompt's checks read.
        SharedPreferences rate = app.getSharedPreferences("RateMeMaybe", 0);
        // Writing 24L makes the product a long, so large day counts cannot overflow int; 4 days
        // subtracts 345,600,000 ms from the current time.
        rate.edit().putInt("launches", launches).putLong("since", System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000).commit();
        return rate;
    }

    @Test
    public void rateMePromptWaitsForTheMinimumsAndNeverAsksAgainAfterNever() throws Exception {
        // At three launches over four days the first home shows no prompt, and the second home
        // built does.
        launched(3, 4);
        Robolectric.buildActivity(HomepageActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        AlertDialog prompt = shownDialog();
        assertEquals(home.getString(R.string.rate_me_title), shadowOf(prompt).getTitle().toString());
        // After Never, building another home shows no new dialog, so the latest dialog is still
        // the old prompt.
        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        Robolectric.buildActivity(HomepageActivity.class).setup();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateMeNotNowAsksAgainLaterAndRateOpensTheStorePage() throws Exception {
        SharedPreferences rate = launched(4, 4);
        Robolectric.buildActivity(HomepageActivity.class).setup();
        AlertDialog prompt = shownDialog();
        // Not now resets the launch count to 0, and eight launches at four days then bring no new
        // prompt.
        click(prompt, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rate.getInt("launches", -1));
        launched(8, 4);
        Robolectric.buildActivity(HomepageActivity.class).setup();
        assertEquals(prompt, ShadowDialog.getLatestDialog());

        // Nine launches at eight days bring a new prompt.
        launched(9, 8);
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        AlertDialog again = shownDialog();
        assertNotEquals(prompt, again);
        // Rate starts the store's market URL for this package and sets dont_show_again.
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), nextIntent(home).getDataString());
        assertTrue(rate.getBoolean("dont_show_again", false));
    }
}
