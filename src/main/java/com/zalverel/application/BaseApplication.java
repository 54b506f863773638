/*
 * Sets up the process at start: it starts Crashlytics, turns on WebView debugging for debuggable
 * builds, loads the saved subscription credentials and registers the device for push messages. It
 * keeps a static reference to itself so other code can reach it through getInstance. It also
 * caches Google Analytics trackers per TrackerName; a tracker is created on request whenever an
 * analytics id is supplied.
 */
package com.zalverel.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ml.ButlerMO.R;
import com.zalverel.push.Device;
import com.zalverel.tools.MySharedPreferences;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class BaseApplication extends Application {

    public static enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER, 
        ECOMMERCE_TRACKER,   
    }

    /**
     * Stays null until onCreate runs.
     */
    private static BaseApplication app_instance;
    /**
     * The credentials are read from MySharedPreferences once in onCreate and are not reloaded
     * afterwards.
     */
    public String subscriptionUsername;
	public String subscriptionPassword;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public static BaseApplication getInstance() {
        return app_instance;
    }
	@Override
	public void onCreate() {
		super.onCreate();
		// Crashlytics is started first so that the logException call in the registration catch
		// below can report.
		Fabric.with(this, new Crashlytics());
        // Enable debugging of webview for debuggable builds on Android level >= 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
		app_instance = this;
        MySharedPreferences sharedData = new MySharedPreferences(getApplicationContext());
        subscriptionUsername = sharedData.getSubscriptionUsername();
        subscriptionPassword = sharedData.getSubscriptionPassword();

        // registration with zalverel for push notifications
        try {
            // A registration failure is reported and printed, not rethrown, so the application
            // still starts.
            Device.getInstance().register();
        } catch (Exception e) {			
			Crashlytics.logException(e);
            e.printStackTrace();
        }
	}

	public String getApiKey() {
		return getString(R.string.zalverel_api_key);
	}
	public String getSenderId() {
		return getString(R.string.gcm_sender_id);
	}

	public static void activityPaused() {
		Log.d("BaseApplication", "activityPaused");
	}

	public static void activityResumed() {
		Log.d("BaseApplication", "activityResumed");
	}

	/**
	 * With an empty or null id, it returns the tracker already stored for trackerId, or null if
	 * there is none. With a non-empty id, every call creates a new tracker and replaces the stored
	 * one. The local dispatch period of 1800 seconds sends queued hits every 30 minutes.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId, String ga_id) {
		Tracker t;
		if (ga_id == null || ga_id.length() == 0) {
			if (!mTrackers.containsKey(trackerId)) {
				return null;
			}
		} else {
	        GoogleAnalytics analitics = GoogleAnalytics.getInstance(this);
			t = analitics.newTracker(ga_id);
			analitics.setLocalDispatchPeriod(1800);
			mTrackers.put(trackerId, t);
		}
        return mTrackers.get(trackerId);
	}

}
