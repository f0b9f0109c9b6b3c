/*
 * Floating action button that pulses a separate glow view while isActive is set. Showing the
 * button makes the glow visible and animates its alpha; hiding it ends the animation and sets the
 * glow to GONE. The glow's id comes from the glowViewId attribute and is looked up in the parent
 * on attachment to a window. Without that attribute, or before attachment, fabGlow is null and
 * nothing glows. Start and stop are posted, so they run after the current show or hide call
 * returns.
 */
package com.brarelia.newsappui.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.brarelia.newsappui.R

class GlowingFloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FloatingActionButton(context, attrs, defStyle) {
    /**
     * 0 means no glow view; getResourceId returns this default when the attribute is missing.
     */
    private var glowViewId = 0
    var isActive = false
    private var fabGlow: View? = null
    private var glowAnimation: ObjectAnimator? = null

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.GlowingFloatingActionButton, defStyle, 0)
            glowViewId = typedArray.getResourceId(R.styleable.GlowingFloatingActionButton_glowViewId, 0)
            typedArray.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (glowViewId != 0) {
            // Searched within the parent's subtree; an id not found there leaves fabGlow null.
            fabGlow = (parent as? ViewGroup)?.findViewById(glowViewId)
        }
    }

    override fun show(listener: OnVisibilityChangedListener?) {
        super.show(listener)
        if (isActive) {
            startGlowAnimation()
        }
    }

    override fun hide(listener: OnVisibilityChangedListener?) {
        super.hide(listener)
        if (isActive) (stopGlowAnimation())
    }

    private fun startGlowAnimation() {
        post {
            if (visibility == View.VISIBLE && fabGlow != null) {
                // An already visible glow is skipped, so repeated show calls do not start a second
                // animator.
                if (fabGlow!!.visibility != View.VISIBLE) {
                    fabGlow!!.visibility = View.VISIBLE
                    // Alpha goes from 0.25 to 1 and back, 1000 ms each way, repeating until ended.
                    val animation = ObjectAnimator.ofFloat(fabGlow, "alpha", .25f, 1f)
                    animation.repeatMode = ValueAnimator.REVERSE
                    animation.repeatCount = ValueAnimator.INFINITE
                    animation.duration = 1000
                    animation.start()
                    glowAnimation = animation
                }
            }
        }
    }

    private fun stopGlowAnimation() {
        post {
            if (visibility == View.VISIBLE && fabGlow != null) {
                if (fabGlow!!.visibility != View.GONE) {
                    glowAnimation?.end()
                    fabGlow?.visibility = View.GONE
                }
            }
        }
    }
}
