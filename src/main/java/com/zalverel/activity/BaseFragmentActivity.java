package com.zalverel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.tools.ToolbarUtils;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.views.ZalverelChromeClient;

/**
 * The base of every screen: tells the helpers that need one which activity is in front, and hands
 * files chosen for a web page back to it.
 */
public class BaseFragmentActivity extends AppCompatActivity implements ZalverelChromeClient.ValueCallbackSettable {

    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentActivity();
        BaseApplication.activityResumed();
    }

    private void setCurrentActivity() {
        ZalverelDownloadManager.getDownloadManager().setCurrentActivity(this);
        ShakeSensorListener.getShakeListener().setActivity(this);
    }

    /** Makes the layout's toolbar the action bar, in the site's colours, with an up arrow. */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ToolbarUtils.setBackgroundColor(this, toolbar);
    }

    /** Up leaves the screen, where a screen does not say otherwise. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setValueCallback(ValueCallback<Uri[]> callback) {
        mFilePathCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ZalverelChromeClient.FILE_CHOOSER_REQUEST && mFilePathCallback != null) {
            Uri chosen = resultCode == RESULT_OK && data != null ? data.getData() : null;
            mFilePathCallback.onReceiveValue(chosen != null ? new Uri[]{chosen} : null);
            mFilePathCallback = null;
        }
    }
}
