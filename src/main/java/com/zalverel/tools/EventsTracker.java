/*
 * Sends app usage events to Google Analytics and to the Facebook app events logger through one
 * shared instance. The constructor connects the analytics tracker from a string resource. The
 * Facebook logger exists only after setFacebookId, and until then every Facebook call is skipped.
 * Each track method maps one user action to an analytics event, a Facebook event, or both, and
 * does nothing for a tracker that is null.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Post;

public class EventsTracker {
	
	/**
	 * Created when the class loads, which reads the application instance, so BaseApplication must
	 * be ready before first use.
	 */
	private static EventsTracker sharedTracker = new EventsTracker();
	
	
	private String ga_id = null;
	
	private Tracker tracker = null;
	private AppEventsLogger facebookTracker = null;
	
	/**
	 * Field initializers run before the constructor body, so context is set when the constructor
	 * reads the resource id.
	 */
	private Context context = BaseApplication.getInstance().getApplicationContext();
	private Resources resources = context.getResources();
	
	
	public static EventsTracker getTracker() {
		if (sharedTracker == null) 
			sharedTracker = new EventsTracker();
		
		return sharedTracker;
	}
	
	
	public EventsTracker() {
		// Defaults to the analytics id from the app resources
		String id = getDefaultZalverelAnalyticsId();
		if (id != null && id.length() > 0) {
			setAnalyticsId(id);
			
		}
		
	}
	
	
	
	private String getDefaultZalverelAnalyticsId() {
		return context.getResources().getString(R.string.google_analytics_id);
	}
	
	
	
	/**
	 * On failure the previous tracker stays in place and the error is reported to Crashlytics.
	 */
	public void setAnalyticsId(String ga_id) {
		try {
			tracker = ((BaseApplication) context.getApplicationContext()).getTracker(BaseApplication.TrackerName.APP_TRACKER, ga_id);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	
	
	public void setFacebookId(String facebookId) {
		this.facebookTracker = AppEventsLogger.newLogger(context, facebookId);
	}
	
	
	
	public void trackEvent(String category, String action, String label) {
		if (tracker != null) {
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());
			Log.d("events_tracker", category + " (" + action + ")");
		}
	}
	
	
	
	private void trackFacebookEvent(String event, String valueName, String value) {
		if (facebookTracker != null) {
			// A null valueName logs the bare event with no parameter bundle.
			if (valueName != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable(valueName, value);
				facebookTracker.logEvent(event, bundle);
			} else {
				facebookTracker.logEvent(event);
			}
		}
	}
	
	
	
	/**
	 * Analytics gets a screen view and an article event. Facebook gets a post event when category
	 * is null, list_all through trackAllPosts for Config.ALL_POSTS, which also sends an analytics
	 * list_all event, and list_category otherwise.
	 */
	public void trackPostOpen(Post post, String method, String category) {
		if (tracker != null) {
			trackScreenView(post.url);
			
			trackEvent("article", method, post.url);
		
			Log.d("events_tracker", "article: " + post.url);
		}

		if (category == null) {
			trackFacebookEvent("post", "post", post.title);
		} else { 
			if (!category.equals(Config.ALL_POSTS)) {
				trackFacebookEvent("list_category", "actionName", category);
			} else {
				trackAllPosts();
			}
		}
	}
	
	
	
	public void trackPageOpen(String url) {
		trackFacebookEvent("page", "page", url);
	}
	
	

	public void trackAllPosts() {
		trackEvent("list_all", "all articles", "");
		trackFacebookEvent("list_all", "actionName", "all_articles");
	}
	

	
	public void trackSearch(String term) {
		trackEvent("search", term, "");
		trackFacebookEvent("search", "searchTerm", term);
	}
	
	

	public void trackFavorite(String action, String post) {
		trackEvent("favorite", action, post);
		// The action string doubles as the Facebook parameter name, with the post as its value.
		trackFacebookEvent("favorite", action, post);
	}
	
	
	
	public void trackShare(String action, String post) {
		trackEvent("sharing", action, post);
		trackFacebookEvent("sharing", "email", post);
	}
	
	
	public void trackScreenView(String screenName) {
		if (tracker != null) {
			// The screen name stays set on the tracker, so later hits carry it too.
			tracker.setScreenName(screenName);
			
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
