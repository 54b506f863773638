package com.zalverel.tools;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens the demo-mode dialog over the activity in front.
 */
public class ShakeSensorListener {

    private static final ShakeSensorListener instance = new ShakeSensorListener();
    private Activity mActivity;

    public static ShakeSensorListener getShakeListener() {
        return instance;
    }

    /** Set by each screen as it comes to the front. */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Shows the dialog with the address filled in; null fills in the stored root URL. */
    public void showDialog(String address) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        ShakeSensorDialogFragment dialog = new ShakeSensorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ShakeSensorDialogFragment.ADDRESS, address);
        dialog.setArguments(args);
        dialog.show(mActivity.getFragmentManager(), "ShakeSensorDialog");
    }
}
