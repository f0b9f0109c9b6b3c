/*
 * Nightly's main screen, which supplies its own home pager and shows multifeed fronts as
 * StandardMultiFrontFragment.
 */
package com.eltevio.nightlynews.activities;

import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappui.activities.TabbedMainActivity;
import com.brarelia.newsappui.fragments.HomePagerFragment;
import com.brarelia.newsappui.fragments.StandardMultiFrontFragment;
import com.eltevio.nightlynews.fragments.NightlyHomePagerFragment;

/**
 * The Nightly main screen: the home pager's tabs, with the drawer's Me menu.
 */
public class NightlyMainActivity extends TabbedMainActivity {

    @Override
    protected HomePagerFragment getPagerFragment() {
        return new NightlyHomePagerFragment();
    }

    @Override
    protected void doShowMultiFront(Feed feed, String previousTitle) {
        // Takes the front fragment tag. The true argument is passed through to showFragment.
        showFragment(new StandardMultiFrontFragment(feed, previousTitle), frontFragmentTag, true);
    }
}
