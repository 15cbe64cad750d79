/*
 * Receives completion broadcasts, reads the download id from the intent extras and passes it to
 * the callback given at construction; JpsModule registers it for DownloadManager completions.
 */
package com.evtenex.universal.jps;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;

public class DownloadsBroadcastReceiver extends BroadcastReceiver
{
    private final Consumer<Long> onDownloadComplete;

    public DownloadsBroadcastReceiver(Consumer<Long> onDownload)
    {
        this.onDownloadComplete = onDownload;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
        onDownloadComplete.accept(downloadId);
    }
}
