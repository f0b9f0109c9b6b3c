package com.brarelia.newsappcommon.injection;

/**
 * Finds the app's dependency graph. I() is null until the Application has installed it.
 */
public class D {

    private static AppModule module;

    public static AppModule I() {
        return module;
    }

    public static void install(AppModule appModule) {
        module = appModule;
    }
}
