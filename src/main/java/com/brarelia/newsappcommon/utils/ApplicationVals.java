package com.brarelia.newsappcommon.utils;

import android.app.Service;

import java.util.Map;

/**
 *
 * This is a wrapper for the app's related values
 * that we need to distribute throughout the application.
 *
 */
public interface ApplicationVals {

    /**
     * The platforms an app build can target.
     */
    public enum Platform {MOBILE, OTT};

    public Platform getPlatform();

    /*
     * Instrumentation Data
     */
    public Map<String, Object> getNielsenMappings();
    public String getAnalyticsAppName();
    public String getAnalyticsPlatform();
    public String getAnalyticsPagePlatform();
    public String getComscoreAppName();
    public String getComscorePlatformName();
    public String getComscorePublisher();
    public String getComscoreC2();
    public String getComscoreEntityName();

    /*
     * Application related data
     */
    public String getAppIdentity();
    public String getFullappname();
    public String getAppPlatformIdentity();
    public String getDeepalyticsAppName();
    public String getNewsItemsDatabaseName();
    public String getSearchProviderAuthority();
    public String getVideoAssetType();
    public String getVersionName();
    /**
     * Bounded to Service subclasses so the result can be used directly to start or bind the feeds
     * service.
     */
    public Class<? extends Service> getFeedsServiceClass();
    public String getDefaultTopPriorityFeedId();
    public String getBuildFlavor();

    /*
     * Setting related values for page model
     */
    public String getModelDataChangeMessage();

    /*
     * Urban Airship related values
     */
    public Map<String, String> getDefaultUAMappings();
    /**
     * Tells whether push goes through Urban Airship; the default mappings supply the keys
     * NBCAutopilot reads, such as "kUrbanAirshipKey".
     */
    public boolean usesUrbanAirshipPush();
}
