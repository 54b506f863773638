/*
 * Counts app launches, and days since counting began, in a private SharedPreferences file, and
 * shows an AlertDialog asking for a rating once both reach the set minimums. The setters must run
 * before run(), which is called on each launch. Rate and no thanks set a flag that ends all
 * prompting, while not now restarts the count and switches run() to the second pair of minimums.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the reader to rate the app once it has been started often enough over enough days.
 */
public class RateMeMaybe {

    private static final String PREFERENCES = "RateMeMaybe";
    /**
     * Milliseconds per day; elapsed milliseconds divided by it give whole days, rounded down.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Activity mActivity;
    private final SharedPreferences mPreferences;
    /**
     * These minimums stay 0 until setPromptMinimums is called, and then the first run() already
     * meets them.
     */
    private int mLaunches;
    private int mDays;
    private int mLaunchesAfter;
    private int mDaysAfter;
    private String mMessage;
    private String mTitle;
    private String mPositive;
    private String mNeutral;
    private String mNegative;

    public RateMeMaybe(Activity activity) {
        mActivity = activity;
        mPreferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }

    /** Launches and days before the first prompt, and again after "not now". */
    public void setPromptMinimums(int launches, int days, int launchesAfter, int daysAfter) {
        mLaunches = launches;
        mDays = days;
        mLaunchesAfter = launchesAfter;
        mDaysAfter = daysAfter;
    }

    public void setDialogMessage(String message) {
        mMessage = message;
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setPositiveBtn(String text) {
        mPositive = text;
    }

    public void setNeutralBtn(String text) {
        mNeutral = text;
    }

    public void setNegativeBtn(String text) {
        mNegative = text;
    }

    /** Counts this launch and shows the prompt once both minimums are met. */
    public void run() {
        if (mPreferences.getBoolean("dont_show_again", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        // On the first run there is no stored start, so now is used and written back below; days
        // are then counted from that first launch.
        long since = mPreferences.getLong("since", now);
        int launches = mPreferences.getInt("launches", 0) + 1;
        mPreferences.edit().putInt("launches", launches).putLong("since", since).apply();

        boolean postponed = mPreferences.getBoolean("postponed", false);
        // Example: with minimums (10, 7, 5, 3), a 10th launch 6.9 days after the first gives 6
        // whole days, so there is no prompt; after not now, 5 launches over 3 days are enough.
        if (launches >= (postponed ? mLaunchesAfter : mLaunches)
                && (now - since) / DAY >= (postponed ? mDaysAfter : mDays)) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating also stops later prompts, and the flag is saved before the store
                        // opens.
                        mPreferences.edit().putBoolean("dont_show_again", true).apply();
                        openStorePage();
                    }
                })
                .setNeutralButton(mNeutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // counting starts again, towards the "after" minimums
                        mPreferences.edit().putInt("launches", 0).putLong("since", System.currentTimeMillis())
                                .putBoolean("postponed", true).apply();
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreferences.edit().putBoolean("dont_show_again", true).apply();
                    }
                })
                .show();
    }

    private void openStorePage() {
        String packageName = mActivity.getPackageName();
        try {
            // The market: scheme is tried first; when no app handles it, startActivity throws, and
            // the same page opens as a web address.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
