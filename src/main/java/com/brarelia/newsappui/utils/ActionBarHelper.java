package com.brarelia.newsappui.utils;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.listeners.NBCSearchListener;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.activities.NBCActivity;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.views.NBCSearchView;

/**
 * Keeps the support action bar and the toolbar's title and search views in step for one activity.
 * The title and search views exist only after setCustomToolbar has been given a toolbar. Until
 * then, every title and search method here does nothing.
 */
public class ActionBarHelper {
    private final NBCActivity activity;

    private AnalyticsEventTracker analytics = D.I().getEventTracker();

    private ActionBar actionBar;
    private TextView titleView;
    private NBCSearchView searchView;
    private Toolbar toolbar;

    ActionBarHelper(NBCActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before hide, show and isActionBarShowing, because those use actionBar without a
     * null check. When the activity has no support action bar, only the up and home flags are
     * skipped here.
     */
    public void onCreate() {
        actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Hides the search keyboard when the activity goes to the background.
     */
    public void onPause() {
        if (searchView != null) {
            if (searchView.isSearchShown()) {
                searchView.hideSearchKeyboard();
            }
        }
    }

    public void hide() {
        actionBar.hide();
    }

    public void show() {
        actionBar.show();
    }

    public boolean isActionBarShowing() {
        return actionBar.isShowing();
    }

    /**
     * Sets the ActionBar header to display a passed in title string.
     * @param title String with which to set the action bar.
     */
    public void setActionBarHeaderToTitle(String title) {
        // Null until a toolbar with a title view is set, and then the whole call is a no-op. The
        // title becomes visible again only while search is not shown, so an open search box keeps
        // it hidden.
        if (titleView != null) {
            titleView.setText(title);

            // Show title view if search isn't shown
            if (searchView == null || !searchView.isSearchShown()) {
                titleView.setVisibility(View.VISIBLE);
            }

            // Clear any drawable
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // so long as this textview is actually a toolbar.LayoutParams, adjust the alignment rules:
            ((Toolbar.LayoutParams) titleView.getLayoutParams()).gravity = titleView.getResources().getInteger(R
                            .integer.gravity_left);
        }
    }

    /**
     * Sets the ActionBar header to an image by hiding the text label and placing the logo as a drawable.
     * @param logoResourceId Resource ID for logo
     */
    public void setActionBarHeaderToLogo(int logoResourceId) {
        // Empty text plus a start drawable leaves the logo as the only content. Visibility is not
        // touched, so after setActionBarHeaderToBlank the logo stays hidden until a title is set
        // or the search box closes.
        if (titleView != null) {
            titleView.setText("");
            titleView.setCompoundDrawablesWithIntrinsicBounds(logoResourceId, 0, 0, 0);
            ((Toolbar.LayoutParams) titleView.getLayoutParams()).gravity = titleView.getResources()
                    .getInteger(R.integer.toolbar_logo_gravity);
        }
    }

    /**
     * Sets the ActionBar header to the blank.
     */
    public void setActionBarHeaderToBlank() {
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets a click listener on the ActionBar title.
     * @param listener OnClickListener to set
     */
    public void setTitleClick(View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    /**
     * Only called from setCustomToolbar, after the toolbar is assigned. The toolbar may have no
     * search view, and then every search method here is a no-op.
     */
    private void setupSearch() {
        this.searchView = (NBCSearchView) toolbar.findViewById(R.id.search_view);
        if (searchView != null) {
            searchView.setupTouches();
        }
    }

    /**
     * Set the view that can be touched when the searchview is open to dismiss it.
     * @param touchOutView the view
     */
    public void setSearchOverlay(View touchOutView) {
        if (searchView != null) {
            searchView.setTouchOutView(touchOutView);
        }
    }

    /**
     * Wraps the caller's listener so the title hides while the search box is open and shows again
     * when it closes, with analytics tracked on both. The caller's listener always runs first and
     * must be non-null. This call has an effect only after setCustomToolbar has found a search
     * view; earlier calls are dropped.
     */
    public void setSearchListener(final NBCSearchListener listener) {
        if (searchView != null) {
            NBCSearchListener searchListener = new NBCSearchListener() {

                @Override
                public void onSearchResultsLoaded(String result) {
                    listener.onSearchResultsLoaded(result);
                    analytics.trackActionSearchComplete(result);
                }

                @Override
                public void onSearchBoxShown() {
                    listener.onSearchBoxShown();

                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    analytics.trackBasicAction(AnalyticsAction.SEARCH_INITIATE);
                }

                @Override
                public void onSearchBoxHidden() {
                    listener.onSearchBoxHidden();

                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
            };

            searchView.setSearchListener(searchListener);
        }
    }

    public void showSearch() {
        if (searchView != null) {
            searchView.showSearch();
        }
    }

    public boolean isSearchShown() {
        return searchView != null && searchView.isSearchShown();
    }

    public NBCSearchView getSearchView() {
        return searchView;
    }

    /**
     * Dismiss the search view
     *
     * @return the search view's result, false if there is no search view
     */
    public boolean dismissSearch() {
        return searchView != null && searchView.dismissSearch();
    }

    public void setActionBarTextColor(int color) {
        if (titleView != null) {
            titleView.setTextColor(color);
        }
        if (searchView != null) {
            searchView.setTextColor(color);
        }
    }

    /**
     * Set a toolbar to be used by this helper
     * @param toolbar the toolbar
     */
    public void setCustomToolbar(Toolbar toolbar) {
        // A null toolbar leaves the previous toolbar, title view and search view in place. A new
        // toolbar replaces the search view, so any listener or overlay set on the old one must be
        // set again.
        if (toolbar != null) {
            this.toolbar = toolbar;
            titleView = (TextView) toolbar.findViewById(R.id.title);
            setupSearch();
        }
    }
}
