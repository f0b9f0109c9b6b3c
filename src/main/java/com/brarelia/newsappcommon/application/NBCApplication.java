package com.brarelia.newsappcommon.application;

import android.app.Application;

import com.brarelia.newsappcommon.injection.AppModule;
import com.brarelia.newsappcommon.injection.D;

/**
 * The app's Application: installs the dependency graph that the subclass builds, registers crash
 * reporting and counts the started activities.
 */
public abstract class NBCApplication extends Application {

    /**
     * Started and not yet stopped activities; BaseActivityHelper keeps it.
     */
    public int runningActivities = 0;

    protected abstract AppModule createAppModule();

    @Override
    public void onCreate() {
        super.onCreate();
        AppModule module = createAppModule();
        D.install(module);
        module.getFabricManager().register();
        module.getCrashManager().register();
    }

    public boolean isAmazonFlavor() {
        return "amazon".equals(D.I().getAppVals().getBuildFlavor());
    }
}
