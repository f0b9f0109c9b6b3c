/*
 * A ViewPager that can force every scroll to one set duration and that catches
 * IllegalArgumentException thrown during touch handling. The duration is applied by writing a
 * custom Scroller into ViewPager's private mScroller field through reflection. Caught exceptions
 * are reported as nonfatal, and the event is treated as not handled.
 */
package com.brarelia.newsappui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.brarelia.newsappui.injection.D;

import java.lang.reflect.Field;

public class NBCViewPager extends ViewPager {
  FixedSpeedScroller fixedSpeedScroller;

  public NBCViewPager(Context context) {
    super(context);
  }

  public NBCViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * After this call, every scroll the pager starts lasts duration ms, whatever duration ViewPager
   * asks for.
   */
  public void useFixedSpeedScroller(int duration){
    fixedSpeedScroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
    fixedSpeedScroller.setDuration(duration);
    setScroller(fixedSpeedScroller);
  }

  public void setScroller(Scroller scroller){
    try{
      // If the field is missing or cannot be set, the failure is reported and the pager keeps its
      // existing scroller.
      Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      scrollerField.set(this, scroller);
    }catch (Exception e){
      D.I().getCrashManager().reportNonfatal(e, "setScroller");
    }
  }

  private static class FixedSpeedScroller extends Scroller {

    /**
     * -1 means no override: startScroll passes through the duration it is given.
     */
    private int fixedDuration = -1;

    FixedSpeedScroller(Context context, Interpolator interpolator) {
      super(context, interpolator);
    }


    @Override public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      super.startScroll(startX, startY, dx, dy, fixedDuration != -1 ? fixedDuration : duration);
    }

    public void setDuration(int duration) {
      this.fixedDuration = duration;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    try{
      // Returning false after the exception marks the event as not consumed, so the gesture is
      // dropped instead of crashing the app.
      return super.onTouchEvent(e);
    }
    catch (IllegalArgumentException e2){
      D.I().getCrashManager().reportNonfatal(e2, "");
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    try{
      return super.onInterceptTouchEvent(e);
    }
    catch (IllegalArgumentException e2){
      D.I().getCrashManager().reportNonfatal(e2, "");
    }
    return false;
  }
}
