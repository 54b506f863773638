/*
 * Shows interstitial ads at a configured rate, picking the ad SDK from the "advertising_platform"
 * preference. showInterstial advances a shared counter and acts only when the counter is a
 * multiple of "android_interstitial_interval". In that case it either builds and loads a fresh
 * MoPub or publisher ("gdfp") interstitial, or reloads the cached AdMob instance from
 * getInterstitalAdInstance. Each path shows its ad from the load callback, so the ad appears once
 * loading finishes, after showInterstial has already returned. The static fields keep the current
 * ads and the counter across calls and activities.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AdsController
{
    /**
     * Current MoPub ad. It is replaced on every MoPub cycle and set back to null when the user
     * dismisses it.
     */
    public static MoPubInterstitial gMopubInter = null;
    public static PublisherInterstitialAd gGDFSInter = null;
    /**
     * AdMob ad created once and then reused. Its listener shows it each time a load completes.
     */
    public static InterstitialAd interstitalAdInstance = null;
    /**
     * Static, so all activities share one count. Only calls with increase set move it.
     */
    private static int insterstialCounter = 0;
    
    /**
     * Built only while the field is null, from the application context and the unit id preference
     * read at that moment. Later calls reuse this object and listener even if the preference
     * changes.
     */
    public static InterstitialAd getInterstitalAdInstance(Activity activity){
    	if(interstitalAdInstance == null) {
	        String adUnitId = SettingsUtils.getSettingsPreference(activity).getString("android_interstitial_unit_id", "");
	        InterstitialAd instance = new InterstitialAd(activity.getApplicationContext());
	        instance.setAdUnitId(adUnitId);
	        interstitalAdInstance = instance;
	        
	        interstitalAdInstance.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	            	// Any exception from show is reported to Crashlytics and swallowed, so the ad
	            	// callback cannot crash the app.
	            	try {
	            		interstitalAdInstance.show();
	            	} catch (Exception e) {
	            		Crashlytics.logException(e);
						e.printStackTrace();
	            	}
	            }
	        });
    	}
    	return interstitalAdInstance;
    }
    public static void showInterstial(final Activity activity, boolean increase) {
        if (increase) {
            insterstialCounter++;
        }
        SharedPreferences preferences = SettingsUtils.getSettingsPreference(activity);
        int interstialsInterval = preferences.getInt("android_interstitial_interval", 0);
        // An interval of 0 turns ads off and also keeps the modulo from dividing by zero. Example:
        // with interval 3, ads load at counts 3, 6, 9. Because the counter starts at 0, a first
        // call with increase false also qualifies.
        if(interstialsInterval != 0 && (insterstialCounter % interstialsInterval) == 0) {
	        String advertising_platform = preferences.getString("advertising_platform", "");
	        if (advertising_platform.equals("mopub") || advertising_platform.equals("gdfp")) {
	            String adUnitId = preferences.getString("android_interstitial_unit_id", "");
	            // An empty unit id skips both MoPub and gdfp. The admob branch below does not
	            // check the id here.
	            if(adUnitId.length() > 0) {
	            	if (advertising_platform.equals("mopub")) {
	                    // The previous MoPub ad is destroyed before being replaced, so at most one
	                    // is held.
	                    if(gMopubInter != null) {
	                        gMopubInter.destroy();
	                    }
	                    gMopubInter = new MoPubInterstitial(activity, adUnitId);
	                    gMopubInter.load();
	                    gMopubInter.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
	                        @Override
	                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	                            if(gMopubInter.isReady()) {
                                    gMopubInter.show();
                                }
	                        }

	                        @Override
	                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	                            // A failed load is answered with forceRefresh on the same
	                            // interstitial rather than being dropped.
	                            interstitial.forceRefresh();
	                        }

	                        @Override
	                        public void onInterstitialShown(MoPubInterstitial interstitial) {

	                        }

	                        @Override
	                        public void onInterstitialClicked(MoPubInterstitial interstitial) {

	                        }

	                        @Override
	                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
	                            // Clearing the field after destroy means the next cycle does not
	                            // destroy this ad a second time.
	                            interstitial.destroy();
	                            gMopubInter = null;
	                        }
	                    });
	                }
	                else {
	                    gGDFSInter = new PublisherInterstitialAd(activity.getApplicationContext());
	                    gGDFSInter.setAdUnitId(adUnitId);
	                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                        .build();
	                    // The listener is attached before loadAd, so the load result reaches
	                    // onAdLoaded.
	                    gGDFSInter.setAdListener(new AdListener() {
	                        @Override
	                        public void onAdLoaded() {
	                        	try {
	                        		gGDFSInter.show();
	                        	} catch (Exception e) {
	                        		Crashlytics.logException(e);
									e.printStackTrace();
	                        	}
	                        }
	                    });
	                    gGDFSInter.loadAd(adRequest);
	                }
	            }
	        } else if (advertising_platform.equals("admob")) {
	            // Each qualifying call sends a new request to the shared instance, and its
	            // listener shows the result.
	            AdRequest adRequest = new AdRequest.Builder().build();
	            getInterstitalAdInstance(activity).loadAd(adRequest);
	        }
        }
    }
}
