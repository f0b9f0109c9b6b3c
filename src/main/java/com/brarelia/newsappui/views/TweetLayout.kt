/*
 * Shows one tweet, fetched by id through the Twitter kit's TweetUtils. Assigning tweetId starts a
 * load. A failed load is reported to the crash manager as a nonfatal, and a successful one creates
 * the TweetView on first use and refills that same view afterwards.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.brarelia.newsappcommon.instrumentation.CrashManager
import com.brarelia.newsappui.injection.D
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetui.TweetUtils
import com.twitter.sdk.android.tweetui.TweetView

class TweetLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var tweetView: TweetView
    private var crashManager: CrashManager = D.I().crashManager

    /**
     * The initial 0 never triggers a load, because the setter runs only on assignment.
     */
    var tweetId: Long = 0L
        set(newValue) {
            field = newValue
            // Each assignment starts a new load. The view is built from the latest id's load.
            TweetUtils.loadTweet(newValue, object : Callback<Tweet>() {
                override fun failure(e: TwitterException?) {
                    // A null exception is not reported.
                    e?.let { err -> crashManager.reportNonfatal(err, "TweetComponent:loadTweet") }
                }

                override fun success(result: Result<Tweet>?) {
                    // A response for an id that was since replaced is dropped.
                    if (tweetId != newValue) return
                    // Keeps a single TweetView child: setting 5, loading it, then setting 9 adds
                    // one view and later swaps tweet 9 into it.
                    if (!::tweetView.isInitialized) {
                        tweetView = TweetView(context, result?.data)
                        addView(tweetView)
                    } else {
                        tweetView.setTweet(result?.data)
                    }
                }
            })
        }
}
