/*
 * A bridge object that story page scripts call under the name StoryJSInterface. Media taps become
 * ShowMediaItemEvent posts on the event bus, and script errors or unknown widgets are reported as
 * non-fatal crashes.
 */
package com.brarelia.newsappui.web;

import android.webkit.JavascriptInterface;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.instrumentation.CrashManager;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappui.busevents.ShowMediaItemEvent;
import com.brarelia.newsappui.injection.D;

import de.greenrobot.event.EventBus;

public class StoryJSInterface {
    /**
     * Story id sent with every media event; it stays null until a caller sets it.
     */
    public String newsItemId;
    private EventBus eventBus;
    private CrashManager crashManager;
    private AnalyticsEventTracker eventTracker;


    public StoryJSInterface() {
        eventBus = D.I().getEventBus();
        crashManager = D.I().getCrashManager();
        eventTracker = D.I().getEventTracker();
    }

    @JavascriptInterface
    public void viewSlideshow(final String id) {
        NBCLog.i("STORY_JS_INTERFACE", String.format("slideshow id=%s", id));
        // All three media calls post the same event type with this story id and the tapped media
        // id.
        eventBus.post(new ShowMediaItemEvent(newsItemId, id));
    }

    @JavascriptInterface
    public void viewImage(String id) {
        NBCLog.i("STORY_JS_INTERFACE", String.format("image id=%s", id));
        eventBus.post(new ShowMediaItemEvent(newsItemId, id));
    }

    @JavascriptInterface
    public void viewVideo(String id) {
        NBCLog.i("STORY_JS_INTERFACE", String.format("view video id=%s", id));
        eventBus.post(new ShowMediaItemEvent(newsItemId, id));
    }

    @JavascriptInterface
    public void storyLoaded() {
    }

    @JavascriptInterface
    public void reportIssue(final String errString) {
        // Each kind of script-side problem is wrapped in its own exception class, so the crash
        // reports keep the kinds apart.
        crashManager.reportNonfatal(new WebviewJavascriptException(errString), "storyJsInterface");
    }

    @JavascriptInterface
    public void reportUnknownWidget(final String widgetType) {
        crashManager.reportNonfatal(new WebviewUnknownWidgetException(widgetType), "storyJsInterface");
    }

    public static final class WebviewJavascriptException extends RuntimeException {
        public WebviewJavascriptException(String message) {
            super(message);
        }
    }

    public static final class WebviewUnknownWidgetException extends RuntimeException {
        public WebviewUnknownWidgetException(String message) {
            super(message);
        }
    }
}
