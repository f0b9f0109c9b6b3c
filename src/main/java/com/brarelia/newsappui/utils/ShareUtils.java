/*
 * Builds plain-text share intents, looks up an installed app's user-facing name, and shows a short
 * custom toast saying an item was saved or removed. The toast path goes through showSavedToast,
 * which creates a short Toast, and then showSavedToastInternal, which inflates the toast layout
 * and shows it. A share intent is either an open ACTION_SEND intent or one pinned to a single
 * activity, given as a ComponentName or taken from a ResolveInfo. The class keeps no state, and
 * constructing it always throws.
 */
package com.brarelia.newsappui.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.views.ShareableNewsItem;

/**
 * Utility functions for dealing with things that share.
 */
public final class ShareUtils {

    /**
     * Public, but calling it always throws, so every member is used statically.
     */
    public ShareUtils() {
        throw new UnsupportedOperationException("static util class; do not instantiate");
    }

    /**
     * displays a saved toast
     *
     * @param bookmarked if you just bookmarked / saved it
     * @param ctx        your context
     */
    public static void showSavedToast(boolean bookmarked, Context ctx) {

        // The Toast is built from the caller's context, and its view is attached later in
        // showSavedToastInternal.
        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_SHORT);

        showSavedToastInternal(bookmarked, ctx, toast);
    }

    /**
     * Returns the name of an app as it appears to the user.
     *
     * @param ctx the context to use
     * @param packageName the name of the package to look up
     */
    public static String getAppName(Context ctx, String packageName) {
        // Stays null when the package is not installed, which sends the method to the package-name
        // fallback below.
        ApplicationInfo appInfo = null;

        PackageManager pm = ctx.getPackageManager();

        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged rather than thrown, so callers always get a string back.
            NBCLog.w("DEBUG", "", e);
        }

        CharSequence appName = null;
        if (appInfo != null) {
            appName = pm.getApplicationLabel(appInfo);
            if (appName != null) {
                return appName.toString();
            }
        }
        // If there is no label, the raw package name is returned, or "(unknown)" when that name is
        // empty.
        return TextUtils.isEmpty(packageName)
                ? "(unknown)"
                : packageName;
    }

    /**
     * The context must be an Activity, because the layout inflater is taken from the cast; any
     * other context throws ClassCastException here. The title text is "saved" when bookmarked is
     * true and "removed" when it is false.
     */
    private static void showSavedToastInternal(boolean bookmarked, Context context, Toast toast) {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.toast, null, false);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(context.getResources().getString(bookmarked ? R.string.saved : R.string.removed));
        toast.setView(view);
        toast.show();
    }

    /**
     * Builds an open text/plain ACTION_SEND intent. A null or empty subject or text is left out
     * rather than added as an empty extra.
     */
    public static Intent getShareIntent(String subject, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        if (!TextUtils.isEmpty(subject)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(text)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return sendIntent;
    }

    /**
     * Pins the share to the activity described by app, using its package name and activity class
     * name. app.activityInfo must be non-null.
     */
    public static Intent getShareIntent(String subject, String text, ResolveInfo app) {
        final ActivityInfo activityInfo = app.activityInfo;
        return getShareIntent(subject, text,
                              new ComponentName(
                                      activityInfo.applicationInfo.packageName,
                                      activityInfo.name));
    }

    /**
     * Same extras as the open version, but setComponent sends the intent straight to that single
     * activity instead of leaving the choice open.
     */
    public static Intent getShareIntent(String subject, String text, ComponentName component) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setComponent(component);
        sendIntent.setType("text/plain");

        if (!TextUtils.isEmpty(subject)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (!TextUtils.isEmpty(text)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        return sendIntent;
    }


    /**
     * Carries the item to be shared in its public field, which is filled in by the constructor.
     */
    public static class ShareNewsItemEvent {
        public ShareableNewsItem shareableNewsItem;

        public ShareNewsItemEvent(ShareableNewsItem shareableNewsItem) {
            this.shareableNewsItem = shareableNewsItem;
        }
    }
}
