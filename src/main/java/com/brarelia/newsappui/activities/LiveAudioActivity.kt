/*
 * Drives a screen that plays or stops one live audio stream through LiveAudioService. A
 * MediaBrowserCompat connects in onStart and disconnects in onStop; once connected, a
 * MediaControllerCompat is built from the session token, registered for playback callbacks and
 * attached to the activity. Connectivity broadcasts, playback changes and the connection all feed
 * into updateUI, each passing the connectivity helper's current answer rather than any cached
 * value. updateUI reads the view fields assigned in setContentView, so those must be set before
 * these events arrive. The stream URL, description and images all come from appConfig's
 * liveAudioStream.
 */
package com.brarelia.newsappui.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.brarelia.newsappcommon.image.AIMSDataModel
import com.brarelia.newsappcommon.image.AIMSUrlLoader
import com.brarelia.newsappcommon.image.NBCImageView
import com.brarelia.newsappcommon.instrumentation.NBCLog
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.utils.LiveAudioService
import com.brarelia.newsappui.views.NBCResizableTextView

class LiveAudioActivity : NBCActivity() {
    /**
     * Queried again on every UI refresh, so the screen follows the network state at the moment of
     * each event.
     */
    private val connectivityHelper = D.I().connectivityHelper

    /**
     * Created in onCreate, so onStart and onStop rely on onCreate having run first.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat

    private lateinit var background: NBCImageView
    private lateinit var playStopToggleButton: ImageButton
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var brandingLogo: ImageView
    private lateinit var streamDescription: NBCResizableTextView

    private val TOOLBAR_TEXT = "Live Audio"
    private val TAG = "LiveAudio"

    /**
     * Ignores the broadcast's extras and asks the helper directly, so every connectivity change
     * re-runs the full updateUI.
     */
    private val networkConnectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateUI(connectivityHelper.isConnected(this@LiveAudioActivity))
        }
    }

    /**
     * Only STOPPED and PLAYING refresh the button; other states leave it as it is, with the
     * spinner handled by onEventMainThread.
     */
    private val mediaControllerCompatCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)

            // A null state carries nothing to show, so it is dropped before logging.
            if (state == null) {
                return
            }

            NBCLog.v(TAG, state.toString())
            when (state.state) {
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PLAYING -> updateUI(connectivityHelper.isConnected(this@LiveAudioActivity))
            }
        }
    }

    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            NBCLog.v(TAG, "mediaBrowser connected")
            try {
                // If this throws, no controller is attached, and updateUI then only hides the
                // spinner and leaves the button unwired.
                val mediaController = MediaControllerCompat(this@LiveAudioActivity, mediaBrowser.sessionToken)
                mediaController.registerCallback(mediaControllerCompatCallback)
                MediaControllerCompat.setMediaController(this@LiveAudioActivity, mediaController)
                // First refresh after connecting, which is when the button can first be wired to
                // the controller.
                updateUI(connectivityHelper.isConnected(this@LiveAudioActivity))
            } catch (e: RemoteException) {
                // controller could not be created; leave the UI as it is
            }

        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            NBCLog.v(TAG, "mediaBrowser onConnectionFailed")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and unregistered in onDestroy, so the receiver stays active while the
        // activity is stopped.
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkConnectivityReceiver, filter)

        // Phones are locked to portrait; only resources flagged isLargeLayout may rotate.
        if (!this.resources.getBoolean(R.bool.isLargeLayout)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The connection callbacks must exist before this point, which is why they are field
        // initialisers.
        mediaBrowser = MediaBrowserCompat(this, ComponentName(this, LiveAudioService::class.java), connectionCallbacks, null)
    }

    override fun onStart() {
        super.onStart()
        mediaBrowser.connect()
    }

    override fun onStop() {
        super.onStop()
        // The controller is only set after a successful connection, so it can be null here.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mediaControllerCompatCallback)
        }

        mediaBrowser.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkConnectivityReceiver)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // reload the background image once the new layout is done
        background.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setBackgroundImage()
                // Removed inside the callback so the image reloads once per configuration change,
                // not on every later layout pass.
                background.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Disables the button so no play or stop can be sent while offline.
     */
    private fun showConnectivityErrorState() {
        playStopToggleButton.setImageResource(R.drawable.icon_livestream_no_connection)
        playStopToggleButton.isEnabled = false
        streamDescription.text = resources.getString(R.string.network_failure_live_audio_no_conn)
    }

    /**
     * Always hides the spinner first, so any refresh clears a loading state set by
     * onEventMainThread.
     */
    private fun updateUI(isNetworkAvailable: Boolean) {
        setLoadingUI(false)

        if (!isNetworkAvailable) {
            showConnectivityErrorState()
            return
        }
        // Without a controller nothing can be played, so the button keeps whatever icon and
        // enabled state it had.
        if (MediaControllerCompat.getMediaController(this@LiveAudioActivity) != null) {
            val uri = Uri.parse(appConfig.config.liveAudioStream.streamUrl)
            playStopToggleButton.isEnabled = true

            // A fresh listener is installed on every refresh; it captures the URI parsed just
            // above.
            playStopToggleButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val mediaController = MediaControllerCompat.getMediaController(this@LiveAudioActivity)
                    val pbState = mediaController.playbackState

                    // The state is read at click time: null, NONE or STOPPED starts the stream,
                    // PLAYING stops it, and any other state makes the click do nothing.
                    if (pbState == null || pbState.state == PlaybackStateCompat.STATE_NONE ||
                            pbState.state == PlaybackStateCompat.STATE_STOPPED) {
                        val url = uri.toString()
                        // An empty configured URL turns a play click into a no-op.
                        if (url.isNotEmpty()) {
                            val activeMediaController = MediaControllerCompat.getMediaController(this@LiveAudioActivity)
                            activeMediaController.transportControls.playFromUri(uri, null)
                        }
                    } else if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                        val activeMediaController = MediaControllerCompat.getMediaController(this@LiveAudioActivity)
                        activeMediaController.transportControls.stop()
                    }
                }
            })

            // Show the button matching the current playback state
            val mediaController = MediaControllerCompat.getMediaController(this@LiveAudioActivity)
            val pbState = mediaController.playbackState
            // Null, NONE or STOPPED shows the play icon, as a click then starts the stream; any
            // other state shows stop.
            if (pbState == null || pbState.state == PlaybackStateCompat.STATE_NONE ||
                    pbState.state == PlaybackStateCompat.STATE_STOPPED) {
                playStopToggleButton.setImageResource(R.drawable.icon_livestream_play)
            } else {
                playStopToggleButton.setImageResource(R.drawable.icon_livestream_stop)
            }

            // Replaces the offline message that showConnectivityErrorState may have set.
            streamDescription.text = appConfig.config.liveAudioStream.description
        }
    }

    override fun setContentView() {
        // Assigns every lateinit view field used by updateUI, setLoadingUI and setBackgroundImage.
        setContentView(R.layout.activity_liveaudio)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        setActionBarHeaderToText(TOOLBAR_TEXT)


        background = findViewById(R.id.backgroundImage) as NBCImageView
        playStopToggleButton = findViewById(R.id.play_stop) as ImageButton
        loadingSpinner = findViewById(R.id.loadingProgress) as ProgressBar
        brandingLogo = findViewById(R.id.providedByLogo) as ImageView
        streamDescription = findViewById(R.id.description) as NBCResizableTextView

        // Logo is a plain URL load, unlike the background, which goes through AIMSUrlLoader.
        Glide.with(brandingLogo.context)
                .load(appConfig.config.liveAudioStream.tuneinImage)
                .into(brandingLogo)

        setBackgroundImage()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        // The media route item in this menu is what castManager binds to below.
        menuInflater.inflate(R.menu.menu_liveaudio, menu)
        if (menu != null) {
            castManager.associateWithButton(menu, R.id.media_route_menu_item)
        }

        // Returning true keeps the menu shown even when menu is null and no cast button was bound.
        return true
    }

    /**
     * Button and spinner are always toggled together, so exactly one of them is visible.
     */
    private fun setLoadingUI(isLoading: Boolean) {
        if (isLoading) {
            playStopToggleButton.visibility = View.GONE
            loadingSpinner.visibility = View.VISIBLE
        } else {
            playStopToggleButton.visibility = View.VISIBLE
            loadingSpinner.visibility = View.GONE
        }
    }

    /**
     * Reused after configuration changes, so the image is fetched again for the new layout size.
     */
    private fun setBackgroundImage() {
        Glide.with(background.context)
                .using(AIMSUrlLoader(background))
                .load(AIMSDataModel(appConfig.config.liveAudioStream.fullScreenImage))
                .into(background)
    }

    /**
     * Values 2 and 3 swap the button for the spinner, and any other value swaps it back; a later
     * updateUI also hides the spinner again.
     */
    fun onEventMainThread(event: LiveAudioService.StateChangedEvent) {
        when (event.playbackState) {
            2, 3 -> setLoadingUI(true)
            else -> setLoadingUI(false)
        }
    }
}
