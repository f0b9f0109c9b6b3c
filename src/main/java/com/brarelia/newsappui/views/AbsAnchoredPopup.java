/*
 * Base class for a popup window attached to an anchor ViewGroup, with a dimming overlay behind it.
 * A subclass must first call setContentView; after that, showAtLocation runs onResume to set up
 * the window and then shows it. The setup makes the window wrap its content, take focus and close
 * on an outside touch. While the popup is showing, the view with id overlay in the root view is
 * faded in. It is hidden again by dismiss or by the dismiss listener that onResume installs.
 */
package com.brarelia.newsappui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import com.brarelia.newsappui.R;

public abstract class AbsAnchoredPopup {
    protected Drawable background = null;
    protected View root;
    /**
     * The anchor's context builds the PopupWindow, and its root view is searched for the overlay
     * when hiding.
     */
    final ViewGroup anchor;
    private final PopupWindow window;
    /**
     * An animation style resource that is applied both before showing and again on dismiss.
     */
    private int slideoutAnimationStyle;

    AbsAnchoredPopup(ViewGroup anchor, @StyleRes int slideoutAnimationStyle) {
        this.anchor = anchor;
        Context context = anchor.getContext();
        window = new PopupWindow(context);
        this.slideoutAnimationStyle = slideoutAnimationStyle;
    }

    /**
     * Throws if setContentView has not been called yet. It runs on every showAtLocation, so the
     * window settings are applied again on each show.
     */
    protected void onResume() {
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        if (background != null) {
            window.setBackgroundDrawable(background);
        } else {
            // With no custom background, the window's default background is made fully transparent
            // (alpha 0) instead of being replaced.
            window.getBackground().setAlpha(0);
        }

        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        // Together with focusable, this lets a touch outside the popup close it, which fires the
        // dismiss listener below and hides the overlay.
        window.setOutsideTouchable(true);

        window.setContentView(root);

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                window.setAnimationStyle(slideoutAnimationStyle);
                hideOverlay();
            }
        });
    }

    void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    /**
     * onResume must come first, because it sets the content, size and listener that showAtLocation
     * depends on.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        onResume();

        window.setAnimationStyle(slideoutAnimationStyle);
        window.showAtLocation(parent, gravity, x, y);
        showOverlay(parent);
    }

    void hideOverlay() {
        View overlay = anchor.getRootView().findViewById(R.id.overlay);
        if (overlay != null) {
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The anchor parameter here is the parent passed to showAtLocation and hides the field of the
     * same name. The fade lasts the platform's medium animation time, and nothing happens if the
     * root view has no overlay view.
     */
    private void showOverlay(View anchor) {
        View overlay = anchor.getRootView().findViewById(R.id.overlay);
        if (overlay != null) {
            final int duration = overlay.getResources().getInteger(
                    android.R.integer.config_mediumAnimTime);
            Animation fadeInAnimation = new AlphaAnimation(0, 1);
            fadeInAnimation.setDuration(duration);
            overlay.setVisibility(View.VISIBLE);
            overlay.startAnimation(fadeInAnimation);
        }
    }

    /**
     * The overlay is hidden here directly and again by the dismiss listener that window.dismiss
     * triggers; calling both is harmless because hiding only sets INVISIBLE.
     */
    public void dismiss() {
        hideOverlay();
        window.dismiss();
    }
}
