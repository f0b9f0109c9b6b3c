/*
 * Shows news stories in a WebView. loadNewsItem asks the template expander for a story's HTML and
 * loads the result on the main thread, using the story URL as the base so relative links resolve
 * against it. The Java object that page scripts call is registered under the name
 * StoryJSInterface. onPause removes it and onResume adds it back, while setVisibleHint pauses and
 * resumes the view without touching it. The chrome client supplies page progress and sends page
 * console output to the log by level. Action modes are wrapped so that the open one can be closed
 * when a story is displayed.
 */
package com.brarelia.newsappui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.template.TemplateExpander;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.injection.D;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class NBCWebView extends NestedScrollWebView {
    private final AnalyticsEventTracker eventTracker;
    private final TemplateExpander storyExpander;
    /**
     * Object exposed to page scripts, kept here so onResume can register it again after onPause
     * has removed it.
     */
    private StoryJSInterface storyJsInterface;
    /**
     * Last value passed to onProgressChanged, which WebChromeClient reports from 0 to 100. It is 0
     * until the first report, and getProgress returns it in place of the WebView's own value.
     */
    private int progress;
    /**
     * Story currently shown. Its id decides whether loadNewsItem expands again, and while it is
     * set reload does nothing.
     */
    private NewsItem newsItem;
    /**
     * Open action mode, set and cleared by ActionModeStateCallback; null when there is none.
     */
    private ActionMode mActionMode;
    /**
     * The latest story expansion; a newer story cancels it so its HTML never loads over the newer
     * one.
     */
    private Subscription expandSubscription;


    public NBCWebView(Context context) {
        super(context);
        eventTracker = D.I().getEventTracker();
        storyExpander = D.I().getTemplateExpander();
        // The collaborators are fetched before init runs, and init reads the text size from the
        // same source.
        init();
    }

    public NBCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventTracker = D.I().getEventTracker();
        storyExpander = D.I().getTemplateExpander();
        init();
    }

    public NBCWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eventTracker = D.I().getEventTracker();
        storyExpander = D.I().getTemplateExpander();
        init();
    }

    /**
     * Detaches the JS interface and clears the drawing cache while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        removeJSInterface();
        // Frees the cached bitmap while the view is paused.
        destroyDrawingCache();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers again the interface that onPause removed; does nothing if useJSInterface was
        // never called.
        addJSInterface();
    }

    /** Resumes or pauses the underlying web view without touching the JS interface. */
    public void setVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            super.onResume();
        } else {
            super.onPause();
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // The wrapper lets mActionMode follow the mode's lifetime, so onStoryDisplayed can finish
        // a text selection that is still open.
        ActionMode.Callback wrapper = new ActionModeStateCallback(callback);
        return super.startActionMode(wrapper);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Layout previews in the editor skip all setup, including the web settings and the chrome
        // client.
        if (isInEditMode()) {
            return;
        }

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // Starts at the app's stored text size; setTextZoom changes it later.
        webSettings.setTextZoom(D.I().getTextSizer().getTextSize());
        // setMixedContentMode exists only from API 21. A secure page loads no insecure content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Stored for getProgress.
                progress = newProgress;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                final String message = consoleMessage.message() +
                        " -- From line " +
                        consoleMessage.lineNumber() +
                        " of " +
                        consoleMessage.sourceId();
                final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
                // Each console level goes to the matching log level, except that LOG goes to info
                // and TIP goes to verbose.
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    NBCLog.e("NBCWEB", message);
                } else if (level == ConsoleMessage.MessageLevel.WARNING) {
                    NBCLog.w("NBCWEB", message);
                } else if (level == ConsoleMessage.MessageLevel.LOG) {
                    NBCLog.i("NBCWEB", message);
                } else if (level == ConsoleMessage.MessageLevel.DEBUG) {
                    NBCLog.d("NBCWEB", message);
                } else if (level == ConsoleMessage.MessageLevel.TIP) {
                    NBCLog.v("NBCWEB", message);
                }
                // Returning true marks the message as handled by this client.
                return true;
            }
        });

        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setTextZoom(int textSize) {
        // Writes the zoom only when it differs from the current value, and does nothing if there
        // are no settings.
        if (this.getSettings() != null && this.getSettings().getTextZoom() != textSize) {
            this.getSettings().setTextZoom(textSize);
        }
    }

    public void useJSInterface(StoryJSInterface storyJsInterface) {
        // Removes the old binding first so that only the new object is bound under the name.
        // Passing null still clears the name.
        removeJSInterface();
        this.storyJsInterface = storyJsInterface;
        addJSInterface();
    }

    @SuppressLint("AddJavascriptInterface")
    private void addJSInterface() {
        // Null means useJSInterface has not been called, so nothing is registered.
        if (storyJsInterface != null) {
            addJavascriptInterface(storyJsInterface, "StoryJSInterface");
        }
    }

    private void removeJSInterface() {
        // A failure while removing is logged and swallowed, so pausing does not throw.
        try {
            removeJavascriptInterface("StoryJSInterface");
        } catch (Exception e) {
            NBCLog.w("DEBUG", "", e);
        }
    }

    public void onStoryDisplayed() {
        // Runs the page's storyIsDisplayed function through a javascript: URL, then closes any
        // open selection action mode.
        loadUrl("javascript:storyIsDisplayed()");
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void loadNewsItem(final NewsItem newNewsItem) {
        // A null item is ignored and the current story stays.
        if (newNewsItem == null) {
            return;
        }
        // Expansion runs only for a different id, so passing the same story again neither tracks
        // another open nor reloads the page.
        if (newsItem == null || !newsItem.getId().equals(newNewsItem.getId())) {
            newsItem = newNewsItem;
            NBCLog.d("NBCWebView", "Expanding Story: " + newNewsItem.getUrl());
            eventTracker.trackEventStoryOpen(newsItem.getId());
            if (expandSubscription != null) {
                expandSubscription.unsubscribe();
            }
            expandSubscription = storyExpander
                    .expandStory(newsItem.getId(),
                            getContext().getString(R.string.template_asset_path))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ReportErrorObserver<String>("NBCWebView:loadNewsItem") {
                        @Override
                        public void onNext(String html) {
                            // Null or empty HTML is tracked as an open error instead of being
                            // loaded as a blank page.
                            if (!TextUtils.isEmpty(html)) {
                                try {
                                    // The story URL is both the base and the history URL, so
                                    // relative resources resolve against it and history shows the
                                    // story address.
                                    loadDataWithBaseURL(newNewsItem.getUrl(),
                                            html, "text/html", "utf-8", newNewsItem.getUrl());
                                } catch (NullPointerException e) {
                                    D.I().getCrashManager()
                                            .reportNonfatal(e, "expandStory");
                                    eventTracker.trackEventStoryLoadError(newsItem.getId(), e.toString());
                                }
                            } else {
                                eventTracker.trackEventStoryOpenError(newsItem.getId(), "Empty content");
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The base observer handles the error first; then the failure is
                            // tracked against the current story.
                            super.onError(e);
                            eventTracker.trackEventStoryOpenError(newsItem.getId(), e.toString());
                        }
                    });
        }
    }

    @Override
    public void reload() {
        // Reloads only when no story has been loaded through loadNewsItem; once a story is set the
        // call does nothing. A reload failure is logged.
        if (newsItem == null) {
            try {
                super.reload();
            } catch (Exception e) {
                NBCLog.e("NBCWebView", "Failed to reload web view: ", e);
            }
        }
    }

    /**
     * A wrapper around a standard ActionMode.Callback that keeps track of the currently active action mode.
     */
    private class ActionModeStateCallback implements ActionMode.Callback {

        private final ActionMode.Callback wrappedCallback;

        public ActionModeStateCallback(ActionMode.Callback wrappedCallback) {
            this.wrappedCallback = wrappedCallback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Records the mode before delegating, so it is set even if the wrapped callback
            // declines the mode.
            mActionMode = mode;
            return wrappedCallback.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return wrappedCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return wrappedCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            wrappedCallback.onDestroyActionMode(mode);
            // Cleared after the wrapped callback runs, so onStoryDisplayed will not try to finish
            // a mode that has already ended.
            mActionMode = null;
        }
    }
}
