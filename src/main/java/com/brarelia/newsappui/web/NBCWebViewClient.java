/*
 * Handles page events for an NBCWebView. onPageStarted starts a stopwatch, and onPageFinished adds
 * the elapsed time as a load sample, reports the load statistics and notifies the attached
 * StoryView. shouldOverrideUrlLoading routes link taps by scheme and host. Intent URIs are
 * launched restricted to browsable targets, and story-host URLs are looked up as news items and
 * shown in the StoryView. Other web links open the main activity, and other schemes go to an
 * external app. Main-activity launches happen only after setVisibleHint(true).
 */
package com.brarelia.newsappui.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.instrumentation.Statistics;
import com.brarelia.newsappcommon.instrumentation.StopWatch;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappui.utils.ActivityStarter;
import com.brarelia.newsappui.views.StoryView;

import java.net.URISyntaxException;

import rx.android.schedulers.AndroidSchedulers;

public class NBCWebViewClient extends WebViewClient {

    private final AnalyticsEventTracker eventTracker;
    private final String PAGE_LOAD_STATS = "PageLoad";
    private final String EXTERNAL_PAGE_LOAD_STATS = "ExternalPageLoad";
    private final String STORY_LOAD_STATS = "StoryLoad";
    private final Statistics statistics;
    private final ApplicationConfiguration appConfig;
    private final StoryView storyView;
    /**
     * Null until setVisibleHint is first called. In shouldOverrideUrlLoading null counts as not
     * hidden, and in handleUrlWithActivity it counts as not visible.
     */
    private Boolean visibleHint = null;
    private boolean isStory = false;
    /**
     * URL passed to the last onPageStarted; a link that contains it is left for the WebView to
     * load.
     */
    private String lastKickedUrl = "";

    /**
     * Restarted on each page start; its elapsed time at finish becomes the sample.
     */
    private StopWatch stopwatch = new StopWatch("WebViewClient", "Timing");

    public NBCWebViewClient() {
        // With no story view, story links fall back to the main activity.
        this(null);
    }

    public NBCWebViewClient(final StoryView storyView) {
        eventTracker = D.I().getEventTracker();
        statistics = D.I().getStatistics();
        appConfig = D.I().getAppConfig();
        this.storyView = storyView;
    }

    /**
     * Logs the callback's URL next to the view's current and original URLs so they can be
     * compared.
     */
    private void dumpForState(final String what, final String url, final String wvu, final String wvou) {
        String TAG = "NBCWebViewClient";
        NBCLog.d(TAG, "*****" + what + "*****");
        NBCLog.d(TAG, "        : " + url);
        NBCLog.d(TAG, "    wvu : " + wvu);
        NBCLog.d(TAG, "    wvou: " + wvou);
        NBCLog.d(TAG, "**********");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        stopwatch.mark("onPageFinished " + url);
        stopwatch.report();
        if (isStory) {
            statistics.addSample(PAGE_LOAD_STATS,
                    stopwatch.getElapsed());
        } else {
            statistics.addSample(EXTERNAL_PAGE_LOAD_STATS,
                    stopwatch.getElapsed());
        }
        // Every series is reported after each finished page, whether or not it received a new
        // sample.
        statistics.report(STORY_LOAD_STATS);
        statistics.report(PAGE_LOAD_STATS);
        statistics.report(EXTERNAL_PAGE_LOAD_STATS);
        dumpForState("onPageFinished", url, view.getUrl(), view.getOriginalUrl());
        if (storyView != null) {
            storyView.onPageLoadFinish(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        lastKickedUrl = url;
        stopwatch.start();
        stopwatch.mark("onPageStarted " + url);
        dumpForState("oneageStarted", url, view.getUrl(), view.getOriginalUrl());
        if (storyView != null) {
            storyView.onPageLoadStart(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The cast requires this client to be set only on NBCWebView instances.
        final NBCWebView webView = (NBCWebView) view;
        NBCLog.v("NBCWebViewClient", "url loading " + url);

        final Uri uri = Uri.parse(url);
        if ((uri == null) ||
                ((visibleHint != null) &&
                        (!visibleHint) &&
                        (!appConfig.getConfig().isUrlFromValidStoryHost(url))) ||
                (url.contains(lastKickedUrl))) {
            // Returning false lets the WebView load the URL itself. This happens for an unparsed
            // URI, for a non-story host while the view is marked hidden, or for a URL that
            // contains the last started URL.
            return false;
        }

        if ("intent".equals(uri.getScheme())) {
            final Uri intentUri = browsableIntentUri(uri);
            if (intentUri != null) {
                // If the intent cannot be parsed, the link is dropped, but true is still returned
                // so the WebView does not load it.
                ActivityStarter.launchIntentOrStore(view.getContext(), intentUri);
            }
        } else if ("js-frame".equals(uri.getScheme()) ||
                "http".equals(uri.getScheme()) ||
                "https".equals(uri.getScheme())) {
            if ("rtsp".equals(uri.getScheme())) {
                doRTSP(view,uri);
                return true;
            }
            // Story-host URLs, including js-frame ones, are looked up as news items with the URL
            // itself as the id.
            if (appConfig.getConfig().isUrlFromValidStoryHost(url)) {
                loadStory(url,webView);
                return true;
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                handleUrlWithActivity(webView, url);
                return true;
            }

            return false;
        } else {
            // Any other scheme, such as mailto or tel, is handed to an external app.
            ActivityStarter.launchExternal(view.getContext(), uri);
        }
        return true;
    }

    public void setVisibleHint(boolean visibleHint) {
        // Decides whether fallbacks may start the main activity and whether a hidden page may
        // navigate off the story hosts.
        this.visibleHint = visibleHint;
    }

    /** Rebuilds an intent uri so that it only targets browsable activities, without an explicit component. */
    private static Uri browsableIntentUri(final Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and the selector leaves resolution to the system, so the link
            // cannot name a specific activity. setSelector exists only from API 15.
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
        } catch (URISyntaxException e) {
            NBCLog.w("DEBUG", "", e);
            // Null tells the caller to drop the link.
            return null;
        }
    }

    private void loadStory(final String id, final NBCWebView webView) {
        // Results arrive on the main thread, where the story view and activity launches are used.
        D.I().getApiManager().getNewsItemIfNotLocal(id).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new ReportErrorObserver<NewsItem>("NBCWebViewClient:shouldOverrideUrl") {
                    @Override
                    public void onNext(NewsItem item) {
                        NBCLog.d("WebViewClient", "onNext: " + item);
                        // A missing item, or no story view to show it in, falls back to the main
                        // activity with the URL.
                        if (item == null || storyView == null) {
                            handleUrlWithActivity(webView, id);
                        } else {
                            storyView.loadStory(item);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed lookup is reported, then falls back to the main activity in the
                        // same way as a missing item.
                        D.I().getCrashManager().reportNonfatal(e, "webclient:getNewsItem");
                        handleUrlWithActivity(webView, id);
                    }
                });
    }

    private void handleUrlWithActivity(final View view, final String id) {
        // Launches only when the view is marked visible; null or false drops the link, so
        // background pages do not start activities.
        if ((visibleHint != null) && (visibleHint)) {
            Bundle extras = new Bundle();
            // The main activity receives the URL under the key "id".
            extras.putString("id", id);
            ActivityStarter.startMainActivity(view.getContext(), extras);
        }
    }

    /** Hands an RTSP uri to an external activity. */
    private void doRTSP(final WebView view,final Uri uriWithRtsp) {
        Intent videoRtspIntent = new Intent();
        videoRtspIntent.setData(uriWithRtsp);
        videoRtspIntent.setAction(android.content.Intent.ACTION_VIEW);
        // NEW_TASK allows starting the activity from a context that is not an activity.
        videoRtspIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing handler or any other failure is logged instead of thrown.
        try {
            view.getContext().startActivity(videoRtspIntent);
        } catch (Exception e) {
            NBCLog.w("DEBUG", "", e);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Tracked with the failing URL as the item id and the code and description as the reason,
        // e.g. code -2 with description "x" gives "-2 x".
        eventTracker.trackEventStoryLoadError(failingUrl, errorCode + " " + description);
        NBCLog.i("NBCWEB", String.format("Error! code:%d desc:%s url:%s", errorCode, description, failingUrl));
    }
}
