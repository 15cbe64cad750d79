/*
 * React Native module named "Jps" that starts the JPS launcher's update-check and dev-tools
 * activities, reports whether the launcher is installed and its version, opens unknown-app-source
 * settings, checks install permission, and downloads a new launcher. In the download flow,
 * startLauncherDownload registers the receiver on the application context, then
 * LauncherDownloadManager enqueues the download; the receiver routes the finished id to
 * handleDownloadComplete. invalidate cancels any pending download and unregisters the receiver.
 */
package com.evtenex.universal.jps;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

public class JpsModule extends ReactContextBaseJavaModule
{
    private final LauncherDownloadManager dlManager;
    private final DownloadsBroadcastReceiver dlBroadcastReceiver;
    /**
     * True only between registration in startLauncherDownload and invalidate, so the receiver is
     * never registered twice or unregistered when it was not registered.
     */
    private boolean hasRegisteredReceiver;

    public JpsModule(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.dlManager = new LauncherDownloadManager(reactContext);
        // Routes each completed download id to the manager, which opens the package installer.
        this.dlBroadcastReceiver = new DownloadsBroadcastReceiver(this.dlManager::handleDownloadComplete);
        this.hasRegisteredReceiver = false;
    }

    @Override
    public void invalidate()
    {
        dlManager.destroy();

        // Registered on the application context, so it is released here even when the activity is
        // gone or has been replaced.
        if (hasRegisteredReceiver)
        {
            getReactApplicationContext().unregisterReceiver(dlBroadcastReceiver);
            hasRegisteredReceiver = false;
        }
    }

    @ReactMethod
    public void updateCheckViaLauncher(String targetRuntime, Promise promise)
    {
        String typedAction = JPSDeviceUtil.ACTION_CHECK_FOR_JOLT_UPDATES;
        // Any other value, including null, selects the Jolt update check.
        if ("launcher".equals(targetRuntime))
        {
            typedAction = JPSDeviceUtil.ACTION_CHECK_FOR_LAUNCHER_UPDATES;
        }

        // Targets an explicit activity in the launcher package; NEW_TASK is needed because the
        // start comes from the application context, not an activity.
        final Intent intent = new Intent(typedAction).setClassName(JPSDeviceUtil.JPS_LAUNCHER_APP_ID, "com.nortarix.jps.CheckForUpdatesActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        }
        catch (ActivityNotFoundException e)
        {
            // Rejects when the launcher or that activity is not installed.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void checkIsJPS(Promise promise)
    {
        promise.resolve(JPSDeviceUtil.checkIsJPS(getReactApplicationContext()));
    }

    @ReactMethod
    public void getLauncherVersion(Promise promise)
    {
        WritableMap object = new WritableNativeMap();
        try
        {
            PackageInfo launcherInfo = getReactApplicationContext().getPackageManager().getPackageInfo(JPSDeviceUtil.JPS_LAUNCHER_APP_ID, 0);
            object.putString("name", launcherInfo.versionName);
            object.putInt("code", launcherInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing launcher resolves with "0.0.0" and code 0 instead of rejecting.
            object.putString("name", "0.0.0");
            object.putInt("code", 0);
        }
        promise.resolve(object);
    }

    @ReactMethod
    public void openInstallUnknownAppsSettings(Promise promise)
    {
        final Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The settings screen opens for the package named here.
        intent.setData(Uri.parse("package:com.evtenex.universal"));
        getReactApplicationContext().startActivity(intent);
        promise.resolve(null);
    }

    @ReactMethod
    public void hasInstallUnknownAppsPermission(Promise promise)
    {
        final WritableMap object = new WritableNativeMap();
        try
        {
            // Any exception is reported as false, and finally resolves the promise in both cases.
            boolean canInstall = getReactApplicationContext().getPackageManager().canRequestPackageInstalls();
            object.putBoolean("canInstall", canInstall);
        }
        catch (Exception e)
        {
            object.putBoolean("canInstall", false);
        }
        finally
        {
            promise.resolve(object);
        }
    }

    @ReactMethod
    public void startLauncherDownload(Promise promise)
    {
        // Registers only when an activity exists; without one, the download still starts but this
        // call registers no receiver.
        if (!hasRegisteredReceiver && getCurrentActivity() != null)
        {
            getReactApplicationContext().registerReceiver(dlBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            hasRegisteredReceiver = true;
        }

        // Any earlier download tracked by the manager is cancelled first.
        dlManager.startDownload();
        promise.resolve(null);
    }

    @ReactMethod
    public void launchJpsDevTools(Promise promise)
    {
        final Intent intent = new Intent(JPSDeviceUtil.ACTION_SHOW_DEV_TOOLS).setClassName(JPSDeviceUtil.JPS_LAUNCHER_APP_ID, "com.nortarix.jps.internal.DevControlActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        }
        catch (ActivityNotFoundException e)
        {
            promise.reject(e);
        }
    }

    @Override
    public String getName()
    {
        // The name JavaScript uses to look this module up.
        return "Jps";
    }
}
