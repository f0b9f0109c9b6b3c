/*
 * Builds and launches Intents for in-app screens, sharing, feedback email, web links and other
 * apps, and keeps no state of its own; configuration comes from D.I(). Most launch paths end in
 * startActivitySafely, which turns a missing handler into a toast plus a nonfatal crash report
 * instead of an exception. Web links go through startBrowser: http and https open in a Custom Tab
 * with a caller-chosen fallback, other schemes go straight to an ACTION_VIEW intent, and both
 * paths tag some hosts through addAppReferrerParam. launchIntentOrStore turns an intent-style URI
 * into an Intent and falls back to the store listing of its package.
 */
package com.brarelia.newsappui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.application.NBCApplication;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.utils.DeviceInfoUtils;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.ImageActivity;
import com.brarelia.newsappui.activities.LiveAudioActivity;
import com.brarelia.newsappui.activities.SlideShowActivity;
import com.brarelia.newsappui.settings.SettingsActivity;
import com.brarelia.newsappui.web.customtabs.CustomTabActivityHelper;

import java.util.List;

/**
 * Helper class for launching new activities
 */

public class ActivityStarter {

    /**
     * Builds an explicit Intent for the given class; extras are copied only when the bundle is
     * non-null, so null gives an Intent with no extras.
     */
    public static Intent getNewActivityIntent(Context context, Class<? extends Activity>
            activityClass,
                                              Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);

        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static void startMainActivity(Context context, Bundle extras) {
        startActivitySafely(context, getMainActivityIntent(context, extras));
    }

    /**
     * Implicit Intent whose action is the package name plus a suffix string resource, so it
     * resolves through a matching intent filter rather than a class. NEW_TASK lets a non-Activity
     * context start it, and CLEAR_TOP brings an existing instance forward and finishes the
     * activities above it.
     */
    public static Intent getMainActivityIntent(Context context, Bundle extras) {
        Intent i = new Intent();
        i.setAction(context.getPackageName() + context.getResources().getString(R.string
                .activity_intent_suffix));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (extras != null) {
            i.putExtras(extras);
        }
        return i;
    }

    /**
     * Returns the Intent without starting it, so the caller decides how to launch it (for example
     * through a chooser).
     */
    public static Intent getFeedbackEmailIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"app.feedback@newsapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, D.I().getAppVals().getFullappname());
        intent.setType("text/plain");

        StringBuilder sb = new StringBuilder();

        // The leading blank lines leave room for the user's own text above the diagnostics; every
        // section below is separated by the same "\n\r" pairs.
        sb.append("\n\r\n\r\n\r\n\r");
        sb.append("App Version:\n\r");
        sb.append(DeviceInfoUtils.getAppVersion(context));
        sb.append("\n\r");
        sb.append("\n\r");
        sb.append("Build info:\n\r");
        sb.append(DeviceInfoUtils.getBuildInfo());
        sb.append("\n\r");
        sb.append("\n\r");

        sb.append("Template hash: ");
        sb.append(D.I().getTemplateHelpers().getTemplateVersion());
        sb.append("\n\r");
        sb.append("\n\r");

        sb.append("OS Version:\n\r");
        sb.append(DeviceInfoUtils.getOSVersion());
        sb.append("\n\r");
        sb.append("\n\r");
        sb.append("Device model:\n\r");
        sb.append(DeviceInfoUtils.getDeviceName());
        sb.append("\n\r");
        sb.append("\n\r");
        sb.append("User Agent:\n\r");
        sb.append(DeviceInfoUtils.getUserAgent(context));

        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        return intent;
    }

    /**
     * Shares a fixed invitation text followed by the configured app store URL, using the full app
     * name as the subject.
     */
    public static void startShareAppEmailIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_SUBJECT, D.I().getAppVals().getFullappname());
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT,
                String.format("Try this cool app\n\r\n\r%s", D.I().getAppConfig
                        ().getAppstoreUrl()));

        startActivitySafely(context, intent);
    }

    /**
     * Default fallback: when a Custom Tab can't be used, the link opens in an external browser
     * instead.
     */
    public static void startBrowser(Activity activity, Uri uri) {
        startBrowser(activity, uri, new CustomTabActivityHelper.CustomTabFallback() {
            @Override
            public void openUri(Activity activity, Uri uri) {
                startExternalBrowser(activity, uri);
            }
        });
    }

    public static void startBrowser(Activity activity, Uri uri, CustomTabActivityHelper.CustomTabFallback
            customTabsFallback) {
        // A Custom Tab can only show web pages, so any other scheme, including a null one (equals
        // on null is false), is handed to startExternalBrowser.
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            startExternalBrowser(activity, uri);
        } else {
            uri = addAppReferrerParam(uri);
            // The Custom Tab takes its toolbar colors from the app's action bar and menu tint
            // resources and uses slide animations on both entry and exit.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.actionbar_bg))
                    .setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.menu_tint))
                    .setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
                    .setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim
                            .slide_out_right)
                    .setShowTitle(true)
                    .build();
            CustomTabActivityHelper.openCustomTab(activity, customTabsIntent, uri, customTabsFallback);
        }
    }

    public static class StartBrowserEvent {
        public Uri uri;

        public StartBrowserEvent(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * NO_HISTORY keeps the browser activity off the back stack once the user leaves it, NEW_TASK
     * lets a non-Activity context launch it, and NEW_DOCUMENT opens it as its own recents entry.
     */
    public static void startExternalBrowser(Context context, Uri uri) {
        uri = addAppReferrerParam(uri);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        startActivitySafely(context, intent);
    }

    private static Uri addAppReferrerParam(Uri uri) {
        NBCApplication application = D.I().getApplication();
        ApplicationConfiguration.Config config = D.I().getAppConfig()
                .getConfig();
        // The emptiness check comes first so that URIs without a host, such as mailto or tel, skip
        // the contains calls on a null host.
        if (!TextUtils.isEmpty(uri.getHost()) &&
                (uri.getHost().contains("morning-site.example") || uri.getHost().contains("news-site" +
                        ".example"))) {
            String param = config.getAppReferrerParamKey();
            if (!TextUtils.isEmpty(param)) {
                if (application.isAmazonFlavor()) {
                    uri = uri.buildUpon().appendQueryParameter(param, config
                            .getAppReferrerParamValues().get("amazon")).build();
                } else {
                    uri = uri.buildUpon().appendQueryParameter(param, config
                            .getAppReferrerParamValues().get("android")).build();
                }
            }
        }
        return uri;
    }

    /**
     * Shared body of the two public overloads: the URL-and-position one passes a null host id, and
     * the host-id one starts at position 0.
     */
    private static void startSlideShow(Context context, String articleURL, String hostid, int
            startPos) {
        Intent slideshowIntent = new Intent(context, SlideShowActivity.class);
        slideshowIntent.setData(Uri.parse(articleURL));
        slideshowIntent.putExtra("extra.hostid", hostid);
        slideshowIntent.putExtra("extra.startPos", startPos);
        startActivitySafely(context, slideshowIntent);
    }

    public static void startSlideShow(Context context, String articleURL, int startPos) {
        startSlideShow(context, articleURL, null, startPos);
    }

    public static void startSlideShow(Context context, String articleURL, String hostid) {
        startSlideShow(context, articleURL, hostid, 0);
    }

    /**
     * The image URL travels as the Intent data and the host id as the "hostid" extra.
     */
    public static void startImageActivity(Context context, String hostid, String
            imageUrl) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.setData(Uri.parse(imageUrl));
        intent.putExtra("hostid", hostid);
        startActivitySafely(context, intent);
    }

    // Shares the passed in message.
    public static void showSystemShareDialog(Context context, String subjectText,
                                             String shareMessage) {
        // Plain-text share; NEW_TASK lets callers pass a non-Activity context.
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, intent);
    }

    /**
     * Reads key=value pairs from the URI fragment, split on ";". Splitting each piece with a limit
     * of 2 keeps any "=" inside the value, and pieces without "=" or with unknown keys are
     * ignored. Example: fragment "Intent;package=a.b;scheme=foo;end" sets the package to a.b and
     * the scheme to foo, while "Intent" and "end" are skipped. The data keeps the original path,
     * query and fragment; only the scheme may change.
     */
    private static Intent parseIntentFromIntentUri(Uri intenturi) {
        String[] split = intenturi.getFragment().split(";");
        Uri.Builder uriBuilder = intenturi.buildUpon();

        Intent intent = new Intent(Intent.ACTION_VIEW, intenturi);

        for (String aSplit : split) {
            String[] bits = aSplit.split("=", 2);
            if (bits.length == 2) {
                if ("package".equals(bits[0])) {
                    intent.setPackage(bits[1]);
                } else if ("scheme".equals(bits[0])) {
                    uriBuilder.scheme(bits[1]);
                } else if ("action".equals(bits[0])) {
                    intent.setAction(bits[1]);
                } else if ("category".equals(bits[0])) {
                    intent.addCategory(bits[1]);
                }
            }
        }
        // The data is set after the loop so that a "scheme" entry replaces the scheme of the URI
        // passed to the constructor.
        intent.setData(uriBuilder.build());
        return intent;
    }

    /**
     * Fallback chain: start the parsed Intent; if nothing handles it, report the failure. With no
     * package in the fragment the chain stops with a warning. Otherwise it tries the market:
     * details page for that package. If no store app is installed, a non-Amazon flavor opens the
     * store web page and the Amazon flavor shows a toast.
     */
    public static void launchIntentOrStore(Context context, Uri uri) {
        Intent intent = parseIntentFromIntentUri(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            D.I().getCrashManager().reportNonfatal(e, "launchIntent");
            if (intent.getPackage() == null) {
                NBCLog.w("ActivityStart", "No package name found in " + uri);
                return;
            }
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } catch (ActivityNotFoundException anf) {
                NBCApplication application = D.I().getApplication();
                if (!application.isAmazonFlavor()) {
                    startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent.getPackage()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Checks for a resolving activity first, so when none exists it returns silently, with no
     * toast or crash report, unlike startActivitySafely alone.
     */
    public static void launchExternal(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            startActivitySafely(context, intent);
        }
    }

    /**
     * Only ActivityNotFoundException is caught; any other exception from startActivity reaches the
     * caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            D.I().getCrashManager().reportNonfatal(activityNotFoundException, "ActivityStarter:startActivitySafely");
        }
    }

    public static void startSettings(Context context) {
        startSettings(context, null);
    }

    private static void startSettings(Context context, SettingsActivity.SettingType type) {
        startSettings(context, type, null);
    }

    /**
     * The setting type is stored by ordinal under "settingType", so reordering the SettingType
     * constants changes which screen a stored value selects. A null type adds nothing, and a
     * bundle is created with capacity 1 only when the type needs one.
     */
    private static void startSettings(Context context, SettingsActivity.SettingType type, Bundle bundle) {
        if (type != null) {
            if (bundle == null) {
                bundle = new Bundle(1);
            }
            bundle.putInt("settingType", type.ordinal());
        }
        startActivitySafely(context, ActivityStarter.getNewActivityIntent(context,
                SettingsActivity.class, bundle));
    }

    public static void startNotificationSettings(Context context) {
        startSettings(context, SettingsActivity.SettingType.NOTIFICATION_SETTINGS);
    }

    public static void startLiveAudioActivity(Context context) {
        startActivitySafely(context, getNewActivityIntent(context, LiveAudioActivity.class, null));
    }
}
