/*
 * Builds the HTML for a web view by filling a template with a news item serialized as JSON.
 * expandStory first fetches the item, then fetches the template and the item's content, zips them,
 * and adds extra flags to the item's JSON tree. It then escapes the JSON and substitutes it, along
 * with localized relative paths, into the template. A StopWatch is marked at each stage and
 * reported when the inner stream terminates. expandWidget does the same synchronously for an item
 * already in hand, blocking on the template fetch.
 */
package com.brarelia.newsappcommon.model.template

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.brarelia.newsappcommon.R
import com.brarelia.newsappcommon.application.ApplicationConfiguration
import com.brarelia.newsappcommon.application.NBCApplication
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.instrumentation.StopWatch
import com.brarelia.newsappcommon.model.api.ApiManager
import com.brarelia.newsappcommon.model.storables.NewsItem
import com.brarelia.newsappcommon.model.storables.NewsItemContent
import rx.Observable
import rx.functions.Action0

class TemplateExpander(val templateHelpers: TemplateHelpers,
                       val appConfig: ApplicationConfiguration,
                       val objectMapper: ObjectMapper,
                       val apiManager: ApiManager,
                       val application: NBCApplication) {

    /**
     * Placeholders are matched with plain String.replace, not as regexes, so the braces are
     * literal text.
     */
    val MPSCALL_REPLACE = "mpscall = {}"
    val INPUTCONTENT_REPLACE = "{inputcontent}"
    private val RENDERMODE_REPLACE = "{render_mode}"

    /**
     * Absolute file URL of the template folder, used to rewrite "./" relative href and src
     * attributes.
     */
    val base: String = "file://${D.I().templateHelpers.folder.absolutePath}/"

    class StoryPieces(val template: String, val item: NewsItem?, val content: NewsItemContent?)

    fun expandStory(id: String, templatePath: String): Observable<String?> {
        val watch = StopWatch("ExpandStory", id)
        NBCLog.d("NBCWeb", "Start retrieve story")

        val storyFetch = apiManager.getNewsItemIfNotLocal(id)
                .doOnSubscribe(StoryFetchStart(watch))
                .doOnNext { watch.mark("End Fetch Story") }


        /**
         * The template and content fetches start only once the item arrives, because the content
         * lookup needs item.id.
         */
        return storyFetch.flatMap { item: NewsItem ->
            NBCLog.d("NBCWeb", "Got story content")

            val templateFetch = templateHelpers.getTemplate(templatePath)
                    .doOnSubscribe(TemplateFetchStart(watch))
                    .doOnNext { s: String? -> watch.mark("End Fetch Template") }

            val contentFetch = apiManager.getContentIfNotLocal(item.id)
                    .doOnSubscribe(ContentFetchStart(watch))
                    .doOnNext { watch.mark("End Fetch Content") }

            // zip emits only when both sources have produced a value, so if either completes
            // empty, no page is emitted.
            Observable.zip(templateFetch, contentFetch, { articleTemplate, content -> StoryPieces(articleTemplate, item, content) })
                    .map { pieces ->
                        watch.mark("Got all the pieces")
                        NBCLog.d("NBCWebViewClient", "expandStory lookup complete")

                        // A null item makes the map return null, which is why the stream type is
                        // String?.
                        val item = pieces.item ?: return@map null

                        val storyTree = objectMapper.valueToTree<ObjectNode>(item)

                        if (appConfig.useTestAds) storyTree.put("adCategory", item.section)

                        storyTree.put("isDebugMode", appConfig.isDebugMode)

                        // isStoryline is written only when a storyline exists, so otherwise the
                        // key is absent rather than false.
                        if (item.storyline != null) {
                            storyTree.put("isStoryline", true)
                        }
                        storyTree.put("appTriggersAdLoading", true)
                        // A null content object puts JSON nulls under content, tags and mediaList.
                        storyTree.put("content", pieces.content?.content)
                        storyTree.putPOJO("tags", pieces.content?.tags)
                        storyTree.putPOJO("mediaList", pieces.content?.mediaList)
                        storyTree.put("deviceAdvertisingId", appConfig.deviceAdvertisingId)
                        storyTree.put("buildFlavor", if (application.isAmazonFlavor) "amazon" else "android")
                        storyTree.put("appName", application.getString(R.string.app_name))
                        watch.mark("Built story tree")


                        val jsonArticleModel = objectMapper.writeValueAsString(storyTree)
                        val modifiedJsonArticleModel = escapeJsonForScript(jsonArticleModel.replace("<script", "<xscript").replace("script>", "xscript>"))
                        watch.mark("Serialized story tree")


                        // Stays "{}" if serializing mpsCall fails; the failure is reported as
                        // nonfatal and expansion continues.
                        var mpsCall = "{}"
                        try {
                            mpsCall = escapeJsonForScript(objectMapper.writeValueAsString(item.mpsCall))
                        } catch (e: JsonProcessingException) {
                            D.I().crashManager.reportNonfatal(e, "NBCWebView:expandStory")
                        }

                        watch.mark("Serialized mpscall tree")

                        // localize article ref.
                        pieces.template
                                .replace("<base href=\"./\">".toRegex(), Regex.escapeReplacement("<base href=\"" + escapeAttribute(item.url) + "\">"))
                                .replace("href=\"./".toRegex(), "href=\"" + base + "/")
                                .replace("src=\"./".toRegex(), "src=\"" + base + "/")
                                .replace(MPSCALL_REPLACE, "mpscall = " + mpsCall)
                                .replace(INPUTCONTENT_REPLACE, modifiedJsonArticleModel)
                                .let {
                                    // Marks the stopwatch and passes the finished page through
                                    // unchanged as the map's result.
                                    watch.mark("replaced content values")
                                    it
                                }


                    }.doOnTerminate(ExpandTerminate(watch))
        }
    }

    /**
     * Blocks the calling thread until the template arrives; single() throws unless exactly one
     * value is emitted. Sets render_mode to "widget" and adds none of the story flags.
     */
    fun expandWidget(widgetItem: NewsItem, templatePath: String): String {
        val jsonWidgetModel = objectMapper.writeValueAsString(widgetItem)
        val modifiedWidgetJson = escapeJsonForScript(jsonWidgetModel.replace("<script", "<xscript").replace("script>", "xscript>"))

        val template = templateHelpers.getTemplate(templatePath).toBlocking().single()

        // localize article ref.
        return template
                .replace("<base href=\"./\">".toRegex(), "<base href=\"" + escapeAttribute(widgetItem.url) + "\">")
                .replace("href=\"./".toRegex(), "href=\"" + base + "/")
                .replace("src=\"./".toRegex(), "src=\"" + base + "/")
                .replace(RENDERMODE_REPLACE, "widget")
                .replace(INPUTCONTENT_REPLACE, modifiedWidgetJson)
    }

    private fun escapeJsonForScript(json: String): String =
            json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")

    /**
     * A null value becomes the text "null" via toString. & is replaced first so the entities added
     * afterwards are not escaped again.
     */
    private fun escapeAttribute(value: String?): String =
            value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")


}

/**
 * Actions that mark the stopwatch during story expansion
 */
private class StoryFetchStart(val watch: StopWatch) : Action0 {
    /**
     * Runs from doOnSubscribe, so the mark records when the fetch is subscribed, not when it is
     * created.
     */
    override fun call() {
        watch.mark("Start Fetch Story")
    }
}

private class TemplateFetchStart(val watch: StopWatch) : Action0 {
    override fun call() {
        watch.mark("Start Fetch Template")
    }
}

private class ContentFetchStart(val watch: StopWatch) : Action0 {
    override fun call() {
        watch.mark("Start Fetch Content")
    }
}

/**
 * doOnTerminate fires on completion or on error, so the timing report is produced either way.
 */
private class ExpandTerminate(val watch: StopWatch) : Action0 {
    override fun call() {
        watch.report()
    }
}
