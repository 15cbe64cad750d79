package com.evtenex.universal.jps;

import android.content.Context;
import android.content.pm.PackageManager;

public class JPSDeviceUtil
{

    // Intents & actions of the Jolt Platform Services (JPS) launcher
    public static final String JPS_LAUNCHER_APP_ID = "com.nortarix.jps";
    public static final String ACTION_CHECK_FOR_LAUNCHER_UPDATES = "com.nortarix.jps.action.CHECK_FOR_LAUNCHER_UPDATES";
    public static final String ACTION_CHECK_FOR_JOLT_UPDATES = "com.nortarix.jps.action.CHECK_FOR_JOLT_UPDATES";
    public static final String ACTION_SHOW_DEV_TOOLS = "com.nortarix.jps.action.INFO";
    public static final String JPS_LAUNCHER_URL = "https://downloads.vendor.example/jps/latest";

    public static boolean checkIsJPS(Context ctx)
    {
        final PackageManager pm = ctx.getPackageManager();
        try
        {
            pm.getPackageInfo(JPS_LAUNCHER_APP_ID, PackageManager.GET_ACTIVITIES); // only if we throw a 'not found' exception, we must be running on a non-JPS device
            return true;
        }
        catch (Throwable olderAndroidVersionOrCantFindActivity)
        {
            return false;
        }
    }
}
