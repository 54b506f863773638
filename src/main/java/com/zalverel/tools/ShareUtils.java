/*
 * Passes content to other apps: sharePost sends a post's title and link through the system chooser
 * and records the share, and isUrlOpenableWithExternalApp finds apps that claim a specific URL by
 * comparing its handlers with those of a generic web address.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalverel.object.Post;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    public static void sharePost(Activity activity, Post post) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, post.title);
        intent.putExtra(Intent.EXTRA_TEXT, post.title + " " + post.url);
        activity.startActivity(Intent.createChooser(intent, post.title));
        EventsTracker.getTracker().trackShare("share", post.url);
    }

    /**
     * Packages other than this app that open this URL itself, not every web address (browsers);
     * null when there are none.
     */
    public static List<String> isUrlOpenableWithExternalApp(Context context, String url) {
        // Any handler of a generic address counts as a browser. Example: if the URL resolves to a
        // browser, this app and a video app, only the video app is kept.
        List<String> browsers = packagesFor(context, "http://www.example.com/");
        List<String> packages = new ArrayList<String>();
        for (String name : packagesFor(context, url)) {
            if (!name.equals(context.getPackageName()) && !browsers.contains(name)) {
                packages.add(name);
            }
        }
        return packages.isEmpty() ? null : packages;
    }

    /**
     * Gives the package of each activity that can view the URL, so a package with several matching
     * activities appears more than once.
     */
    private static List<String> packagesFor(Context context, String url) {
        List<String> packages = new ArrayList<String>();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }
}
