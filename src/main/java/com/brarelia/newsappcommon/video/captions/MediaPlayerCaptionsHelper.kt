/*
 * Shows captions for a platform MediaPlayer from a downloaded SubRip file. onPrepareCaptions
 * starts the download into the cache directory and adds an info listener. On the main thread the
 * file is then added as a timed-text source, and a text track is selected: on Lollipop and later
 * from the info listener, before that after a one-second delay. Enabling adds a timed-text
 * listener that shows each cue; disabling removes it. captionsAvailable is shared by the download,
 * track selection and the no-captions message.
 */
package com.brarelia.newsappcommon.video.captions

import android.annotation.TargetApi
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.brarelia.newsappcommon.injection.D
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappcommon.utils.IOUtils
import com.brarelia.newsappcommon.utils.NBCStringUtils

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader

import okhttp3.Request

import rx.Completable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaPlayerCaptionsHelper(private val mediaPlayer: MediaPlayer, captionsUrl: String?, captionsView: TextView)
        : CaptionsHelper(captionsUrl, captionsView) {

    /**
     * Fixed path, so each download overwrites the previous file.
     */
    private val VIDEO_CAPTIONS_FILE = "${D.I().context.cacheDir.path}/video_captions.srt"
    private val client = D.I().standardHttpClient
    /**
     * Bound to the main looper so the delayed track selection runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onEnableCaptions() {
        mediaPlayer.setOnTimedTextListener { mediaPlayer, timedText ->
            timedText?.let {
                val text = timedText.text
                captionsView.populateCaption(text)
            }
        }
    }

    override fun onDisableCaptions() {
        mediaPlayer.setOnTimedTextListener(null)
    }

    override fun onPrepareCaptions() {
        fetchCaptionsFile()
        mediaPlayer.setOnInfoListener { mp, what, extra ->
            NBCLog.d("VideoPlayerHelper", "ONINFO: $what, $extra")
            // Info code 802 on Lollipop or later triggers track selection and is reported as
            // handled; any other code returns false.
            if (what == 802 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setCaptionTrack(mp)
                return@setOnInfoListener true
            }

            return@setOnInfoListener false
        }
    }

    private fun fetchCaptionsFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Download runs on io; the result block runs on main because it calls the player and
            // changes views.
            // fromAction hands a failed download to the error block below.
            Completable.fromAction {
                val request = Request.Builder().url(captionsUrl).build()
                val response = client.newCall(request).execute()
                FileOutputStream(VIDEO_CAPTIONS_FILE).use { stream ->
                    BufferedReader(InputStreamReader(BufferedInputStream(response.body()?.byteStream()), IOUtils.UTF8)).use { reader ->
                        var line = reader.readLine()

                        // Copies the file, collapsing runs of blank lines into a single one
                        while (line != null) {
                            // Example: lines "Hello", "", "", "2" are written as "Hello", "", "2",
                            // because after a blank line the inner loop reads ahead to the next
                            // non-blank line.
                            stream.write("$line\n".toByteArray(IOUtils.UTF8))
                            if (NBCStringUtils.isBlank(line)) {
                                while (line != null && NBCStringUtils.isBlank(line)) {
                                    line = reader.readLine()
                                }
                            } else {
                                line = reader.readLine()
                            }
                        }

                        // Set on the io thread only after the copy finishes without throwing.
                        captionsAvailable = true
                        stream.flush()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    mediaPlayer.addTimedTextSource(VIDEO_CAPTIONS_FILE, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP)
                    // Below Lollipop the info-listener path is not used, so selection waits 1000
                    // ms after the source is added.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        handler.postDelayed({ setCaptionTrack(mediaPlayer) }, 1000L)
                    }
                } catch (e: Exception) {
                    NBCLog.w("DEBUG", "Failed to load captions", e)
                    captionsAvailable = false
                }

                // The message only appears if the user has captions switched on.
                if (!captionsAvailable && prefs.getBoolean(VIDEO_CAPTIONS_PREF, false)) {
                    showNoCaptionsMessage()
                    captionsView.visibility = View.GONE
                }
            }, {
                NBCLog.w("DEBUG", "Failed to load captions", it)
                captionsAvailable = false
            })
        }
    }

    /**
     * Selects the first timed-text track. If getTrackInfo throws, the error is reported and
     * captionsAvailable stays unchanged.
     */
    private fun setCaptionTrack(mp: MediaPlayer) {
        val trackInfo = try {
            mp.getTrackInfo()
        } catch (e: IllegalStateException) {
            D.I().crashManager.reportNonfatal(e, "setCaption:getTrackInfo")
            return
        }

        var textTrackIdx = -1
        for (idx in trackInfo.indices) {
            val info = trackInfo[idx]
            if (info.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                textTrackIdx = idx
                break
            }
        }

        var captionsFound = false
        if (textTrackIdx >= 0) {
            try {
                // If this throws, captionsAvailable becomes false but the view keeps its
                // visibility.
                mp.selectTrack(textTrackIdx)
                captionsFound = true
            } catch (e: IllegalStateException) {
                D.I().crashManager.reportNonfatal(e, "setCaption:selectTrack")
            }
        } else {
            // With no text track the view is hidden and captionsAvailable becomes false.
            captionsView.visibility = View.GONE
        }

        captionsAvailable = captionsFound
    }
}
