/*
 * Nightly's Application: it installs NightlyAppModule as the dependency graph and keeps itself in
 * a static for getInstance.
 */
package com.eltevio.nightlynews.application;

import com.brarelia.newsappcommon.injection.AppModule;
import com.brarelia.newsappui.application.NBCMobileApplication;
import com.eltevio.nightlynews.injection.NightlyAppModule;

/**
 * The Nightly app's Application: its dependency graph is NightlyAppModule.
 */
public class NightlyNewsApplication extends NBCMobileApplication {

    public static NightlyNewsApplication app;

    public static NightlyNewsApplication getInstance() {
        return app;
    }

    @Override
    protected AppModule createAppModule() {
        return new NightlyAppModule(this);
    }

    @Override
    public void onCreate() {
        // This is set before super.onCreate, so getInstance already returns this instance while
        // the parent's onCreate runs. Until then it returns null.
        app = this;
        super.onCreate();
    }
}
