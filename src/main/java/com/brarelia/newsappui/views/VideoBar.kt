/*
 * Shows a video's share, captions, save and unsave buttons and turns their clicks into actions.
 * Share and caption clicks go to an outside Listener. Save and unsave clicks set isSaved, whose
 * observer swaps which of the two buttons is visible, then write the new state to the model store
 * and show a toast on the main thread. The captions icon is redrawn from a shared preference after
 * each caption click and each button refresh.
 */
package com.brarelia.newsappui.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction
import com.brarelia.newsappcommon.rx.ReportErrorObserverWithToast
import com.brarelia.newsappcommon.video.captions.VIDEO_CAPTIONS_PREF
import com.brarelia.newsappui.R
import com.brarelia.newsappui.injection.D
import com.brarelia.newsappui.utils.ShareUtils
import kotlin.properties.Delegates
import rx.android.schedulers.AndroidSchedulers

/**
 * Custom view holding the share, captions and save buttons of a video
 */
class VideoBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
  private val videoBarShare: ImageView
  private val videoBarCC: ImageView
  private val videoBarSaveItem: ImageView
  private val videoBarUnsaveItem: ImageView
  private val eventTracker = D.I().eventTracker
  private val modelStore = D.I().nbcModelStore
  var listener: Listener? = null
  /**
   * Every assignment re-runs updateVideoBarButtons, even when the value is unchanged. So an
   * outside setter, such as VideoPageView.onResume, both swaps the save and unsave buttons and
   * refreshes the captions icon.
   */
  var isSaved: Boolean by Delegates.observable(false) { prop, old, new ->
    updateVideoBarButtons()
  }

  interface Listener {
    fun onShare()
    fun onCaptionChanged()
    fun getItemId() : String?
  }

  init {
    // The layout must be inflated into this view before the findViewById lookups below, or they
    // would find nothing.
    LinearLayout.inflate(context, R.layout.videobar, this)
    videoBarShare = findViewById(R.id.videoBarShare) as ImageView
    videoBarCC = findViewById(R.id.videoBarCC) as ImageView
    videoBarSaveItem = findViewById(R.id.videoBarSaveItem) as ImageView
    videoBarUnsaveItem = findViewById(R.id.videoBarUnsaveItem) as ImageView

    videoBarShare.setOnClickListener {
      listener?.onShare()
    }
    videoBarCC.setOnClickListener {
      // setupCCButton runs after the listener, so the icon matches whatever preference value
      // exists once onCaptionChanged returns.
      listener?.onCaptionChanged()
      setupCCButton()
    }
    videoBarSaveItem.setOnClickListener {
      onSaveChanged(true)
    }
    videoBarUnsaveItem.setOnClickListener {
      onSaveChanged(false)
    }

  }

  fun takeControlOfChromecast() {
    updateVideoBarButtons()
  }

  private fun onSaveChanged(newIsSaved: Boolean) {
    // isSaved is set before the listener and item id checks, so the buttons flip even when there
    // is no listener or the id is null. In that case nothing is tracked or stored.
    isSaved = newIsSaved
    listener?.let { listener ->
      listener.getItemId()?.let { itemId ->
        if (newIsSaved) {
          eventTracker.trackEventSave()
        } else {
          eventTracker.trackEventUnSave()
        }
        // The toast appears only when the store emits a value. Errors go to the observer, which
        // reports them with the error_saving string.
        modelStore.setSaved(itemId, newIsSaved)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ReportErrorObserverWithToast<Unit>("setSvaed", context, R.string.error_saving) {
              override fun onNext(ignored: Unit) {
                ShareUtils.showSavedToast(newIsSaved, context)
              }
            })
        if (newIsSaved) {
          eventTracker.trackBasicAction(AnalyticsAction.CLICKED_SAVE_NEWS_ITEM)
        }
      }
    }
  }

  private fun visible(view: View, b: Boolean) {
    view.visibility = if (b) View.VISIBLE else View.GONE
  }

  /**
   * Exactly one of the pair is shown. For example, isSaved true hides the save button and shows
   * the unsave button.
   */
  fun updateVideoBarButtons() {
    visible(videoBarSaveItem, !isSaved)
    visible(videoBarUnsaveItem, isSaved)
    setupCCButton()
  }

  private fun setupCCButton() {
    // Below API 16 the captions button is hidden. Otherwise the preference picks the icon: true
    // gives btn_cc, and false or a missing key gives btn_cc_down.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      videoBarCC.visibility = View.GONE
    } else {
      videoBarCC.visibility = View.VISIBLE
      val captionPrefs = D.I().sharedPreferences
      val captionsOn = captionPrefs.getBoolean(VIDEO_CAPTIONS_PREF, false)
      val icon = if (captionsOn) R.drawable.btn_cc else R.drawable.btn_cc_down
      videoBarCC.setImageDrawable(ContextCompat.getDrawable(context, icon))
    }
  }
}
