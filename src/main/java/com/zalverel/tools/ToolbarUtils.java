package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ml.ButlerMO.R;

/**
 * Applies the site's navigation_bar_* settings to a screen's toolbar.
 */
public class ToolbarUtils {

    /** Shows the site's logo in the toolbar, or the app's name when it has none. */
    public static void setupActionBar(AppCompatActivity activity, Toolbar toolbar) {
        String logo = SettingsUtils.getSettingsPreference(activity).getString(Constants.NAVIGATION_BAR_LOGO, "");
        ImageView logoView = (ImageView) toolbar.findViewById(R.id.actionbar_logo);
        if (logo.length() > 0 && logoView != null) {
            Glide.with(activity).load(logo).into(logoView);
        } else {
            toolbar.setTitle(R.string.app_name);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    public static void setBackgroundColor(Activity activity, Toolbar toolbar) {
        int color = getBackgroundColor(activity);
        if (color != 0) {
            toolbar.setBackgroundColor(color);
        }
        String text = SettingsUtils.getSettingsPreference(activity).getString(Constants.NAVIGATION_BAR_TEXT, "");
        int textColor = safeParseColor(text, 0);
        if (textColor != 0) {
            toolbar.setTitleTextColor(textColor);
        }
    }

    /** The site's toolbar colour, or 0 when it sets none. */
    public static int getBackgroundColor(Context context) {
        return safeParseColor(SettingsUtils.getSettingsPreference(context).getString(Constants.NAVIGATION_BAR_BACKGROUND, ""), 0);
    }

    /** Parses "#RRGGBB", "RRGGBB" or a colour name; anything else gives the default. */
    public static int safeParseColor(String color, int defaultColor) {
        if (color == null || color.length() == 0) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            try {
                return Color.parseColor("#" + color);
            } catch (IllegalArgumentException e2) {
                return defaultColor;
            }
        }
    }
}
