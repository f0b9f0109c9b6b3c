/*
 * Hosts a single-activity news screen made of a left navigation drawer, a main content container
 * holding a back stack of fronts, readers and web pages, and a hidden top pane that slides down to
 * play video. Requests to show a feed, story or URL arrive from the drawer, search, launch intents
 * and event-bus messages. They are resolved asynchronously against the model store and then routed
 * by `showDetails` either to other activities or to `showFragment`, which replaces the content
 * container and pushes a back-stack entry. The back-stack depth, the drawer state and
 * `isTopPaneShowing` are shared by the back, home and title handlers, which decide in a fixed
 * order what a press undoes. Subclasses supply multi-feed fronts, the front fragment type and
 * drawer hooks.
 */
package com.brarelia.newsappui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brarelia.newsappcommon.listeners.NBCSearchListener;
import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.store.StoryPosition;
import com.brarelia.newsappcommon.model.sync.FeedsService;
import com.brarelia.newsappcommon.network.ConnectivityHelper;
import com.brarelia.newsappcommon.rx.LogAndReturnNull;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.rx.ReportErrorObserverWithToast;
import com.brarelia.newsappcommon.utils.ApplicationVals;
import com.brarelia.newsappcommon.utils.DebugHelper;
import com.brarelia.newsappcommon.utils.NetworkUtils;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.busevents.ShowMediaItemEvent;
import com.brarelia.newsappui.fragments.FrontFragment;
import com.brarelia.newsappui.fragments.NBCNavFragment;
import com.brarelia.newsappui.fragments.SimpleWebFragment;
import com.brarelia.newsappui.fragments.StandardFrontFragment;
import com.brarelia.newsappui.fragments.VideoPlayerFragment;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.utils.ActionBarHelper;
import com.brarelia.newsappui.utils.ActivityStarter;
import com.brarelia.newsappui.utils.ShareUtils;
import com.brarelia.newsappui.views.GlowingFloatingActionButton;
import com.brarelia.newsappui.views.NBCSearchView;
import com.brarelia.newsappui.views.SectionReaderFragment;
import com.brarelia.newsappui.views.SharePopup;
import com.brarelia.newsappui.views.StorylineReaderFragment;
import com.brarelia.newsappui.views.TextSizerView;
import com.brarelia.newsappui.web.customtabs.CustomTabActivityHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Abstract base for the main screen; subclasses must implement `doShowMultiFront` and may override
 * the front, drawer-open and update hooks.
 */
public abstract class NBCLeftDrawerActivity extends NBCActivity implements FragmentManager.OnBackStackChangedListener {

    protected final ConnectivityHelper connectivityHelper = D.I().getConnectivityHelper();
    protected final ApplicationVals appVals = D.I().getAppVals();

    private final DebugHelper debugHelper = D.I().getDebugHelper();

    /**
     * Fragment and back-stack tags: `showFragment` compares a new tag with the top entry's name to
     * decide whether to replace that entry instead of stacking a new one.
     */
    private final String videoFragmentTag = "videoPlayer";
    private final String storyDetailsTag = "storyDetails";
    private final String externalWebTag = "externalWeb";

    protected final String frontFragmentTag = "front";

    private View searchOverlay;

    protected AppBarLayout appBarLayout;
    protected DrawerLayout drawerLayout;
    protected ViewGroup root;
    protected ViewGroup bottomPane;
    protected ViewGroup topPane;
    protected VideoPlayerFragment videoFragment;
    protected ViewGroup listsContainer;
    protected ViewGroup leftDrawer;
    protected Toolbar toolbar;

    protected final String leftDrawerTag = "leftDrawer";

    protected ActionBarDrawerToggle leftDrawerToggle;
    /**
     * Bundle key under which `consumedIntent` survives recreation, so a rotated or restored
     * activity does not replay the launch intent's extras.
     */
    private final String consumedIntentExtra = "consumedIntentExtra";
    protected boolean consumedIntent = false;
    /**
     * Orientation requested when the activity was created, captured before `setDefaultOrientation`
     * may lock it to portrait, and restored whenever video is shown or the layout is large.
     */
    private int defaultUserOrientation;
    /**
     * When true, `onBackPressed` ignores the press entirely, skipping even drawer closing and
     * finishing.
     */
    protected boolean backPressDisabled = false;
    /**
     * True from `showTopPane` until `hideTopPane`; the layout listener, animation end, back and
     * home handling, and multi-window changes all read it to keep the video pane's position and
     * the orientation lock consistent.
     */
    protected boolean isTopPaneShowing = false;

    protected int getDefaultActionBarLogo() {
        return R.drawable.nav_bar_logo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is required: the orientation is read before it is overridden, old fragments
        // are cleared before any new ones are added, and views are found before the search, drawer
        // and button setup that use them.
        super.onCreate(savedInstanceState);
        defaultUserOrientation = getRequestedOrientation();
        handleRestoredStates(savedInstanceState);
        setDefaultOrientation();
        setFullscreenState(getResources().getConfiguration());
        checkNetwork();
        findViews();
        setupAnalyticsDebug();
        setupSearch();
        setupLeftActionBarToggle();
        setUpFloatingActionButton();
        checkHockeyUpdate();
        // Registered last, so the back-stack clearing done during restore does not trigger the
        // listener before `appBarLayout` is found.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged() {
        if (leftDrawerToggle != null) {
            // The hamburger indicator shows only when the home front is the single back-stack
            // entry; deeper entries show an up arrow, which `goBack` handles.
            leftDrawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 1);
        }
        invalidateOptionsMenu();
        // Expansion is delayed by the short animation duration so it runs after the fragment fade,
        // putting the toolbar back in view for the new content.
        appBarLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                appBarLayout.setExpanded(true, true);
            }
        }, getResources().getInteger(R.integer.anim_duration_short));
    }

    /**
     * Clears the fragment state that the system restored, so the activity always rebuilds from an
     * empty back stack and `processIntent` only reads a restored `consumedIntent` flag.
     */
    private void handleRestoredStates(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(consumedIntentExtra);
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // A null name with the inclusive flag pops every back-stack entry, discarding restored
        // fronts and readers.
        supportFragmentManager.popBackStackImmediate(null, 1);
        // The restored video and drawer fragments are removed because the fields that track them
        // start out null after recreation.
        Fragment videoFragment = supportFragmentManager.findFragmentByTag(videoFragmentTag);
        if(videoFragment != null) {
            safelyCommit(supportFragmentManager.beginTransaction().remove(videoFragment));
        }
        Fragment leftFragment = supportFragmentManager.findFragmentByTag(leftDrawerTag);
        if(leftFragment != null) {
            safelyCommit(supportFragmentManager.beginTransaction().remove(leftFragment));
        }
    }
    /**
     * Pops every entry above the first (id 0, not inclusive), leaving only the home front.
     */
    protected void popToTop() {
        getSupportFragmentManager().popBackStackImmediate(0, 0);
        // The title refresh is posted, so it runs after the pop has settled and the remaining
        // front is in the container.
        root.post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentFragment() != null) {
                    getCurrentFragment().refreshTitle();
                }
            }
        });
    }

    @Nullable
    protected NBCNavFragment getCurrentFragment() {
        // The cast assumes every fragment placed in the content container is a navigation
        // fragment; this returns null before anything has been shown.
        return (NBCNavFragment) getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private void setDefaultOrientation() {
        // Phones (not large layouts) are locked to portrait unless they are in multi-window mode;
        // `isInMultiWindowMode` exists only from Android N, so the version check short-circuits on
        // older releases.
        if(!getResources().getBoolean(R.bool.isLargeLayout) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(defaultUserOrientation);
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(consumedIntentExtra, consumedIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Intent extras are handled on every resume, but `consumedIntent` makes each intent act
        // only once.
        processIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent re-arms `processIntent`, which runs in the following `onResume` against the
        // intent set here.
        consumedIntent = false;
        super.onNewIntent(intent);
        setIntent(intent);
    }

    protected abstract void doShowMultiFront(Feed feed, String previousTitle);

    /**
     * Looks up the feed first: a multi-feed parent goes to the subclass, while any other type,
     * including a missing (null) feed, falls back to a standard front for the same id.
     */
    public final void showFrontOrMultiFront(final String feedId, final String previousTitle) {
        untilPauseOrSaveInstance(modelStore.feedById(feedId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserverWithToast<Feed>("showMultiFront:getFeed:" + feedId, this, R.string.unable_to_load) {
                    @Override
                    public void onNext(Feed feed) {
                        if (feed != null && feed.getType() == Feed.Type.MultifeedParent) {
                            doShowMultiFront(feed, previousTitle);
                        } else {
                            showFront(feedId, previousTitle, 0);
                        }
                    }
                }));

    }

    /**
     * The search box is shown and the drawer is closed before the search front is pushed, so the
     * front appears with the search field already open.
     */
    public void showSearch() {
        baseActivityHelper.getActionBarHelper().showSearch();
        drawerLayout.closeDrawer(leftDrawer);
        showFront("XXXsearch", "", 0);
    }


    /**
     * Only the history and saved paths are tracked as menu events; every path is then shown the
     * same way as a programmatic `showFront`.
     */
    public final void showFrontUserInitiated(String path) {
        if ("XXXhistory".equals(path)) {
            eventTracker.trackEventMenuOpenHistory();
        } else if ("XXXsaved".equals(path)) {
            eventTracker.trackEventMenuOpenSaved();
        }
        showFront(path);
    }

    protected FrontFragment getFrontFragment(String id, String previousTitle, int logoResId) {
        return new StandardFrontFragment(id, previousTitle, logoResId);
    }

    public final void showFront(String id) {
        showFront(id, null, 0);
    }

    /**
     * The settings id opens the drawer instead of pushing a front; `openSettings` opens the drawer
     * after 500 ms, so the immediate `closeLeftDrawer` call finds it still closed and does
     * nothing.
     */
    public void showFront(String id, String previousTitle, int logoResId) {
        if ("XXXsettings".equals(id)) {
            openSettings();
        } else {
            showFrontBase(id, previousTitle, logoResId);
        }
        closeLeftDrawer(false);
        invalidateOptionsMenuInternal();
    }

    /**
     * A title lookup failure is logged and becomes a null title. An explicit `previousTitle`
     * always wins over the looked-up title, and `removeExisting` is true, so a front opened from a
     * front replaces it rather than stacking.
     */
    protected void showFrontBase(final String sectionId, final String previousTitle, final int logoResId) {
        untilPauseOrSaveInstance(titleForSectionId(sectionId)
                .onErrorReturn(new LogAndReturnNull<String>("showFront:getTitle:" + sectionId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<String>("showFront:frontOrRelated") {
                    @Override
                    public void onNext(String title) {
                        showFragment(getFrontFragment(sectionId, previousTitle != null ? previousTitle : title, logoResId), frontFragmentTag, true);
                    }
                }));
    }

    protected void processIntent() {
        // The FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY flag is set when the app is opened from
        // the recent apps list. And we do not want to handle the notification data in this case.
        if (!consumedIntent && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // Only one extra is handled per intent, in the order title-without-id, id, then
            // settings. Each handled extra is removed, and the flag is set even when none was
            // present.
            if (getIntent().hasExtra("titleNoId")) {
                showNoNotificationUrlDialog(getIntent().getExtras().getString("titleNoId"));
                getIntent().removeExtra("titleNoId");
            } else if (getIntent().hasExtra("id")) {
                processIdIntent(getIntent().getStringExtra("id"));
                getIntent().removeExtra("id");
            } else if (getIntent().getBooleanExtra("openToSettings", false)) {
                ActivityStarter.startNotificationSettings(this);
                getIntent().removeExtra("openToSettings");
            }
            consumedIntent = true;
        }
    }

    /**
     * The URL is first resolved through redirects. If the original URL is from a valid story host,
     * the last path segment of the final URL is tried as a feed id: section and multi-feed types
     * open a front, and anything else opens the final URL as an item. For example, a final URL
     * ending in `/politics` opens that front if a section feed with id `politics` exists.
     */
    public void processIdIntent(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        NetworkUtils.rxGetRedirectedUrl(url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<String>("processIdIntentRedirect") {
                    @Override
                    public void onNext(final String redirectedUrl) {
                        Uri uri = Uri.parse(redirectedUrl);
                        final String path = uri.getLastPathSegment();
                        if (appConfig.getConfig().isUrlFromValidStoryHost(url) && !TextUtils.isEmpty(path)) {
                            untilPauseOrSaveInstance(modelStore.feedById(path)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ReportErrorObserverWithToast<Feed>("processIdIntent", NBCLeftDrawerActivity.this, R.string.unable_to_load) {
                                        @Override
                                        public void onNext(Feed feed) {
                                            if (null != feed && (feed.getType() == Feed.Type.Section ||
                                                                       feed.getType() == Feed.Type.MultifeedParent ||
                                                                       feed.getType() == Feed.Type.MultifeedChild ||
                                                                       feed.getPlaylistType() == Feed.PlaylistType.MultifeedChild)) {
                                                showFrontOrMultiFront(feed.getId(), null);
                                            } else {
                                                showItem(redirectedUrl);
                                            }
                                        }
                                    })
                            );
                        } else {
                            showItem(redirectedUrl);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Add an event to track the current database size on devices.
        eventTracker.trackCurrentDBSize(getDatabasePath("NeoModel.db").length());
        if(appConfig.isDebugMode()) debugHelper.removeDebugView();
    }

    protected void findViews() {
        listsContainer = (ViewGroup) findViewById(R.id.listsContainer);
        searchOverlay = findViewById(R.id.searchOverlay);
        topPane = (ViewGroup) findViewById(R.id.videoContainer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        leftDrawer = (ViewGroup) findViewById(R.id.left_drawer);
        root = (ViewGroup) findViewById(R.id.root);
        bottomPane = (ViewGroup) findViewById(R.id.bottomPane);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);

        // Keeps the video pane parked while it is shown: its top margin is set to minus its height
        // (hidden above the screen), and both panes are translated down by that height. For
        // example, a 600 px pane gets a margin of -600 and a translation of 600, so it sits at the
        // top with the content below.
        topPane.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(NBCLeftDrawerActivity.this.isTopPaneShowing) {
                    ((ViewGroup.MarginLayoutParams)topPane.getLayoutParams()).topMargin = -1 * topPane.getHeight();
                    // While the show or hide animation runs, its update listener owns the
                    // translations, so they are only set here when the animation is idle.
                    if(!videoPaneAnimator.isRunning()) {
                        bottomPane.setTranslationY(isTopPaneShowing ? topPane.getHeight() : 0);
                        topPane.setTranslationY(isTopPaneShowing ? topPane.getHeight() : 0);
                    }
                }
            }
        });
    }

    protected void setupAnalyticsDebug() {
        // Analytics debugging is wired only in debug mode; the posted event sets the debug list's
        // initial visibility from the saved preference, defaulting to hidden.
        if(appConfig.isDebugMode()) {
            RecyclerView debugView = (RecyclerView)findViewById(R.id.analytics_debug_view);
            debugView.setLayoutManager(new LinearLayoutManager(this));
            debugHelper.setDebugView(debugView);
            eventBus.post(new DebugHelper.DisplayEvent(prefs.getBoolean(getResources().getString(R.string.pref_key_analytics_log), false)));
        }
    }
    private void checkNetwork() {
        if(!connectivityHelper.isConnected(this)) {
            baseActivityHelper.showNetworkErrorDialog();
        }
    }

    protected void openLeftDrawer(boolean slow) {
        if (drawerLayout != null && !isLeftDrawerOpen()) {
            // The open is posted even with a zero delay, so it runs after the current frame; the
            // slow variant waits 500 ms.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }, slow ? 500 : 0);
        }
    }

    /**
     * Does nothing when the drawer is already closed at call time, including when an earlier
     * delayed open has not yet run.
     */
    protected void closeLeftDrawer(boolean slow) {
        if (drawerLayout != null && isLeftDrawerOpen()) {
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, slow ? 500 : 0);
        }
    }

    protected void toggleLeftDrawer() {
        if (drawerLayout != null && leftDrawer != null) {

            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else if (drawerLayout.getDrawerLockMode(leftDrawer) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                drawerLayout.openDrawer(leftDrawer);
            }
        }

    }

    protected boolean isLeftDrawerOpen() {
        return drawerLayout != null && leftDrawer != null && drawerLayout.isDrawerOpen(leftDrawer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBarHelper actionBarHelper = baseActivityHelper.getActionBarHelper();
        if (item.getItemId() == android.R.id.home) {
            // the nav icon is clicked to close search
            if(actionBarHelper != null) {
                NBCSearchView searchView = actionBarHelper.getSearchView();
                // When a search is open, the home icon only dismisses the search and does not
                // navigate.
                if (searchView != null && searchView.dismissSearch()) {
                    return true;
                }
            }
            doHomeButtonPress();
            return true;
        } else if (item.getItemId() == R.id.menu_search) {
            // The other menu items fall through to the superclass, so they can also be handled
            // there.
            if (actionBarHelper != null) {
                showSearch();
            }
        } else if (item.getItemId() == R.id.menu_text_sizer) {
            showTextSizer();
        } else if (item.getItemId() == R.id.menu_overflow) {
            closeLeftDrawer(false);
        } else if (item.getItemId() == R.id.menu_clear_history) {
            showDeleteHistoryDialog();
        }

        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    public void showTextSizer() {
        drawerLayout.closeDrawer(leftDrawer);
        // The text sizer popup is focusable (last argument), so outside touches and back dismiss
        // it; the transparent background is what lets outside touches work on older platforms.
        PopupWindow overflowPopup = new PopupWindow(new TextSizerView(this),
                                                           ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           ViewGroup.LayoutParams.WRAP_CONTENT,
                                                           true);
        overflowPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        PopupWindowCompat.setOverlapAnchor(overflowPopup, true);
        PopupWindowCompat.showAsDropDown(overflowPopup, root, 0, 0, Gravity.RIGHT);
    }

    private void showDeleteHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.clear_history_confirmation)
                .setPositiveButton(R.string.clear_history, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletion runs asynchronously and a toast reports the outcome, while the
                        // history front is shown right away without waiting for it.
                        untilPauseOrSaveInstance(modelStore.deleteHistory()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ReportErrorObserverWithToast<Integer>("clearHistory", NBCLeftDrawerActivity.this, R.string.unable_to_clear_history) {
                                    @Override
                                    public void onNext(Integer numDeleted) {
                                        Toast.makeText(NBCLeftDrawerActivity.this, R.string.history_cleared, Toast.LENGTH_SHORT).show();
                                    }
                                }));
                        showFront("XXXhistory");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog historyDialog = builder.create();
        historyDialog.show();
    }

    /**
     * In landscape with video showing, the content is not popped; the press only toggles the
     * drawer. Otherwise it pops one level, and only when nothing can be popped does it toggle the
     * drawer.
     */
    protected final void doHomeButtonPress() {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isTopPaneShowing) {
            toggleLeftDrawer();
        } else if (!goBack()) {
            toggleLeftDrawer();
        }
    }

    private void setupLeftActionBarToggle() {
        if(drawerLayout != null) {
            // The drawer is set to gone when closed and visible when opened, and each change
            // refreshes the menu so the items match the drawer state.
            leftDrawerToggle = new ActionBarDrawerToggle((Activity) this, drawerLayout, R.string.app_name, R.string.app_name) {

                public void onDrawerClosed(View view) {
                    ActivityCompat.invalidateOptionsMenu(NBCLeftDrawerActivity.this);
                    leftDrawer.setVisibility(View.GONE);
                }

                public void onDrawerOpened(View view) {
                    ActivityCompat.invalidateOptionsMenu(NBCLeftDrawerActivity.this);
                    eventTracker.trackEventMenuOpen();
                    leftDrawer.setVisibility(View.VISIBLE);
                    doOnDrawerOpen();
                }
            };
            drawerLayout.setDrawerListener(leftDrawerToggle);
        }


        // Tapping the toolbar title behaves like the home button: it first dismisses an open
        // search, and only otherwise navigates or toggles the drawer.
        setTitleClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionBarHelper actionBarHelper = baseActivityHelper.getActionBarHelper();
                if(actionBarHelper != null) {
                    NBCSearchView searchView = actionBarHelper.getSearchView();
                    if (searchView != null && searchView.dismissSearch()) {
                        return;
                    }
                }
                doHomeButtonPress();
            }
        });


    }

    protected void setUpFloatingActionButton() {
        GlowingFloatingActionButton digestFab = (GlowingFloatingActionButton) findViewById(R.id.openDigestFloatingActionButton);
        // The floating button is hidden here; subclasses that override this method can show it.
        digestFab.setVisibility(View.GONE);
    }

    protected void doOnDrawerOpen() {

    }

    protected void checkHockeyUpdate() {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (leftDrawerToggle != null) {
            // Syncing after restoration lets the toggle icon match the drawer's restored open or
            // closed state.
            leftDrawerToggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity only when no handler in `doOnBackPress` consumed the press.
        if(!backPressDisabled && !doOnBackPress()) {
            finish();
        }
    }

    private boolean dismissSearch() {
        ActionBarHelper actionBarHelper = baseActivityHelper.getActionBarHelper();
        return actionBarHelper != null && actionBarHelper.dismissSearch();
    }

    /**
     * Handlers are tried in priority order, and the first to act consumes the press: close the
     * drawer, dismiss search, hide video in landscape, pop the back stack, hide video in portrait.
     * Hiding in landscape comes before popping because there the video fills the screen.
     */
    private boolean doOnBackPress() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawers();
            return true;
        }

        if( dismissSearch()) {
            return true;
        }

        if(isTopPaneShowing && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideTopPane();
            return true;
        }

        if (goBack()) {
            return true;
        }

        if(isTopPaneShowing) {
            hideTopPane();
            return true;
        }

        return false;
    }

    /**
     * Re-applies the portrait lock first, then animates both panes from the pane height back to 0;
     * the video fragment is removed when the animation ends.
     */
    public void hideTopPane() {
        if(isTopPaneShowing) {
            setDefaultOrientation();
            isTopPaneShowing = false;
            videoPaneAnimator.setFloatValues(topPane.getHeight(), 0);
            videoPaneAnimator.start();
        }
    }

    /**
     * Frees the orientation so video can rotate to landscape, then animates both panes from 0 down
     * to the pane height.
     */
    protected void showTopPane() {
        if(!isTopPaneShowing) {
            setRequestedOrientation(defaultUserOrientation);
            isTopPaneShowing = true;
            videoPaneAnimator.setFloatValues(0, topPane.getHeight());
            videoPaneAnimator.start();
        }
    }

    /**
     * Created during construction; the listeners below only touch the panes when an animation
     * runs, by which time `findViews` has set them. The start values are replaced by
     * `setFloatValues` before every start.
     */
    ValueAnimator videoPaneAnimator = ValueAnimator.ofFloat(0);
    {
        videoPaneAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both panes move together, so the video slides in above the content while the
                // content slides down by the same amount.
                bottomPane.setTranslationY((float) animation.getAnimatedValue());
                topPane.setTranslationY((float) animation.getAnimatedValue());
            }
        });
    }

    {
        videoPaneAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ((ViewGroup.MarginLayoutParams)bottomPane.getLayoutParams()).bottomMargin = 0;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup.MarginLayoutParams)bottomPane.getLayoutParams()).bottomMargin = ((Float)((ValueAnimator)animation).getAnimatedValue()).intValue();
                root.requestLayout();
                // The video fragment is removed only after a hide has finished animating, so
                // playback stays visible while it slides away.
                if (!isTopPaneShowing && videoFragment != null) {
                    safelyCommit(getSupportFragmentManager().beginTransaction().remove(videoFragment));
                    videoFragment = null;
                }
            }
        });
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Leaving multi-window re-applies the lock that matches the current state: free while
        // video shows, and the portrait default otherwise.
        if(!isInMultiWindowMode) {
            if(isTopPaneShowing) {
                setRequestedOrientation(defaultUserOrientation);
            } else {
                setDefaultOrientation();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFullscreenState(newConfig);

        if (leftDrawerToggle != null) {
            leftDrawerToggle.onConfigurationChanged(newConfig);
        }
        if(isTopPaneShowing) {
            // Rotation changes the video pane's height, so after 500 ms for the new layout the
            // bottom margin is reset to the new height.
            bottomPane.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup.MarginLayoutParams) bottomPane.getLayoutParams()).bottomMargin = topPane.getHeight();
                    bottomPane.requestLayout();
                }
            }, 500);
        }
    }

    /**
     * For a valid story host, the item is read from the local store only; a missing item or load
     * error falls back to opening the plain URL. URLs from other hosts always go straight to the
     * plain view.
     */
    public void showItemInSection(final String sectionId, final String url) {
        if (appConfig.getConfig().isUrlFromValidStoryHost(url)) {
            untilPauseOrSaveInstance(modelStore.newsItemById(url)
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new LogAndReturnNull<NewsItem>("showDetails:" + sectionId + ":" + url))
                    .subscribe(new Action1<NewsItem>() {
                        @Override
                        public void call(NewsItem newsItem) {
                            if (newsItem == null) {
                                showSimpleDetails(url);
                            } else {
                                showDetails(sectionId, null, newsItem);
                            }
                        }
                    }));
        } else {
            showSimpleDetails(url);
        }
    }

    /**
     * Unlike `showItemInSection`, the item may be fetched from the network. The feed is found
     * afterwards through the private `showItem`, instead of being given by the caller.
     */
    public final void showItem(final String url) {
        if (appConfig.getConfig().isUrlFromValidStoryHost(url)) {
            untilPauseOrSaveInstance(apiManager.getNewsItemIfNotLocal(url)
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new LogAndReturnNull<NewsItem>("NBCLeftDrawer:loadNewsItemById"))
                    .subscribe(new Action1<NewsItem>() {
                        @Override
                        public void call(NewsItem newsItem) {
                            if (null == newsItem) {
                                showSimpleDetails(url);
                            } else {
                                showItem(null, newsItem);
                            }
                        }
                    }));
        } else {
            showSimpleDetails(url);
        }
    }

    /**
     * A media item that is missing or fails to load is silently ignored; no fallback view is
     * opened.
     */
    public final void showMediaItem(final String originalUrl, String mediaUrl) {
        untilPauseOrSaveInstance(modelStore.getMediaItem(originalUrl, mediaUrl)
                .onErrorReturn(new LogAndReturnNull<NewsItem>("NBCLeftDrawer:showPossibleMediaItem:" + originalUrl + ":" + mediaUrl))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NewsItem>() {
                    @Override
                    public void call(NewsItem newsItem) {
                        if (newsItem != null) {
                            showItem(originalUrl, newsItem);
                        }
                    }
                }));
    }

    /**
     * The first feed containing the item supplies the feed id for the reader or playlist; if none
     * is found, the id is null and `showDetails` still runs.
     */
    private void showItem(final String originalUrl, final NewsItem newsItem) {
        untilPauseOrSaveInstance(modelStore.getPositionInFirstFeedContaining(newsItem.getId())
                .onErrorReturn(new LogAndReturnNull<StoryPosition>("NBCLeftDrawer:loadNewsItemById"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StoryPosition>() {
                    @Override
                    public void call(StoryPosition storyPosition) {
                        showDetails(storyPosition == null ? null : storyPosition.getFeedId(), originalUrl, newsItem);
                    }
                }));
    }


    protected void showDetails(String feedId, String originalUrl, NewsItem newsItem) {
        closeLeftDrawer(false);
        // An item with a link-out is opened in the browser at its link-out. Video plays in
        // the top pane. Slideshows and images get their own activities. Everything else goes to a
        // reader fragment.
        if (!TextUtils.isEmpty(newsItem.getLinkOut())) {
            ActivityStarter.startBrowser(this, Uri.parse(newsItem.getLinkOut()));
        } else if (newsItem.getType() == NewsItem.Type.Video) {
            showTopPane();
            setupVideoPlayer(newsItem.getId(), originalUrl, feedId);
        } else if (newsItem.getType() == NewsItem.Type.Slideshow) {
            ActivityStarter.startSlideShow(this, newsItem.getId(), originalUrl);

        } else if (newsItem.getType() == NewsItem.Type.Image) {
            ActivityStarter.startImageActivity(this, originalUrl, newsItem.getId());
        } else {
            showReaderFragment(feedId, newsItem);
        }
        invalidateOptionsMenuInternal();
    }

    /**
     * The storyline reader is chosen only when a feed id is given, the item has a storyline, and
     * that feed loads with the top-storylines playlist type. Every other case, including a failed
     * feed load, uses the section reader.
     */
    protected void showReaderFragment(final String feedId, final NewsItem newsItem) {
        if (!TextUtils.isEmpty(feedId) && newsItem.getStoryline() != null) {
            modelStore.feedById(feedId)
                    .onErrorReturn(new LogAndReturnNull<Feed>("NBCLeftDrawer:showReaderFragment"))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Feed>() {
                        @Override
                        public void call(Feed feed) {
                            if(feed != null && feed.getPlaylistType() == Feed.PlaylistType.TopStorylines) {
                                showFragment(new StorylineReaderFragment(feedId, newsItem.getId(), newsItem.getSectionLabel()), storyDetailsTag, true);
                            } else {
                                showFragment(new SectionReaderFragment(feedId, newsItem.getId(), newsItem.getSectionLabel()), storyDetailsTag, true);
                            }
                        }
                    });
        } else {
            showFragment(new SectionReaderFragment(feedId, newsItem.getId(), newsItem.getSectionLabel()), storyDetailsTag, true);
        }
    }

    /**
     * Tries an external or custom-tab browser; only when that is unavailable does the fallback
     * push an in-app web fragment.
     */
    private void showSimpleDetails(final String url) {
        closeLeftDrawer(false);
        ActivityStarter.startBrowser(NBCLeftDrawerActivity.this, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback() {
            @Override
            public void openUri(Activity activity, Uri uri) {
                SimpleWebFragment swf = new SimpleWebFragment(url);
                showFragment(swf, externalWebTag, true);
            }
        });
    }

    protected int showFragment(Fragment fragmentToShow, String tag) {
        return showFragment(fragmentToShow, tag, false);
    }

    /**
     * The transaction is built before any pop, and if the top entry has the same tag it is popped
     * immediately. Two readers in a row therefore leave one reader entry above the front, not two.
     * Returns the commit id, or -1 when the commit failed.
     */
    protected int showFragment(Fragment fragmentToShow, String tag, boolean removeExisting) {
        FragmentTransaction fragmentTransaction = getFragmentTransaction(fragmentToShow, tag);
        FragmentManager.BackStackEntry currentEntry = getCurrentBackStackEntry();
        if(removeExisting && currentEntry != null && tag.equals(currentEntry.getName())) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        return safelyCommit(fragmentTransaction);
    }

    @NonNull
    protected FragmentTransaction getFragmentTransaction(Fragment fragmentToShow, String tag) {
        return getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.quick_fade_in, R.anim.quick_fade_out, R.anim.quick_fade_in, R.anim.quick_fade_out)
                .replace(R.id.content_container, fragmentToShow, tag)
                .addToBackStack(tag);
    }

    protected boolean goBack() {
        // For the initial home Fragment, we need to not pop it
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            if (getCurrentFragment().getBackEvent() != null) {
                eventTracker.trackEventBackButton(getCurrentFragment().getBackEvent());
            }
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }

        return false;
    }

    protected FragmentManager.BackStackEntry getCurrentBackStackEntry() {
        return getSupportFragmentManager().
                getBackStackEntryCount() == 0 ? null :
                getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
    }

    protected void setupVideoPlayer(String id, String originalUrl, String feedId) {
        // The player fragment is created once and reused while the pane stays shown; it is not
        // added to the back stack, so back never pops the video.
        if (videoFragment == null) {
            videoFragment = new VideoPlayerFragment();
            safelyCommit(getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.videoContainer, (Fragment) videoFragment, videoFragmentTag));
        }
        // A video opened from a host page plays with that URL as context; otherwise it plays
        // within the feed's playlist, and the feed id may be null.
        if (!TextUtils.isEmpty(originalUrl)) {
            videoFragment.setVideoWithHost(id, originalUrl);
        } else {
            videoFragment.setVideoWithPlaylist(id, feedId);
        }
    }

    /**
     * `commit` throws IllegalStateException after the activity state has been saved; that case is
     * reported as non-fatal and yields -1 instead of crashing.
     */
    protected int safelyCommit(FragmentTransaction fragmentTransaction) {
        int fragmentTransactionResult = -1;

        try {
            fragmentTransactionResult = fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            D.I().getCrashManager().reportNonfatal(e, "fragment transaction");
        }

        return fragmentTransactionResult;
    }


    public boolean isSearchViewShown() {
        return baseActivityHelper.getActionBarHelper() != null &&
                       baseActivityHelper.getActionBarHelper().isSearchShown();
    }

    /**
     * Without an action bar helper no search is wired, and `isSearchViewShown` then stays false.
     */
    private void setupSearch() {
        ActionBarHelper actionBarHelper = baseActivityHelper.getActionBarHelper();
        if(actionBarHelper != null) {
            actionBarHelper.setSearchOverlay(searchOverlay);
            actionBarHelper.setSearchListener(new NBCSearchListener() {
                @Override
                public void onSearchResultsLoaded(final String searchString) {
                    // The results callback is moved to the UI thread before touching fragments.
                    // The drawer closes on the slow path, 500 ms later, after the search front is
                    // pushed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFront("XXXsearch", searchString, 0);
                            closeLeftDrawer(true);
                        }
                    });
                }

                @Override
                public void onSearchBoxShown() {
                    appBarLayout.setExpanded(true, true);
                    invalidateOptionsMenuInternal();
                }

                @Override
                public void onSearchBoxHidden() {
                    invalidateOptionsMenuInternal();
                }
            });
        }
    }

    protected void invalidateOptionsMenuInternal() {
        ActivityCompat.invalidateOptionsMenu(this);
    }


    public void showNoNotificationUrlDialog(final String title) {
        // Posted so the dialog is shown after the current layout pass, as this is reached from
        // `onResume`.
        drawerLayout.post(new Runnable() {
            public void run() {
                baseActivityHelper.showNoNotificationUrlDialog(title);
            }
        });
    }


    protected void openSettings() {
        openLeftDrawer(true);
    }

    public void goHome() {
        popToTop();
        closeLeftDrawer(false);
    }

    /**
     * Event-bus handlers below run on the main thread, as the method names request; they only show
     * UI for each received event.
     */
    public void onEventMainThread(FeedsService.Event.OnLoadError event) {
        Toast.makeText(this, R.string.network_failure_first_run, Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(ShowMediaItemEvent event) {
        // The event's host is passed as the original URL and its url as the media URL.
        showMediaItem(event.host, event.url);
    }

    public void onEventMainThread(ShareUtils.ShareNewsItemEvent event) {
        // The share popup must be created before it is shown centred over the root view.
        SharePopup sharePopup = new SharePopup(root, event.shareableNewsItem);
        sharePopup.onCreate();
        sharePopup.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    public void onEventMainThread(ActivityStarter.StartBrowserEvent event) {
        ActivityStarter.startBrowser(this, event.uri);
    }
}
