/*
 * Reads the version code and channel id of the app's own package through PackageManager; a failed
 * package lookup gives 0 and "" instead of an exception.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's version code and its channel id (meta-data dk_channel_id in the manifest, "" when
 * absent).
 */
public class AppInfoUtil {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Uses Bundle.get rather than getString because a numeric manifest value is stored as
            // a number: 1001 comes back as an Integer, and String.valueOf turns it into "1001".
            Object channel = info.metaData == null ? null : info.metaData.get("dk_channel_id");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
