/*
 * A pager page that shows one news item in a web view, keeping the web view hidden behind a
 * progress header until enough of the page has loaded. loadStory or onResume asks the web view to
 * load the item, and onPageLoadStart and onPageLoadFinish bracket each load, resetting the header
 * and then recording load time and load analytics. Lifecycle and visibility calls from the pager
 * set the active, isVisible and wasStopped flags, and article views are tracked only once the page
 * is active, visible and loaded. onDestroy sets isDestroyed, which the load callbacks and the
 * posted runnables check before doing their work.
 */
package com.brarelia.newsappui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.adapters.LifecyclePagerAdapter;
import com.brarelia.newsappui.adapters.component.ComponentBinder;
import com.brarelia.newsappui.adapters.component.StandardComponentItemsKt;
import com.brarelia.newsappui.fragments.SimpleWebFragment;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.utils.Timer;
import com.brarelia.newsappui.web.NBCWebView;
import com.brarelia.newsappui.web.NBCWebViewClient;
import com.brarelia.newsappui.web.StoryJSInterface;

public class StoryView extends FrameLayout implements LifecyclePagerAdapter.Item, TextSizer.Listener {
    private final AnalyticsEventTracker eventTracker = D.I().getEventTracker();
    private final TextSizer textSizer = D.I().getTextSizer();
    public SimpleWebFragment webFragment;
    private String lastLoaded = "";
    private boolean isLoading;
    private boolean isLoaded;
    private boolean isDestroyed;
    private boolean active;
    private boolean isVisible;
    private boolean wasStopped = true;
    private NewsItem newsItem = null;
    private boolean webViewShown;
    /**
     * Load-time buckets: onTimeout reports UPDATE_TIME_LONG, while onComplete grades the elapsed
     * time, so 7000 ms sends UPDATE_TIME_MED, 4500 ms sends UPDATE_TIME_SHORT and 2500 ms sends
     * nothing.
     */
    Timer timer = new Timer(){
        @Override
        protected void onTimeout() {
            eventTracker.trackEventStoryLoadTime(newsItem.getId(),AnalyticsAction.UPDATE_TIME_LONG);
        }

        @Override
        protected void onComplete() {
            long elapsedTimeMillis = getElapsedTimeMillis();
            if(elapsedTimeMillis > 6000){
                eventTracker.trackEventStoryLoadTime(newsItem.getId(),AnalyticsAction.UPDATE_TIME_MED);
            }else if(elapsedTimeMillis > 3000){
                eventTracker.trackEventStoryLoadTime(newsItem.getId(),AnalyticsAction.UPDATE_TIME_SHORT);
            }
        }
    };
    private long storyLoadStartTime = 0;
    /**
     * Posted 2 s after a load finishes so the page has had time to lay out; hasContent then tells
     * a real story from a near-empty page.
     */
    private final Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed) {
                return;
            }
            if (hasContent()) {
                eventTracker.trackEventStoryLoad();
            } else {
                eventTracker.trackEventStoryLoadBlank();
            }
        }
    };
    /**
     * Posted 2 s after the story is shown on an active, visible, loaded page, to tell the web view
     * the story is on screen.
     */
    private final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed) {
                return;
            }

            webView.onStoryDisplayed();
        }
    };
    private View progressHeader;
    private NBCWebView webView;
    private NewsItem lastTrackedNewsItem;
    private final NBCWebViewClient webViewClient = new NBCWebViewClient(this);
    private final StoryJSInterface storyJSInterface;

    public StoryView(Context context, NewsItem newsItem) {
        super(context);
        // The client starts with a hidden hint, and setVisibleHint updates it once the pager
        // reports visibility.
        webViewClient.setVisibleHint(false);
        storyJSInterface = new StoryJSInterface();
        inflate(context, R.layout.story_view, this);

        webView = (NBCWebView) findViewById(R.id.webView);
        this.newsItem = newsItem;
        webView.setWebViewClient(webViewClient);

        progressHeader = findViewById(R.id.progressHeader);
        // Without an item there is no JS interface, header content or external note; a later
        // loadStory supplies the item but none of these.
        if(newsItem != null){
            webView.useJSInterface(storyJSInterface);
            new ComponentBinder(progressHeader,0)
                .bindComponents(StandardComponentItemsKt.newsItemViewComponents(this.newsItem));
            setExternalNote();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                NBCLog.d("NBCWebView","progress changed: " + newProgress + ", " + view.getContentHeight());
                // Reveals the page early: 60% progress with content height 0 keeps the header,
                // while 60% with some height, or any progress above 80%, shows the web view.
                if((newProgress > 50 && view.getContentHeight() > 0) || newProgress > 80){
                   showIfNeeded();
                }
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
    }

    private void setExternalNote(){
        final String externalUrl = newsItem.getLinkOut();
        if(externalUrl != null){
            Uri uri = Uri.parse(newsItem.getLinkOut());
            // The loading-from note appears only when the link has a host; a link that parses
            // without one leaves the note hidden.
            if(!TextUtils.isEmpty(uri.getHost())){
                final TextView view = (TextView) findViewById(R.id.loading);
                view.setVisibility(VISIBLE);
                view.setText(getResources().getString(R.string.loading_from,uri.getHost()));
            }
        }
    }

    private void showIfNeeded(){
        // One reveal per load: onPageLoadStart clears webViewShown, so later progress callbacks of
        // the same load do nothing.
        if(!webViewShown) {
            webView.animate().alpha(1).start();
            progressHeader.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressHeader.setVisibility(GONE);
                }
            }).start();
            webViewShown = true;
        }
    }

    public void loadStory(NewsItem newsItem){
        this.newsItem = newsItem;
        loadNewsItem();
    }

    private void loadNewsItem() {
        // A load already in progress, or a destroyed view, is left alone. The same id is not
        // reloaded, and only a new load starts the 10 s timer.
        if (isLoading || isDestroyed) return;
        if(newsItem == null) return;
        if(!newsItem.getId().equals(lastLoaded)) {
            webView.loadNewsItem(newsItem);
            timer.start(10000);
        }
        // lastLoaded is updated even when the load is skipped, and loadUrl writes URLs into the
        // same field.
        lastLoaded = newsItem.getId();
    }

    public boolean isLoaded() {
        return isLoaded && !isDestroyed;
    }

    public void onPageLoadStart(String newsItemId) {
        if (isDestroyed) {
            return;
        }
        // The start time feeds the load duration sent from onPageLoadFinish, which resets it to 0.
        storyLoadStartTime = System.currentTimeMillis();
        storyJSInterface.newsItemId = newsItemId;
        webView.scrollTo(0,0);
        webView.setAlpha(0);
        webViewShown = false;
        progressHeader.setAlpha(1);
        progressHeader.setVisibility(VISIBLE);
        // When the loading id matches neither the item id nor its link-out, a different page is
        // loading, so the note is recomputed and the header icon and text are cleared.
        if(newsItem != null && !(newsItem.getId().equals(newsItemId) || (newsItem.getLinkOut() != null && newsItem.getLinkOut().equals(newsItemId)))){
            setExternalNote();
            ((ImageView)findViewById(R.id.itemview_icon)).setImageBitmap(null);
            ((TextView)findViewById(R.id.itemview_text)).setText(null);
        }
        isLoading = true;
        isLoaded = false;
    }

    public void onPageLoadFinish(final String url) {
        showIfNeeded();
        // This URL check runs before the destroyed check, so a destroyed view still passes
        // matching URLs to webFragment.
        if(webFragment != null && url.startsWith("http://www.portal.example/search")){
            webFragment.setUrl(url);
        }
        if (isDestroyed) {
            return;
        }
        // Tracking needs isLoading, which only onPageLoadStart sets, so a finish without a
        // matching start records nothing.
        if (isLoading) {
            webView.postDelayed(trackingRunnable, 2000);
            eventTracker.trackDeepalyticsStoryLoaded(url,System.currentTimeMillis() - storyLoadStartTime);
            storyLoadStartTime = 0;
        }
        isLoaded = true;
        isLoading = false;
        // Article analytics are requested only for an item not equal to lastTrackedNewsItem, so
        // finishing the same item again just reschedules the notify runnable.
        onStoryVisibilityChanged(newsItem != null && !newsItem.equals(lastTrackedNewsItem));
        timer.stop();
    }

    public boolean hasContent() {
        // Both sides are in pixels, since getDimension converts the resource value, so the page
        // counts as having content only when it is taller than the approximate empty height.
        return !isDestroyed && webView.getMeasuredHeight() > this.getResources().getDimension(R.dimen.empty_page_height_approx);
    }

    private void onStoryVisibilityChanged(boolean triggerAnalytics) {
        // All four conditions must hold; the lifecycle, visibility and load callbacks each call
        // this again, so it runs as soon as the last one becomes true.
        if (!active || isDestroyed || !isLoaded || !isVisible) {
            return;
        }
        webView.postDelayed(notifyRunnable, 2000);
        if (triggerAnalytics && newsItem != null){
            eventTracker.trackPageArticle(newsItem);
            if(D.I().getAppConfig().getConfig().getAppIndexingEnabled()) {
                D.I().getAppIndexer().startArticleView(newsItem);
            }
        }
        // Recorded even when analytics were not triggered, so a later finish of the same item does
        // not track it again.
        lastTrackedNewsItem = newsItem;
    }

    @Override
    public void onResume() {
        webView.onResume();
        active = true;
        loadNewsItem();
        textSizer.addListener(this);

        // wasStopped starts true, so the first resume and every resume after onStop re-track the
        // article, while a resume after only onPause does not.
        if (wasStopped) {
            onStoryVisibilityChanged(true);
        }
        wasStopped = false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        active = false;
        textSizer.removeListener(this);
        webView.onPause();
    }

    @Override
    public void setVisibleHint(boolean isVisible) {
        this.isVisible = isVisible;
        webView.setVisibleHint(isVisible);
        webViewClient.setVisibleHint(isVisible);
        onStoryVisibilityChanged(true);
    }

    @Override
    public void onStop() {
        wasStopped = true;
    }

    @Override
    public void onDestroy() {
        // Runs once; the web view is taken out of its parent and its pending runnables dropped
        // before it is destroyed.
        if (isDestroyed) {
            return;
        }
        isDestroyed = true;
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeCallbacks(trackingRunnable);
        webView.removeCallbacks(notifyRunnable);
        webView.destroy();
    }

    public void loadUrl(String url){
        if(!url.equals(lastLoaded)){
            webView.loadUrl(url);
        }
        lastLoaded = url;
    }

    public float getWebScrollY(){
        return webView.getScrollY();
    }

    public float getWebScrollMaxY(){
        int webcontent = webView.getContentHeight();
        // Scrollable range in screen pixels: content height 2000 at scale 1.5 in a view 1000
        // pixels high gives 1999 × 1.5 − 1000 = 1998.5.
        return (webcontent - 1) * webView.getScale() - webView.getHeight();
    }

    @Override
    public void sizeChanged(int textSize) {
        // Text size changes arrive only while the page is resumed, since the listener is added in
        // onResume and removed in onPause.
        webView.setTextZoom(textSize);
    }
}
