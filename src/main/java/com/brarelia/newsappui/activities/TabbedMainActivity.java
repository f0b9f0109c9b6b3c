/*
 * Sets up the tabbed main screen, with a pager fragment as the root content and a settings
 * fragment in the left drawer. It also ties the app bar's elevation to whichever fragment is on
 * top. Subclasses supply the pager through getPagerFragment, and goHome resets that pager to its
 * first page. Opening the drawer records page and feature events for the ME tab.
 */
package com.brarelia.newsappui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewCompat;

import com.brarelia.newsappcommon.analyticssupport.TabName;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.fragments.HomePagerFragment;
import com.brarelia.newsappui.settings.TabbedAppSettingsFragment;

public abstract class TabbedMainActivity extends NBCLeftDrawerActivity {

    HomePagerFragment pagerFragment;
    AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle bundle) {
        // Called before super.onCreate, so subclass implementations run before the base activity's
        // setup; the field is reused by showFragment below and by goHome.
        pagerFragment = getPagerFragment();
        super.onCreate(bundle);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        // Replace clears whatever the drawer container holds, so a fresh settings fragment is
        // installed each time onCreate runs, including after recreation.
        safelyCommit(getSupportFragmentManager().beginTransaction()
                .replace(R.id.left_drawer, getSettingsFragment(), "leftDrawer"));
        showFragment(pagerFragment, "root");

        syncStoryComponentsToOrientation(getResources().getConfiguration().orientation);
    }

    protected abstract HomePagerFragment getPagerFragment();

    protected TabbedAppSettingsFragment getSettingsFragment() {
        return new TabbedAppSettingsFragment();
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();

        // The pager sits flush with the app bar with zero elevation; any other fragment on top
        // gets a shadow the size of the header_divider dimension.
        if(getCurrentFragment() instanceof HomePagerFragment) {
            ViewCompat.setElevation(appBarLayout, 0);
        } else {
            ViewCompat.setElevation(appBarLayout, getResources().getDimension(R.dimen.header_divider));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        syncStoryComponentsToOrientation(newConfig.orientation);
    }

    @SuppressWarnings("SameParameterValue")
    private void syncStoryComponentsToOrientation(int newOrientation) {
        invalidateOptionsMenuInternal();
    }

    @Override
    protected void doOnDrawerOpen() {
        eventTracker.trackPageTab(TabName.ME);
        eventTracker.trackEventTabFeature(TabName.ME);
    }

    @Override
    public void goHome() {
        super.goHome();
        // After the base navigation home, the pager goes back to its first tab, position 0.
        pagerFragment.setCurrentItem(0);
    }
}
