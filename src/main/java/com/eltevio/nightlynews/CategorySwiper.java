/*
 * Turns horizontal fling gestures on a ViewFlipper into moves to the next or previous child.
 * Before each move it tells the NightlyNews activity which playlist index changes and asks it to
 * load the destination view's category. onFling checks distance and velocity thresholds, picks the
 * direction from the sign of start-minus-end x, and sets the matching slide animation pair. It
 * then posts the load-and-flip work to the flipper's message queue. The four translate animations
 * are built once in the enum and shared by every swiper.
 */
package com.eltevio.nightlynews;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.eltevio.nightlynews.activities.NightlyNews;
import com.eltevio.nightlynews.utils.GlobalVals;
import com.eltevio.nightlynews.views.NightlyNewsVideoList;
import com.eltevio.nightlynews.web.NightlyNewsWebView;

public class CategorySwiper extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Minimum horizontal travel in pixels, compared against the absolute difference of the two
	 * events' x positions.
	 */
	private static final int SWIPE_DISTANCE = 120;
	/**
	 * Minimum horizontal fling speed in pixels per second, compared against the absolute
	 * velocityX.
	 */
	private static final int SWIPE_VELOCITY = 200;
	private static final int DURATION_MILLIS = 500;
	
	private ViewFlipper mFlipper;
	private NightlyNews nn;
	
	/**
	 * Deltas are fractions of the parent's width: (0,1) moves a view from its place to one width
	 * right, and (-1,0) brings a view in from one width left; vertical movement is always zero.
	 */
	private enum SwipeAnim {
		OUT_RIGHT(0,1), OUT_LEFT(0,-1), IN_RIGHT(1,0), IN_LEFT(-1, 0);
		
		public Animation anim;
		private SwipeAnim(float fromXDelta, float toXDelta) {
			anim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, fromXDelta,
					Animation.RELATIVE_TO_PARENT, toXDelta,
					Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0);
			anim.setDuration(DURATION_MILLIS);
		}
	}
	
	public CategorySwiper(ViewFlipper flipper, NightlyNews nn) {
		mFlipper = flipper;
		this.nn = nn;
	}
	
	/**
	 * Used when advancing: the incoming child slides in from the right while the current one
	 * leaves to the left.
	 */
	public void setAnimateLeft() {
		mFlipper.setInAnimation(SwipeAnim.IN_RIGHT.anim);
		mFlipper.setOutAnimation(SwipeAnim.OUT_LEFT.anim);
	}
	
	/**
	 * Mirror of setAnimateLeft, used when going back.
	 */
	public void setAnimateRight() {
		mFlipper.setInAnimation(SwipeAnim.IN_LEFT.anim);
		mFlipper.setOutAnimation(SwipeAnim.OUT_RIGHT.anim);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			//right to left swipe = next
			
			int distInt = (int) (e1.getX() - e2.getX());
			Log.d("NNVS", "Swipe dist: "+distInt+", vel: "+velocityX);
			//only swipe if the user moves their finger more than 120px
			//and swipe left/right more than 200 px/sec
	        if (Math.abs(distInt) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY)
	        {
	        	GlobalVals.analytics.trackEvent(null, null, "user event: flipped playlist", distInt, "o");
	            // Distance: e1.getX() - e2.getX()
	        	int currIndex = mFlipper.getDisplayedChild();
	        	// Positive distInt means the finger moved right to left; e.g. start x 400 and end
	        	// x 200 give 200, which passes the 120 threshold and advances unless already on
	        	// the last child, while zero or negative goes back unless on the first child.
	        	if (distInt > 0 && currIndex < mFlipper.getChildCount()-1)
	        	{
	        		nn.updatePlaylist(currIndex, currIndex+1);
	        		setAnimateLeft();
	        		// Inside the posted runnable getDisplayedChild() is read again, and the child
	        		// after it is loaded before showNext flips to it.
	        		mFlipper.post(new Runnable() {
						@Override
						public void run() {
							View v = mFlipper.getChildAt(mFlipper.getDisplayedChild() + 1);
							// Any child that is not a NightlyNewsVideoList is cast to
							// NightlyNewsWebView, so the flipper's children must be one of those
							// two types.
							if (v instanceof NightlyNewsVideoList) {
								nn.loadPlaylist(v, ((NightlyNewsVideoList)v).getVidCategory());
							}
							else {
								nn.loadPlaylist(v, ((NightlyNewsWebView)v).getVidCategory());
							}
							mFlipper.showNext();
						}
	        		});
	        	}
	        	else if (distInt <= 0 && currIndex > 0)
	        	{
	        		nn.updatePlaylist(currIndex, currIndex-1);
	        		setAnimateRight();
	        		mFlipper.post(new Runnable() {
						@Override
						public void run() {
							View v = mFlipper.getChildAt(mFlipper.getDisplayedChild() - 1);
							if (v instanceof NightlyNewsVideoList) {
								nn.loadPlaylist(v, ((NightlyNewsVideoList)v).getVidCategory());
							}
							else {
								nn.loadPlaylist(v, ((NightlyNewsWebView)v).getVidCategory());
							}
							mFlipper.showPrevious();
						}
	        		});
	        	}
	        }
			
		} catch (NullPointerException npe) { 
		}
		// Returns SimpleOnGestureListener's default result, false, whether or not a flip happened.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
