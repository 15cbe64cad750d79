package com.evtenex.universal.jps;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.function.Supplier;

/**
 * Manages downloading Launcher for devices running the Jolt platform. Android suports multiple downloads at one
 * time, but this class only manages one download at a time for simplicity.
 *
 * After downloading the APK, the APK package installer take cares of the rest.
 */
public class LauncherDownloadManager
{
    private final DownloadManager androidManager;
    private final Supplier<Activity> activityGetter;
    private long downloadId;
    private static final long NO_DOWNLOAD = -1;

    LauncherDownloadManager(ReactApplicationContext rctContext)
    {
        downloadId = NO_DOWNLOAD;
        activityGetter = rctContext::getCurrentActivity;
        androidManager = rctContext.getSystemService(DownloadManager.class);
    }

    public boolean hasDownload()
    {
        return downloadId != NO_DOWNLOAD;
    }

    private void cancelPreviousDownload()
    {
        androidManager.remove(downloadId);
        downloadId = NO_DOWNLOAD;
    }

    public long startDownload()
    {
        if (hasDownload())
        {
            this.cancelPreviousDownload();
        }

        Request request = new Request(Uri.parse(JPSDeviceUtil.JPS_LAUNCHER_URL));
        request.setDescription("Latest JPS platform");
        request.setTitle("Jolt");
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);

        downloadId = androidManager.enqueue(request);
        return downloadId;
    }

    public void handleDownloadComplete(final long downloadId)
    {
        // whalla, the download is complete. install the new APK!
        Uri contentUri = androidManager.getUriForDownloadedFile(downloadId);
        activityGetter.get().startActivity(new Intent(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // required by APK file provider
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .setDataAndType(contentUri, "application/vnd.android.package-archive"));
    }

    public void destroy()
    {
        if (hasDownload())
        {
            cancelPreviousDownload();
        }
    }
}
