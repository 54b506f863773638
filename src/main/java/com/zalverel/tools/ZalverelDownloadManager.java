/*
 * Lazily created singleton that queues downloads with Android's DownloadManager into the current
 * activity's external downloads directory. It shows a toast when each download finishes.
 * startDownloadManager registers a completion receiver on the application context, and
 * releaseDownloadManager unregisters it. setCurrentActivity must be called before downloadImage,
 * because that activity supplies both the destination directory and the toast context.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;

public class ZalverelDownloadManager {

    static ZalverelDownloadManager g_instance;
    /**
     * Set only through setCurrentActivity and held until it is replaced.
     */
    Activity mCurrentActivity;

    public static ZalverelDownloadManager getDownloadManager()
    {
        if(g_instance == null)
        {
            g_instance = new ZalverelDownloadManager();
        }
        return g_instance;
    }

    /**
     * A null value doubles as the not-started flag that downloadImage checks.
     */
    DownloadManager downloadManager;


    public void startDownloadManager()
    {
        downloadManager = (DownloadManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // register the download receiver
        BaseApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * must follow startDownloadManager. Clearing the field makes the next download restart it.
     */
    public void releaseDownloadManager()
    {
        BaseApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
        downloadManager = null;
    }

    public void downloadImage(String url)
    {
        if(downloadManager == null)
        {
            startDownloadManager();
        }

        // The file is named after the URL's last path segment, so a URL ending in /photos/cat.jpg
        // saves as cat.jpg.
        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        // Set the local destination for the downloaded file to a path within the application's external files directory
        request.allowScanningByMediaScanner();
        request.setDestinationInExternalFilesDir(mCurrentActivity,
                Environment.DIRECTORY_DOWNLOADS,Download_Uri.getLastPathSegment());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadManager.enqueue(request);

    }

    public void setCurrentActivity(Activity act)
    {
        mCurrentActivity = act;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //check status of the download
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            //set the query filter to the completed download
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);

            downloadQuery.setFilterById(downloadID);

            //Query the download manager about downloads that have been requested.
            Cursor cursor = downloadManager.query(downloadQuery);
            // An unknown id yields an empty cursor. Only successful and failed statuses show a
            // toast, and any other status is ignored.
            if(cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                if(status == DownloadManager.STATUS_SUCCESSFUL)
                {
                    Toast.makeText(mCurrentActivity,mCurrentActivity.getString(R.string.downloaded_simple),Toast.LENGTH_LONG).show();

                }
                else if(status == DownloadManager.STATUS_FAILED)
                {
                    Toast.makeText(mCurrentActivity,mCurrentActivity.getString(R.string.not_downloaded),Toast.LENGTH_LONG).show();
                }

            }
            cursor.close();

        }

    };


}
