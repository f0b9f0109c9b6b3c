/*
 * Base class for the app's activities: services are pulled from D.I() into fields and wrapped in a
 * BaseActivityHelper, and each lifecycle callback is forwarded to that helper. onCreate calls the
 * subclass's setContentView() before the helper's onCreate, so views exist once super.onCreate
 * returns. Rx subscriptions are tied to the lifecycle through two CompositeSubscriptions. One is
 * cleared only in onDestroy; the other is cleared in onPause or onSaveInstanceState and replaced
 * in onResume. Between onStart and onStop the activity is registered on the EventBus, and it also
 * offers action bar, section title and fullscreen helpers.
 */
package com.brarelia.newsappui.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.chromecast.CastManager;
import com.brarelia.newsappcommon.instrumentation.CrashManager;
import com.brarelia.newsappcommon.model.api.ApiManager;
import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappcommon.model.store.NBCModelStore;
import com.brarelia.newsappcommon.utils.ApplicationVals;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.application.NBCMobileApplication;
import com.brarelia.newsappui.injection.D;
import com.brarelia.newsappui.utils.ActionBarHelper;
import com.brarelia.newsappui.utils.BaseActivityHelper;
import com.brarelia.newsappui.utils.MobileBuildTypeVals;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public abstract class NBCActivity extends AppCompatActivity {
    /**
     * These initializers run when the activity object is constructed, before onCreate, so D.I() is
     * already queried at that point.
     */
    protected final EventBus eventBus = D.I().getEventBus();
    protected final NBCModelStore modelStore = D.I().getNbcModelStore();
    protected final ApplicationVals appVals = D.I().getAppVals();
    protected final MobileBuildTypeVals buildTypeVals = D.I().getBuildTypeVals();
    protected final NBCMobileApplication application = D.I().getMobileApplication();
    protected final AnalyticsEventTracker eventTracker = D.I().getEventTracker();
    protected final ApplicationConfiguration appConfig = D.I().getAppConfig();
    protected final SharedPreferences prefs = D.I().getSharedPreferences();
    protected final ApiManager apiManager = D.I().getApiManager();
    protected final CastManager castManager = D.I().getCastManager();
    protected final CrashManager crashManager = D.I().getCrashManager();
    /**
     * Java runs field initializers in textual order, so every service passed here is already
     * assigned.
     */
    protected final BaseActivityHelper baseActivityHelper = new BaseActivityHelper(
            this,
            eventTracker,
            D.I().getApplication(),
            appVals,
            appConfig,
            eventBus,
            modelStore,
            crashManager,
            castManager
    );

    /**
     * Must stay below baseActivityHelper for the same initializer-order reason.
     */
    public final ActionBarHelper actionBarHelper = baseActivityHelper.getActionBarHelper();

    /**
     * Subscriptions within this Set are only killed at onDestroy. Use this sparingly.
     * Most Subscriptions should go into unsubscribeOnPauseOrSaveInstance instead.
     */
    private final CompositeSubscription unsubscribeOnDestroy = new CompositeSubscription();

    /**
     * Subscriptions added to this set are killed onPause or onSaveInstanceState, and the member
     * variable is replaced with a new CompositeSubscription in onResume.
     */
    private CompositeSubscription unsubscribeOnPauseOrSaveInstance = new CompositeSubscription();

    protected String currentQuery;

    public NBCActivity() {
        // An unsubscribed CompositeSubscription cancels anything added to it at once. A
        // subscription passed to untilPauseOrSaveInstance before the first onResume is therefore
        // cancelled immediately; onResume installs a live set.
        unsubscribeOnPauseOrSaveInstance.unsubscribe();
        currentQuery = null;
    }

    /**
     * Anything added after onDestroy is cancelled straight away by the unsubscribed set.
     */
    protected final void untilDestroy(Subscription subscription) {
        unsubscribeOnDestroy.add(subscription);
    }

    protected final void untilPauseOrSaveInstance(Subscription subscription) {
        unsubscribeOnPauseOrSaveInstance.add(subscription);
    }

    /**
     * Anything subscribed to with untilPauseOrSaveInstance will be unsubscribed here
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // From here until the next onResume, new pause-scoped subscriptions are cancelled on
        // arrival.
        unsubscribeOnPauseOrSaveInstance.unsubscribe();
    }

    public abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the helper's onCreate, so the layout is in place for the helper and for
        // subclass code after super.onCreate.
        setContentView();

        baseActivityHelper.onCreate();
    }

    /**
     * Receives posted NBCActivity events on the main thread and does nothing. EventBus
     * registration needs at least one onEvent method on the class, and this gives every subclass
     * one.
     */
    public void onEventMainThread(NBCActivity activity) {

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sticky registration also delivers the latest sticky event of each handled type right
        // away.
        eventBus.registerSticky(this);
        baseActivityHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh set is needed because the old one was unsubscribed in onPause and would cancel
        // new entries.
        unsubscribeOnPauseOrSaveInstance = new CompositeSubscription();
        baseActivityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unsubscribeOnPauseOrSaveInstance.unsubscribe();
        baseActivityHelper.onPause();
    }

    @Override
    protected void onStop() {
        // Unregisters and stops the helper before super.onStop, the reverse of onStart's order.
        eventBus.unregister(this);
        baseActivityHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unsubscribeOnDestroy.unsubscribe();
        unsubscribeOnPauseOrSaveInstance.unsubscribe();
        baseActivityHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button finishes this activity instead of navigating to a parent. Other items
        // report unhandled, so subclasses or the framework can take them.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Three reserved ids give fixed titles without a store lookup. "XXXsearch" emits currentQuery,
     * which is null unless a subclass sets it. Any other id is looked up as a feed and mapped to
     * its title.
     */
    public Observable<String> titleForSectionId(final String id) {
        if ("XXXsaved".equals(id)) {
            return Observable.just(getString(R.string.saved_item_title));
        } else if ("XXXhistory".equals(id)) {
            return Observable.just(getString(R.string.history_item_title));
        } else if ("XXXsearch".equals(id)) {
            return Observable.just(currentQuery);
        } else {
            return modelStore.feedById(id).map(new Func1<Feed, String>() {
                @Override
                public String call(Feed feed) {
                    return feed.getTitle();
                }
            });
        }
    }

    //convenience methods

    public void setActionBarHeaderToText(String title) {
        // A null title is shown as an empty header.
        actionBarHelper.setActionBarHeaderToTitle(title == null ? "" : title);
    }

    public void setActionBarHeaderToLogo(int resourceId) {
        actionBarHelper.setActionBarHeaderToLogo(resourceId);
    }

    protected void setActionBarHeaderToBlank() {
        actionBarHelper.setActionBarHeaderToBlank();
    }

    protected void setTitleClick(View.OnClickListener listener) {
        actionBarHelper.setTitleClick(listener);
    }

    protected void hideActionBar() {
        actionBarHelper.hide();
    }

    protected void showActionBar() {
        actionBarHelper.show();
    }

    protected boolean isActionBarVisible() {
        return actionBarHelper.isActionBarShowing();
    }

    public void setActionBarTextColor(int color) {
        actionBarHelper.setActionBarTextColor(color);
    }

    /**
     * Uses the given {@link Configuration} to enable or disable fullscreen mode
     * accordingly.
     */
    public void setFullscreenState(Configuration configuration) {
        // Portrait, or multi-window on API 24 and later, leaves fullscreen; landscape in a full
        // window enters it. The version check guards isInMultiWindowMode, which older platforms
        // lack.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode())) {
            setFullscreenState(false);
        } else {
            setFullscreenState(true);
        }
    }

    /**
     * Enables or disables fullscreen mode depending on whether the flag is true or false respectively.
     */
    public void setFullscreenState(boolean fullscreen) {
        if (fullscreen) {
            // Flags change only when the window is not already fullscreen.
            // FLAG_FORCE_NOT_FULLSCREEN is cleared first because it would otherwise override
            // fullscreen.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
        } else {
            // The mirror case is skipped when not-fullscreen is already forced; otherwise the
            // fullscreen flag is dropped and the force flag set.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) == 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                );
            }
        }
    }

    //hand the toolbar to the helper and hide the default title of the supportActionBar
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        actionBarHelper.setCustomToolbar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
