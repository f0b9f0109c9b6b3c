/*
 * Binds a NewsItem widget into a WidgetWebView: onBind sets mixed content handling, a JavaScript
 * interface tagged with an item id and a web view client, then loads the widget. onUnbind removes
 * the client and clears the view.
 */
package com.brarelia.newsappui.adapters.component

import android.os.Build
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappui.R
import com.brarelia.newsappui.web.NBCWebViewClient
import com.brarelia.newsappui.web.StoryJSInterface
import com.brarelia.newsappui.web.WidgetWebView

class GenericWidgetComponent (
        private val widgetItem: NewsItem,
        private val hostId: String = "",
        viewId: Int = R.id.itemview_webview)
    : Component<WidgetWebView>(viewId, WidgetWebView::class.java) {
    private val storyJsInterface: StoryJSInterface = StoryJSInterface()

    override fun onBind(view: WidgetWebView) {
        // Mixed content mode exists only from API 21, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val settings = view.getSettings()
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // An empty hostId means the widget's own id is used.
        storyJsInterface.newsItemId = if (hostId.isEmpty()) widgetItem.id else hostId
        view.useJSInterface(storyJsInterface)
        view.webViewClient = NBCWebViewClient()
        view.loadWidget(widgetItem)
    }

    override fun onUnbind(view: WidgetWebView) {
        view.webViewClient = null
        view.clearView()
    }
}
