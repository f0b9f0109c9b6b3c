/*
 * Shared base for navigable screens that ties the options menu, action bar title, content refresh
 * and display tracking to the fragment lifecycle and to the pager visibility hint. onStart enables
 * the menu and builds a LiveAudioHelper; onStop disables the menu and stops that helper.
 * onCreateOptionsMenu inflates the subclass menu and tints it by live audio state. The wasStopped
 * flag makes onResume refresh, retitle and track only after a stop. setUserVisibleHint covers a
 * resumed page becoming visible again, refreshing only once lastRefreshedTime is older than the
 * configured feed interval. Event bus handlers reset that time, rebuild the helper after config
 * load and stop it when the audio service stops.
 */
package com.brarelia.newsappui.fragments;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsAction;
import com.brarelia.newsappcommon.analyticssupport.TabName;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.image.ImageUtilsKt;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.settings.NotificationSettingsFragment;
import com.brarelia.newsappui.utils.LiveAudioHelper;
import com.brarelia.newsappui.utils.LiveAudioService;

/**
 * Base fragment for navigable screens that share the options menu, title handling
 * and display event tracking
 */
public abstract class NBCNavFragment extends NBCLeftDrawerFragment {
    /**
     * Captured in onPrepareOptionsMenu; a non-null value also tells the config-load handler that
     * the menu has been prepared.
     */
    private MenuItem liveAudio;
    /**
     * Replaced on every onStart and on config load; null until the first onStart.
     */
    private LiveAudioHelper liveAudioHelper;

    protected final String ARGS_TITLE = "title";
    protected final String ARGS_TITLE_LOGO = "titlelogo";

    /**
     * Starts true so the first onResume of a visible fragment counts as coming back from a stop
     * and refreshes, retitles and tracks.
     */
    private boolean wasStopped = true;
    /**
     * Milliseconds since epoch; 0 makes refreshIfExpired treat the content as stale, since the
     * current time minus 0 exceeds any configured interval.
     */
    protected long lastRefreshedTime = 0;

    TabName tabTrackingName;
    private Handler handler = new Handler();

    @Override
    public void onStop() {
        // A stopped fragment contributes no menu items.
        setHasOptionsMenu(false);
        wasStopped = true;
        if (liveAudioHelper != null) {
            liveAudioHelper.onStop();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        setHasOptionsMenu(true);
        // The enabled flag is read from the config as it stands at each start, so a config change
        // takes effect on the next start.
        liveAudioHelper = new LiveAudioHelper(getActivity(),
                appConfig.getConfig().getLiveAudioStream().getEnabled());
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflation is skipped while the activity shows its search view; a null activity
        // short-circuits the check, so getNbcActivity is not called.
        if (getActivity() == null
                || !getNbcActivity().isSearchViewShown()) {

            // A menu resource of 0 means the subclass supplies no menu, and the menu is left as
            // the superclass builds it.
            if (getMenuRes() != 0) {
                // Clearing first keeps repeated menu creation from duplicating items.
                menu.clear();
                inflater.inflate(getMenuRes(), menu);

                // the stripped menu is tinted as active while live audio plays
                if (getMenuRes() == R.menu.menu_stripped
                        && liveAudioHelper != null
                        && liveAudioHelper.liveAudioPlaying()) {
                    ImageUtilsKt.tintMenuIcons(menu,
                            ContextCompat.getColor(getContext(), R.color.audio_stream_active));
                } else {
                    ImageUtilsKt.tintMenuIcons(menu,
                            ContextCompat.getColor(getContext(), R.color.menu_tint));
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Null when the inflated menu has no live stream item.
        liveAudio = menu.findItem(R.id.menu_live_stream);

        if (liveAudio != null) {
            liveAudio.setVisible(appConfig.getConfig().getLiveAudioStream().getEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pause and resume without a stop leaves wasStopped false and does nothing here. A first
        // launch while visible has wasStopped true, so it refreshes, sets the title and tracks
        // once.
        if (getUserVisibleHint() && wasStopped) {
            refreshContent();
            refreshTitle();
            NBCLog.d(NBCNavFragment.class.getSimpleName(), "Will track due to onResume onResume: " + this);
            trackDisplayEvent();
        }

        wasStopped = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Read before super changes the hint, so a false-to-true transition can be detected below.
        boolean initiallyVisible = getUserVisibleHint();
        NBCLog.d(NBCNavFragment.class.getSimpleName(), this + " setUserVisibleHint: " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);

        // Only the visible page contributes menu items, so pages held by a pager do not merge
        // their menus.
        setHasOptionsMenu(isVisibleToUser);

        // If the fragment is not yet resumed, onResume performs this work instead. Here the
        // refresh depends on expiry rather than happening every time the page is shown.
        if (isResumed() && isVisibleToUser && !initiallyVisible) {
            // if already resumed, means that we have started up and been visible, and then been made visible again
            refreshIfExpired();
            refreshTitle();
            NBCLog.d(NBCNavFragment.class.getSimpleName(), "Will track due to setUserVisible(true): " + this);
            trackDisplayEvent();
        }
    }

    private void refreshIfExpired() {
        // Example: an interval of 300 seconds gives 300000 ms, so content last refreshed 300001 ms
        // ago is refreshed and content refreshed exactly 300000 ms ago is not.
        if ((System.currentTimeMillis() - lastRefreshedTime) > appConfig.getConfig().getFeedUpdateIntervalInSeconds() * 1000) {
            refreshContent();
        }
    }

    /**
     * Null when the fragment has no arguments or no title argument.
     */
    protected String getTitle() {
        return (getArguments() == null) ? null : getArguments().getString(ARGS_TITLE);
    }

    /**
     * 0 means no logo, and refreshTitle then falls back to the text title.
     */
    protected int getTitleLogo() {
        return (getArguments() == null) ? 0 : getArguments().getInt(ARGS_TITLE_LOGO);
    }

    public abstract AnalyticsAction getBackEvent();

    /* Track the fact that we have displayed */
    public abstract void trackDisplayEvent();

    /**
     * No-op hook; subclasses override it to reload their content.
     */
    protected void refreshContent() {
    }

    public final TabName getTabTrackingName() {
        return tabTrackingName;
    }

    public void setTabTrackingName(TabName s) {
        tabTrackingName = s;
    }

    /**
     * A subclass whose setFragmentTitle returns true sets the title itself. Otherwise a nonzero
     * logo takes precedence over the text title.
     */
    public final void refreshTitle() {
        if (!setFragmentTitle()) {
            if (getTitleLogo() != 0) {
                getNbcActivity().setActionBarHeaderToLogo(getTitleLogo());
            } else {
                getNbcActivity().setActionBarHeaderToText(getTitle());
            }
        }
    }

    protected boolean setFragmentTitle() {
        return false;
    }

    /**
     * The removal runs one second later on the handler created with the fragment, which is bound
     * to the looper of the thread that constructed it. Setting lastRefreshedTime to 0 makes the
     * next refreshIfExpired reload the content.
     */
    public void onEventMainThread(final NotificationSettingsFragment.PushTagChangeEvent event) {
        // remove the sticky event after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationSettingsFragment.PushTagChangeEvent stickyEvent =
                        eventBus.getStickyEvent(NotificationSettingsFragment.PushTagChangeEvent.class);
                if (stickyEvent != null) {
                    eventBus.removeStickyEvent(event);
                }
            }
        }, 1000);

        // force a refresh since push tags changed
        lastRefreshedTime = 0;
    }

    /**
     * The helper is rebuilt only after the menu has been prepared, and the old helper is stopped
     * before it is replaced.
     */
    public void onEventMainThread(ApplicationConfiguration.OnLoadCompleteEvent event) {
        // recreate the live audio helper once the config has loaded
        if (liveAudio != null) {
            if (liveAudioHelper != null) {
                liveAudioHelper.onStop();
            }

            liveAudioHelper = new LiveAudioHelper(getActivity(),
                    appConfig.getConfig().getLiveAudioStream().getEnabled());
        }
    }

    public void onEventMainThread(LiveAudioService.OnStopServiceEvent event) {
        if (liveAudioHelper != null) {
            liveAudioHelper.onStop();
        }
    }

    /**
     * Default of 0 means no menu; see onCreateOptionsMenu.
     */
    protected int getMenuRes() {
        return 0;
    }

    public abstract String getPrimarySectionId();
}
