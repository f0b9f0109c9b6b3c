package com.brarelia.newsappui.injection;

/**
 * Finds the mobile app's dependency graph, the one the Application installed.
 */
public class D {

    public static MobileAppModule I() {
        return (MobileAppModule) com.brarelia.newsappcommon.injection.D.I();
    }
}
