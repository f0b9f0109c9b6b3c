package com.brarelia.newsappui.web.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;

/**
 * Opens a page in a Custom Tab when a browser on the device offers them, and through the fallback
 * when none does.
 */
public class CustomTabActivityHelper {

    /**
     * Opens the page when a Custom Tab can't be.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
                                     CustomTabFallback fallback) {
        PackageManager pm = activity.getPackageManager();
        boolean supported = !pm.queryIntentServices(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0).isEmpty();
        if (supported) {
            customTabsIntent.launchUrl(activity, uri);
        } else if (fallback != null) {
            fallback.openUri(activity, uri);
        }
    }
}
