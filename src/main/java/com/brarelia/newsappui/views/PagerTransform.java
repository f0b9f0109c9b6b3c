package com.brarelia.newsappui.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * position is 0 for the centered page, -1 one page to the left and 1 one page to the right.
 */
class PagerTransform implements ViewPager.PageTransformer {

  @Override
  public void transformPage(View view, float position) {
    int pageWidth = view.getWidth();

    if (position < -1) { // [-Infinity,-1)
      // This page is way off-screen to the left.
      view.setAlpha(0);

    } else if (position <= 0) { // [-1,0]
      // Use the default slide transition when moving to the left page
      view.setAlpha(1);
      // Resets translation and scale, because the same view may keep values set by the (0,1]
      // branch.
      view.setTranslationX(0);
      view.setScaleX(1);
      view.setScaleY(1);

    } else if (position <= 1) { // (0,1]
      // Fade the page out.
      view.setAlpha(1 - position);

      // Counteract the default slide transition
      view.setTranslationX(pageWidth * -position);

      // Scale the page down (between 0.75 and 1)
      float scaleFactor = 0.75f + ((1 - Math.abs(position)) * 0.25f);
      // At position 0.5 the page has alpha 0.5, scale 0.875, and is shifted back half its width,
      // so it stays in place while fading.
      view.setScaleX(scaleFactor);
      view.setScaleY(scaleFactor);

    } else { // (1,+Infinity]
      // This page is way off-screen to the right.
      view.setAlpha(0);
    }
  }
}
