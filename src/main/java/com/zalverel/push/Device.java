package com.zalverel.push;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ZalverelAPI;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * This device's registration for push notifications at the site.
 */
public class Device {

    private static final Device instance = new Device();

    public static Device getInstance() {
        return instance;
    }

    /**
     * With push on, gets a token for the app's sender id and registers it at the site, on a
     * thread of its own; with push off it registers nothing.
     */
    public void register() {
        final BaseApplication app = BaseApplication.getInstance();
        if (!new MySharedPreferences(app).getPreferencesPush()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = GoogleCloudMessaging.getInstance(app).register(app.getSenderId());
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("api_key", app.getApiKey()));
                    params.add(new BasicNameValuePair("token", token));
                    params.add(new BasicNameValuePair("platform", "android"));
                    new ZalverelAPI().httpRequest(SettingsUtils.getPluginsUrl() + "/push/register.php", params);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                    Log.e("push", "registration failed " + e.toString());
                }
            }
        }.start();
    }
}
