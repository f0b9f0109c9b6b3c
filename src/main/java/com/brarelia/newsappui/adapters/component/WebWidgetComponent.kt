/*
 * Hosts one lazily built WebView inside recycled ViewGroups and moves it between host views as
 * they are bound and unbound. The outer component forwards bind and unbind to an inner component
 * when it holds one. The inner component's WebViewClient drives what is visible. A page start
 * shows the progress header. A main-frame error or HTTP error sets a failure flag and hides both
 * views. A page finish hides the header and shows the WebView only if no failure was flagged since
 * the last start. Bind attaches and resumes the WebView, and unbind detaches and pauses it.
 */
package com.brarelia.newsappui.adapters.component

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.utils.removeFromParent
import com.brarelia.newsappui.R
import com.brarelia.newsappui.utils.ActivityStarter

class WebWidgetComponent protected constructor() : Component<ViewGroup>(0, ViewGroup::class.java) {
    private var widgetComponent: WebWidgetComponentInner? = null

    override fun onBind(view: ViewGroup) {
        widgetComponent?.onBind(view)
    }

    override fun onUnbind(view: ViewGroup) {
        widgetComponent?.onUnbind(view)
    }

    /**
     * Internal WebWidgetComponent
     */
    private class WebWidgetComponentInner protected constructor() : Component<ViewGroup>(0, ViewGroup::class.java) {
        val url: String? = null
        var progressHeader: View? = null

        /**
         * True between page start and page finish; an error on its own does not clear it.
         */
        var loading = false
        /**
         * Set when the main page fails; the finished callback then keeps the view hidden.
         */
        private var loadFailed = false

        /**
         * When true, bind returns without attaching the WebView, and the next unbind destroys it
         * after detaching it.
         */
        private var destroyOnNextUnbind = false

        /**
         * Built on first access from bind or unbind, with JavaScript enabled and the cache
         * bypassed on every load.
         */
        private val webView by lazy {
            object : WebView(context) {

            }.apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                settings.javaScriptEnabled = true
                settings.cacheMode = WebSettings.LOAD_NO_CACHE

                webViewClient = object : WebViewClient() {
                    @Suppress("OverridingDeprecatedMember")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        Bundle().apply {
                            putString("id", url)
                        }.let {
                            ActivityStarter.startMainActivity(view.context, it)
                        }
                        return true
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        NBCLog.d("WebWidget", "LOADING: $url")
                        progressHeader?.visibility = View.VISIBLE
                        loading = true
                        // Clearing the flag here lets a reload after a failure show the page
                        // again.
                        loadFailed = false
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        NBCLog.d("WebWidget", "FINISHED: $url")
                        progressHeader?.visibility = View.GONE
                        view.visibility = if (loadFailed) View.GONE else View.VISIBLE
                        loading = false
                        // Resets the height to WRAP_CONTENT, replacing the fixed height that bind
                        // assigns, so the view can grow to fit the loaded content; the remeasure
                        // and redraw below apply it.
                        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        view.requestLayout()
                        view.postInvalidate()
                    }

                    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                        super.onReceivedError(view, errorCode, description, failingUrl)
                        NBCLog.d("WebWidget", "ERROR: $errorCode")
                        // Set before page finish arrives, so that callback keeps the view hidden.
                        loadFailed = true
                        progressHeader?.visibility = View.GONE
                        view.visibility = View.GONE
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                        super.onReceivedError(view, request, error)
                        NBCLog.d("WebWidget", "ERROR: Error code=" + error?.errorCode + " Description=" + error?.description)
                        // A failed image or other sub-resource leaves the page shown.
                        if (request?.isForMainFrame == false) return
                        // A null request does not return early, because null == false is false, so
                        // it counts as a main-frame failure.
                        loadFailed = true
                        progressHeader?.visibility = View.GONE
                        view.visibility = View.GONE
                    }

                    @TargetApi(Build.VERSION_CODES.M)
                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, response: WebResourceResponse?) {
                        super.onReceivedHttpError(view, request, response)
                        NBCLog.d("WebWidget", "ERROR: Status code=" + response?.statusCode + " Reason=" + response?.reasonPhrase)
                        // Same rule as above: a 404 on the page itself hides the widget, while a
                        // 404 on one of its images is ignored.
                        if (request?.isForMainFrame == false) return
                        loadFailed = true
                        progressHeader?.visibility = View.GONE
                        view.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Bind the web widget to a view, moving its WebView into that view.
         *
         * @param view the view into which the web widget will load
         */

        override fun onBind(view: ViewGroup) {
            // A widget marked for destruction is never reattached.
            if (destroyOnNextUnbind) {
                return
            }

            progressHeader = view.findViewById(R.id.progressHeader)

            NBCLog.d("WebWidget", "BIND " + hashCode())
            // Detach the web view from any other parent first, then bind it to the frame layout;
            // a web view already in this view stays
            if (webView.parent != view) {
                webView.removeFromParent()
                view.addView(webView)
            }
            // Fixes the height at the WebView's current height, which is 0 if it was never laid
            // out, until the next page finish restores WRAP_CONTENT.
            webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, webView.height)
            // Undoes the onPause from the previous unbind.
            webView.onResume()

            webView.apply {
                // Requests another layout on a later pass of the message loop, after the add and
                // the new layout params have taken effect.
                post { requestLayout() }
            }
        }

        override fun onUnbind(view: ViewGroup) {
            NBCLog.d("WebWidget", "UNBIND " + hashCode())
            // Detached and paused on every unbind; the next bind reattaches and resumes it.
            webView.removeFromParent()
            webView.onPause()

            if (destroyOnNextUnbind) {
                // Destroyed only after it has been removed from its parent above.
                webView.destroy()
            }
        }
    }
}
