/*
 * Renders a NewsItem as a widget: the injected TemplateExpander fills the template with the asset
 * path from resources, and the HTML is loaded with the item URL as base and history URL.
 * setWebViewClient also keeps a typed reference when the client is an NBCWebViewClient.
 */
package com.brarelia.newsappui.web

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.WebViewClient
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.template.TemplateExpander
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D

class WidgetWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : NBCWebView(context, attrs, defStyle) {

    private var webViewClient: NBCWebViewClient? = null

    private val storyExpander: TemplateExpander = D.I().templateExpander

    override fun setWebViewClient(client: WebViewClient?) {
        super.setWebViewClient(client)
        // The safe cast leaves the field null for a null client or any other client type.
        webViewClient = client as? NBCWebViewClient
    }
    /*
     * Expand the widget template for the given item and load it into the web view.
     */
    fun loadWidget(widgetItem: NewsItem) {
        val assetPath: String = context.getString(R.string.template_asset_path)

        val expandedWidget = storyExpander.expandWidget(widgetItem, assetPath)
        // A null or empty expansion skips loading and keeps the current content.
        if (!TextUtils.isEmpty(expandedWidget)) {
            try {
                loadDataWithBaseURL(widgetItem.url, expandedWidget, "text/html", "utf-8", widgetItem.url)
            } catch (npe: NullPointerException) {
                // A NullPointerException while loading is reported as non-fatal rather than
                // crashing.
                D.I().crashManager.reportNonfatal(npe, "expandStory")
            }
        }
    }
}
