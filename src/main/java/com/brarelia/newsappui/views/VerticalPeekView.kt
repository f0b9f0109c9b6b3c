/*
 * Hosts one content pane, with optional peek panes parked just above and below it, and turns an
 * over-scroll at the content's top or bottom into a resisted drag that reveals a peek.
 * onInterceptTouchEvent takes over a move once the content reports it is at that edge, and
 * onTouchEvent then moves everything through setOffset. On release a shared ValueAnimator either
 * springs back or, past snapThreshold, slides in a fresh pane from makeContentManager, calls
 * shiftContent and rebuilds the peeks. updateContentManager must run before touches arrive, since
 * touch handling dereferences contentManager with !!.
 */
package com.brarelia.newsappui.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.brarelia.newsappui.R
import kotlin.math.abs
import kotlin.math.min

abstract class VerticalPeekView(context: Context) : FrameLayout(context) {
    protected var contentManager: ContentManager? = null
        private set
    private val peekPadding = resources.getDimensionPixelSize(R.dimen.peek_padding)
    private var bottomPeekManager: PeekManager? = null
    private var topPeekManager: PeekManager? = null
    private var snapThreshold = 0.8f

    var currentOffset = 0f

    internal var disappearingContentPane: ContentManager? = null
    internal var appearingContentPane: ContentManager? = null
    internal var disappearingPeek: PeekManager? = null
    private var appearingContentSign = 0f

    private var initialY = Float.NaN
    private var lastY = Float.NaN


    fun updateContentManager() {
        contentManager?.let { finish(it) }
        contentManager = addNewContentPane()
    }

    private fun addNewContentPane(): ContentManager {
        // Index 0 puts the content under the peek views in drawing order.
        return makeContentManager().also { addView(it.view, 0) }
    }

    fun updatePeekManagers() {
        topPeekManager?.let { finish(it) }
        bottomPeekManager?.let { finish(it) }
        topPeekManager = makeTopPeekManager()
        bottomPeekManager = makeBottomPeekManager()
        topPeekManager?.view?.let { addView(it) }
        bottomPeekManager?.view?.let { addView(it) }
    }

    protected abstract fun makeTopPeekManager(): PeekManager?

    protected abstract fun makeBottomPeekManager(): PeekManager?

    protected abstract fun makeContentManager(): ContentManager

    protected abstract fun shiftContent(offset: Int)

    /**
     * The 100-to-0 range is replaced by setFloatValues before every start. The same update
     * listener drives both spring-back and snap, and the peek and pane calls are skipped while
     * those fields are null.
     */
    private val animator = ValueAnimator.ofFloat(100f, 0f).also { it ->
        it.interpolator = DecelerateInterpolator(1.5f)
        it.addUpdateListener {
            setOffset(it.animatedValue as Float)
            disappearingPeek?.setPeekFraction(1 - it.animatedFraction, false)
            appearingContentPane?.setAppearanceFraction(it.animatedFraction)
            disappearingContentPane?.setAppearanceFraction(1 - it.animatedFraction)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        setOffset(currentOffset)
    }

    private fun finish(finished: Manager) {
        removeView(finished.view)
        finished.destroy()
    }


    fun setOffset(offset: Float) {
        currentOffset = offset
        contentManager?.view?.y = offset
        // The top peek ends peekPadding above the content, and the bottom peek begins peekPadding
        // below the view's bottom edge.
        topPeekManager?.let {
            it.view.y = offset - it.view.height - peekPadding
        }
        bottomPeekManager?.let {
            it.view.y = height + offset + peekPadding
        }

        appearingContentPane?.let {
            it.view.y = offset + (height * appearingContentSign)
        }
    }

    private fun snapToNextFrom(startFrom: Float) {
        val sign = Math.signum(startFrom)
        animator.apply {
            duration = 1000
            setFloatValues(startFrom, height * sign)
        }
        // Example with height 1000 and release at +300: sign is 1, the animator runs 300 to 1000
        // and shiftContent(-1) is called. The new pane sits at offset - 1000, so it moves from
        // -700 to 0 while the top peek fades out.
        shiftContent(if (startFrom > 0) -1 else 1)
        disappearingContentPane = contentManager
        appearingContentPane = addNewContentPane()
        appearingContentSign = -sign
        disappearingPeek = if (startFrom > 0) topPeekManager else bottomPeekManager
        setOffset(startFrom)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Removing itself makes this listener fire once, so later spring-backs don't
                // repeat the swap.
                animator.removeListener(this)
                removeView(contentManager?.view)
                contentManager?.destroy()
                contentManager = appearingContentPane
                disappearingPeek = null
                appearingContentPane = null
                // Fresh peeks are made for the new content, and then everything returns to rest at
                // offset 0.
                updatePeekManagers()
                setOffset(0f)
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (animator.isRunning) {
            return false
        }

        // Halving the finger distance is the first layer of resistance. Before a takeover t is 0,
        // which selects the bottom peek.
        val t = if (initialY.isNaN()) 0f else (ev.rawY - initialY) / 2

        val peek = if (t > 0) topPeekManager else bottomPeekManager
        val peekViewHeight = peek?.view?.measuredHeight
                ?: 0
        // A missing or unmeasured peek on that side makes the gesture do nothing.
        if (peekViewHeight <= 0) {
            return false
        }

        //as we drag further down or up content pane should follow our finger
        //so we limit total drag distance by 50% of the Height of whole VerticalPeekView
        val maxDrag = height * 0.5f
        val currTotal = min(maxDrag, abs(t))
        val currTotalFractional = currTotal / maxDrag
        // DecelerateInterpolator(1.5) gives 1 - (1 - x)^3. With height 1000, a 500px finger move
        // gives t 250, fraction 0.5 and factor 0.875, which is past snapThreshold; a 400px move
        // gives 0.784 and springs back. limitedVal scales the peek height plus both paddings by
        // this factor.
        val movementInterpolator = animator.interpolator.getInterpolation(currTotalFractional)
        val limitedVal = Math.signum(t) * (peekViewHeight + peekPadding * 2) * movementInterpolator

        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // Only a drag further past the edge the content already sits at moves the panes;
                // other moves fall through and return false.
                if ((contentManager!!.isAtTop && t > 0) || (contentManager!!.isAtBottom && t < 0)) {
                    setOffset(limitedVal)
                    (if (t > 0) topPeekManager else bottomPeekManager)?.setPeekFraction(movementInterpolator, movementInterpolator >= snapThreshold)
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                setOffset(0f)
                initialY = Float.NaN
            }
            MotionEvent.ACTION_UP -> {
                if (movementInterpolator < snapThreshold) {
                    animator.apply {
                        duration = 250
                        setFloatValues(limitedVal, 0f)
                    }
                } else {
                    snapToNextFrom(limitedVal)
                }
                animator.start()
                initialY = Float.NaN
            }
        }

        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (animator.isRunning) {
            // Intercepting during the animation keeps touches away from child views until the
            // panes settle.
            return true
        }

        val t = if (lastY.isNaN()) 0f else ev.rawY - lastY
        lastY = ev.rawY

        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                // t is the change since the previous event. Once this returns true, later events
                // go to onTouchEvent, so initialY keeps the takeover point.
                if ((contentManager!!.isAtTop && t > 0) || (contentManager!!.isAtBottom && t < 0)) {
                    initialY = ev.rawY
                    return true
                }
            }
        }
        return false
    }

    interface Manager {

        val view: View

        fun destroy()
    }

    interface ContentManager : VerticalPeekView.Manager {

        val isAtTop: Boolean

        val isAtBottom: Boolean

        /**
         * Receives 0 to 1 while the pane appears and 1 to 0 while it disappears during a snap.
         */
        fun setAppearanceFraction(appearanceFraction: Float)
    }

    interface PeekManager : VerticalPeekView.Manager {

        /**
         * peekFraction follows the interpolated drag, and readyToSwap turns true once it reaches
         * snapThreshold, meaning a release will snap.
         */
        fun setPeekFraction(peekFraction: Float, readyToSwap: Boolean)

    }
}
