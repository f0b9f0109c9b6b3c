/*
 * Static helpers give the device brand and model, the OS release, a user agent string, an app
 * version label and a constant build string. Only the user agent and version helpers need a
 * Context, and both report or log failures instead of throwing.
 */
package com.brarelia.newsappcommon.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;

import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;

public class DeviceInfoUtils {

    public static String getDeviceName() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUserAgent(Context ctx) {
        String ua = "";
        // From API 17 the WebView default agent is used; if that throws, the failure is reported
        // and the empty string is returned. Older devices use the http.agent system property,
        // which may be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                ua = WebSettings.getDefaultUserAgent(ctx);
            } catch (Exception e) {
                D.I().getCrashManager().reportNonfatal(e, "DeviceInfoUtils:getUserAgent");
            }
        } else {
            ua = System.getProperty("http.agent");
        }
        return ua;
    }

    public static String getAppVersion(Context ctx) {
        // For example, app name "News", versionName "5.1" and versionCode 42 give "News, version
        // 5.1 (42)"; if the package lookup fails, only the app name is returned.
        StringBuilder sb = new StringBuilder(D.I().getAppVals().getFullappname());
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append(", version ").append(info.versionName).append(" (").append(info.versionCode).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            NBCLog.w("DEBUG", "", e);
        }
        return sb.toString();
    }

    /**
     * Returns the same literal on every call, not read from the device or package.
     */
    public static String getBuildInfo() {
        return "commit a064d40";
    }
}
