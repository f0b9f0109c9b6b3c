/*
 * Holds shared video helpers: service getters resolved through D.I(), an HLS check on a Uri, a
 * news item request delivered on the main thread, and an audio focus request.
 */
package com.brarelia.newsappcommon.video

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.model.api.ApiManager
import com.brarelia.newsappcommon.model.storables.NewsItem
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Resolved once, when the file is first used, unlike the getters below, which look up D.I() on
 * every access.
 */
private val apiManager: ApiManager = D.I().apiManager

internal val context: Context get() = D.I().context
internal val eventTracker get() = D.I().eventTracker
internal val crashManager get() = D.I().crashManager
internal val connectivityHelper get() = D.I().connectivityHelper

/**
 * A stream that fails after playing this long (ms) is reloaded; a shorter play is only reported.
 */
const val MINIMUM_ERROR_PLAYBACK_DURATION = 10000
private val m3uPattern = Regex(""".*\.m3u8?$""")

fun Uri.isHlsStream(): Boolean {
  return try {
    // True for names ending in .m3u or .m3u8; any exception is reported as nonfatal and yields
    // false.
    this.lastPathSegment.matches(m3uPattern)
  } catch (e: Exception) {
    D.I().crashManager.reportNonfatal(e, "Uri.isHlsStream")
    false
  }
}

fun getHighResVideoNewsItem(videoId: String): Observable<NewsItem> {
  return apiManager.getNewsItem(videoId, "firetv")
      .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Asks for long-lasting focus on the music stream and ignores whether it was granted.
 */
fun requestAudioFocus(context: Context, focusChangeListener: AudioManager.OnAudioFocusChangeListener?) {
  (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
}
