// Stand-in for Crashlytics (crash reports): not served; keeps what the app logs
// so a run can read it. Sends nothing.
package com.crashlytics.android;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    public static final List<Throwable> EXCEPTIONS = new CopyOnWriteArrayList<Throwable>();
    public static final List<String> LOGS = new CopyOnWriteArrayList<String>();

    public Crashlytics() {
    }

    public static void logException(Throwable t) {
        EXCEPTIONS.add(t);
        Log.e("Crashlytics", "logException", t);
    }

    public static void log(String msg) {
        LOGS.add(msg);
        Log.e("Crashlytics", String.valueOf(msg));
    }
}
