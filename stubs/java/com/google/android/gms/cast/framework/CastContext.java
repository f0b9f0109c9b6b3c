/*
 * Stand-in for the Cast framework's CastContext: reads the options from the provider that the
 * manifest names and holds the session manager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext shared;

    private final SessionManager sessionManager = new SessionManager();
    private final CastOptions castOptions;

    private CastContext(CastOptions options) {
        castOptions = options;
    }

    /**
     * Works from any thread; the SDK's getSharedInstance throws IllegalStateException when not
     * called on the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                String name = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                OptionsProvider provider = (OptionsProvider) Class.forName(name).newInstance();
                // Only getCastOptions is called; the provider's additional session providers are
                // never asked for, unlike the SDK.
                shared = new CastContext(provider.getCastOptions(context.getApplicationContext()));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to load the options provider", e);
            }
        }
        return shared;
    }

    public SessionManager getSessionManager() { return sessionManager; }

    public CastOptions getCastOptions() { return castOptions; }
}
