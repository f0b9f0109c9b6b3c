/*
 * Runs the main screen without tabs, using one drawer menu fragment whose view moves between a
 * slide-out drawer and a fixed side container. onCreate gets that fragment from the subclass, or
 * reuses the one restored under the "leftDrawer" tag, then asks the subclass to show its root
 * content. On resume and on each configuration change the menu is placed for the orientation. In
 * landscape, when the subclass opts in, the drawer is locked closed and the fixed container shown;
 * otherwise the drawer is unlocked and the container hidden. Invalidating the menu also marks the
 * drawer's selected section from the "front" navigation fragment.
 */
package com.brarelia.newsappui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.brarelia.newsappui.R;
import com.brarelia.newsappui.fragments.NBCNavFragment;
import com.brarelia.newsappui.fragments.TabletDrawerFragment;
import com.brarelia.newsappui.utils.ActivityStarter;

public abstract class TablessMainActivity extends NBCLeftDrawerActivity {

    private TabletDrawerFragment leftFragment;
    private ViewGroup leftMenuFixedContainer;

    @Override
    public void onCreate(Bundle bundle) {
        // Taken before super.onCreate, then swapped below for the restored instance when one
        // exists, so the field always points at the fragment actually attached.
        leftFragment = getLeftDrawerFragment();
        super.onCreate(bundle);

        leftMenuFixedContainer = (ViewGroup) findViewById(R.id.fixed_left_menu_container);
        // A drawer restored from saved state is kept and tracked; otherwise the new one is added
        // (add rather than replace, unlike the tabbed activity).
        TabletDrawerFragment restored = (TabletDrawerFragment) getSupportFragmentManager().findFragmentByTag("leftDrawer");
        if (restored != null) {
            leftFragment = restored;
        } else {
            safelyCommit(getSupportFragmentManager().beginTransaction()
                    .add(R.id.left_drawer, leftFragment, "leftDrawer"));
        }
        showRootFragment();
    }

    @Override
    protected void openSettings() {
        ActivityStarter.startSettings(this);
    }

    protected abstract TabletDrawerFragment getLeftDrawerFragment();

    protected abstract void showRootFragment();

    @Override
    protected void onResume() {
        super.onResume();
        syncDrawerToOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        syncDrawerToOrientation(newConfig.orientation);
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // The lookup may find no "front" fragment; the drawer selection is then left as it was.
        NBCNavFragment nbcNavFragment = (NBCNavFragment) getSupportFragmentManager().findFragmentByTag("front");
        if(nbcNavFragment != null) {
            leftFragment.setSelected(nbcNavFragment.getPrimarySectionId());
        }
    }

    /**
     * Shows and hides menu elements
     * @param newOrientation desired layout
     */
    private void syncDrawerToOrientation(int newOrientation) {
        // getView is null until the fragment has built its view; the check below then skips the
        // move, while the lock mode and container visibility are still applied.
        View menu = leftFragment.getView();
        // always close - nothing weird if we transition out of a landscape config with drawer open
        closeLeftDrawer(false);

        ViewGroup hiding;
        ViewGroup showing;
        if(newOrientation == Configuration.ORIENTATION_LANDSCAPE
                && shouldUseFixedMenuInLandscape()) {
            // left side
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            hiding = leftDrawer;
            showing = leftMenuFixedContainer;
            leftMenuFixedContainer.setVisibility(View.VISIBLE);
        } else {
            // left drawer layout
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            hiding = leftMenuFixedContainer;
            showing = leftDrawer;
            leftMenuFixedContainer.setVisibility(View.GONE);
        }

        // The move happens only when the parent differs, so repeated calls in the same orientation
        // do nothing. The view is removed first because addView throws IllegalStateException for a
        // view that still has a parent.
        if(menu != null && menu.getParent() != showing) {
            hiding.removeView(menu);
            showing.addView(menu);
        }
    }

    protected abstract boolean shouldUseFixedMenuInLandscape();
}
