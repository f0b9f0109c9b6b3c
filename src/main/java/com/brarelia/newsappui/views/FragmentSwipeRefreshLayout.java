/*
 * A SwipeRefreshLayout that catches two exception types thrown while it handles touches. Instead
 * of letting them crash the app, it logs them and reports the touch as not handled.
 */
package com.brarelia.newsappui.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brarelia.newsappcommon.instrumentation.NBCLog;

public class FragmentSwipeRefreshLayout extends SwipeRefreshLayout {
    public FragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentSwipeRefreshLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in the catch branches means the event is simply dropped, so the gesture
        // does nothing.
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException e) {
            // A NullPointerException from the parent class is logged as a missing
            // OnRefreshListener.
            NBCLog.w("COMMON", "Have not set OnRefreshListener on SwipeRefreshLayout", e);
            return false;
        } catch (IllegalArgumentException e) {
            // Swallow the platform exception instead of crashing
            NBCLog.w("COMMON", "Preventing platform crash in touching SwipeRefreshLayout", e);
            return false;
        }
    }
}
