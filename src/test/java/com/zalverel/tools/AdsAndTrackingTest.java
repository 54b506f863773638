/*
 * Checks ad placement and tracking as driven by the app's settings. The ad, Fabric and Crashlytics
 * classes expose static records (LOADED, SHOWN, KITS, EXCEPTIONS) that the assertions read.
 * Platform and unit ids reach the app either from the test site's configuration at start, or from
 * preferences written before CommonFunctions.insertAd and AdsController.showInterstial are called
 * directly. The tracking test resets the shared EventsTracker by reflection and reads
 * Robolectric's log for analytics hits and app events.
 */
package com.zalverel.tools;

import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.ml.ButlerMO.R;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.zalverel.AppTestCase;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.UnknownHostException;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsAndTrackingTest extends AppTestCase {

    /**
     * Taps the first row, waits for ArticleActivity, then runs pending main-looper tasks, so
     * whatever the article screen posted has run before the caller checks.
     */
    private void openFirstPost(HomepageActivity home) throws Exception {
        waitFor(() -> currentList(home).getChildCount() > 0);
        currentList(home).getChildAt(0).performClick();
        next(home, ArticleActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteAdPlatformPlacesItsBannerAndShowsItsInterstitialAtTheInterval() throws Exception {
        site.setConfig("advertising_platform", "admob");
        site.setConfig("android_banner_unit_id", "banner-unit");
        site.setConfig("android_interstitial_unit_id", "interstitial-unit");
        site.setConfig("android_interstitial_interval", 2);
        HomepageActivity home = startApp();
        ViewGroup top = home.findViewById(R.id.top_ad);
        assertTrue(top.getChildAt(0) instanceof AdView);
        assertTrue(AdView.LOADED.contains("banner-unit"));

        // SHOWN is static, so the count starts from its current size; with an interval of 2, two
        // opened posts give exactly one more show.
        int shown = InterstitialAd.SHOWN.size();
        openFirstPost(home);
        openFirstPost(home);
        assertEquals(shown + 1, InterstitialAd.SHOWN.size());
    }

    @Test
    public void otherAdPlatformsUseTheirOwnBannersAndInterstitials() throws Exception {
        HomepageActivity home = startApp();
        RelativeLayout target = home.findViewById(R.id.bottom_ad);
        // The preferences change after start, and calling insertAd again re-places the banner in
        // the same target for each platform.
        SettingsUtils.getSettingsPreference(app).edit().putString("android_banner_unit_id", "banner-unit")
                .putString("android_interstitial_unit_id", "interstitial-unit").putInt("android_interstitial_interval", 1)
                .putString("advertising_platform", "gdfp").commit();
        CommonFunctions.insertAd(home, home, target, home.getWindowManager());
        assertTrue(target.getChildAt(0) instanceof PublisherAdView);
        int shown = PublisherInterstitialAd.SHOWN.size();
        AdsController.showInterstial(home, true);
        waitFor(() -> PublisherInterstitialAd.SHOWN.size() == shown + 1);
        assertTrue(AdsController.gGDFSInter != null);

        SettingsUtils.getSettingsPreference(app).edit().putString("advertising_platform", "mopub").commit();
        CommonFunctions.insertAd(home, home, target, home.getWindowManager());
        assertTrue(target.getChildAt(0) instanceof MoPubView);
        AdsController.showInterstial(home, true);
        waitFor(() -> MoPubInterstitial.SHOWN.contains("interstitial-unit"));

        // With an empty banner unit id, insertAd leaves the target without a child.
        SettingsUtils.getSettingsPreference(app).edit().putString("android_banner_unit_id", "").commit();
        CommonFunctions.insertAd(home, home, target, home.getWindowManager());
        assertEquals(0, target.getChildCount());
    }

    @Test
    public void openingAPostReachesAnalyticsAndFacebookOnlyOnceTheSiteGivesTheirIds() throws Exception {
        // sharedTracker is static, so it is set to a fresh EventsTracker before and after the
        // test, keeping its state from reaching other tests.
        Field shared = EventsTracker.class.getDeclaredField("sharedTracker");
        shared.setAccessible(true);
        shared.set(null, new EventsTracker());
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        try {
            HomepageActivity home = startApp();
            assertTrue(Fabric.KITS.stream().anyMatch(kit -> kit instanceof Crashlytics));
            assertTrue(Crashlytics.EXCEPTIONS.stream().anyMatch(e -> e instanceof UnknownHostException));
            openFirstPost(home);
            // Without a tracking id from the site, opening a post delivers no analytics hit.
            assertFalse(logged("GAv4", "Hit delivery requested"));

            site.setConfig("google-tracking-id", "UA-1000-1");
            site.setConfig("facebook_appid", "1000000000001");
            // getSettings fetches the site configuration again, so the new ids apply without
            // restarting the app.
            CommonFunctions.getSettings(app);
            openFirstPost(home);
            waitFor(() -> logged("GAv4", "Hit delivery requested") && logged(null, "Created app event"));
        } finally {
            shared.set(null, new EventsTracker());
        }
    }

    private static boolean logged(String tag, String text) {
        // A null tag matches any tag, and the text matches as a substring of the message.
        return ShadowLog.getLogs().stream().anyMatch(log -> (tag == null || tag.equals(log.tag)) && log.msg.contains(text));
    }
}
